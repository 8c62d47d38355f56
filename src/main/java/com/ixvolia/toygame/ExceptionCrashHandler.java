/*
 * Installs one shared instance as the default uncaught-exception handler and keeps the handler it
 * replaces. Each crash is logged with the thread's name and stack trace, then passed to that
 * earlier handler, so the usual crash handling still runs.
 */
package com.ixvolia.toygame;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception with its stack trace, then hands it on to the handler that was in
 * place before.
 */
public class ExceptionCrashHandler implements Thread.UncaughtExceptionHandler
{
	private static final String TAG = "ExceptionCrashHandler";
	private static final ExceptionCrashHandler m_cInstance = new ExceptionCrashHandler();
	private Thread.UncaughtExceptionHandler m_cDefaultHandler = null;

	public static ExceptionCrashHandler getInstance()
	{
		return m_cInstance;
	}

	public void init(Context context)
	{
		Thread.UncaughtExceptionHandler cHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Skipping when it is already installed makes repeated init calls harmless and stops the
		// handler from chaining to itself.
		if (cHandler != this)
		{
			m_cDefaultHandler = cHandler;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		Log.e(TAG, "程序异常退出, 线程: " + thread.getName(), ex);
		if (m_cDefaultHandler != null)
			m_cDefaultHandler.uncaughtException(thread, ex);
	}
}
