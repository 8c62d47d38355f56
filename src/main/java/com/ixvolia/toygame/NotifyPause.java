/*
 * Blocks a caller until the render thread reaches a runnable posted behind everything already
 * queued there. The waiter and run share the lock and the flag: wait releases the lock, which lets
 * run set the flag and wake the waiter.
 */
package com.ixvolia.toygame;

import android.os.Handler;

/**
 * Lets the UI thread wait, on the view's lock, until the render thread has left its frame: it
 * is posted behind the frame and wakes the waiter when the render thread reaches it.
 */
public class NotifyPause implements Runnable
{
	private final Object m_cLock;
	private boolean m_bReached = false;

	public NotifyPause(Object lock)
	{
		m_cLock = lock;
	}

	public void run()
	{
		synchronized (m_cLock)
		{
			m_bReached = true;
			m_cLock.notifyAll();
		}
	}

	public void waitForRenderThread(Handler cRenderHandler)
	{
		synchronized (m_cLock)
		{
			m_bReached = false;
			// If the post fails, as when the looper is quitting, no run will ever come, so this
			// returns without waiting.
			if (!cRenderHandler.post(this))
				return;
			// Loops on the flag so that a spurious wake-up, or another notify on this lock, cannot
			// end the wait early; a call made on the render thread itself would never end.
			while (!m_bReached)
			{
				try
				{
					m_cLock.wait();
				} catch (InterruptedException e)
				{
					return;
				}
			}
		}
	}
}
