/*
 * Runs the game screen: onCreate reads the project and resource folders from its intent, starts a
 * render thread with its own handler and shows a ToyGLView, whose work runs on that thread. The
 * volatile flags are read and written by both the UI thread and the render thread. While the
 * activity is resumed, the UI thread checks browser.txt every second and opens the activity that a
 * pending request names. onPause stops the check and waits until the render thread has caught up.
 */
package com.ixvolia.toygame;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

/**
 * The game screen: a ToyGLView whose frames the native engine draws on a render thread of its
 * own.
 */
public class ToyGame extends Activity
{
	static
	{
		System.loadLibrary("toygame");
	}

	public volatile boolean initOGRE = false;
	public volatile boolean paused = false;
	public volatile boolean wndCreate = false;
	public volatile boolean SecondInit = false;
	public Handler m_cHandler = null;
	public ToyEvent m_cLastEvent = new ToyEvent();

	public String m_strProjName = "";
	public String m_strResDir = "";
	public String m_strAssetDir = "";
	public boolean m_bExtractFile = true;

	private HandlerThread m_cRenderThread = null;
	private ToyGLView m_cGLView = null;
	/**
	 * Created along with the activity, so it posts to the UI thread's looper; only the browser
	 * check uses it.
	 */
	private final Handler m_cUiHandler = new Handler();

	// 每秒查看一次游戏是否请求打开网页
	private final Runnable m_cBrowserCheck = new Runnable()
	{
		public void run()
		{
			String strFile = m_strResDir + "browser.txt";
			if (new File(strFile).exists() && Utils.hasBrowserDataByFile(strFile))
			{
				BrowserData cData = Utils.readFileByLines(strFile);
				if (cData != null)
					openPage(cData);
			}
			// Reschedules itself, so the single post in onResume keeps a check running every
			// second until onPause removes it.
			m_cUiHandler.postDelayed(this, 1000);
		}
	};

	public native void nativeInitGL(Surface surface, AssetManager assetMgr);
	public native void nativeDrawIteration();
	public native void nativeSendEvent(ToyEvent event);
	public native void ReInit(Surface surface, AssetManager assetMgr);
	public native void resetContext();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.e("ToyGame", "ToyGame::onCreate()...");
		SysApplication.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent intent = getIntent();
		m_strProjName = intent.getStringExtra("ProjName");
		m_strResDir = intent.getStringExtra("ResDir");
		m_strAssetDir = intent.getStringExtra("AssetDir");
		m_bExtractFile = intent.getBooleanExtra("ExtractFile", true);

		m_cRenderThread = new HandlerThread("ToyRender");
		m_cRenderThread.start();
		m_cHandler = new Handler(m_cRenderThread.getLooper());
		m_cGLView = new ToyGLView(this);
		setContentView(m_cGLView);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		m_cUiHandler.removeCallbacks(m_cBrowserCheck);
		paused = true;
		// Returns only after the render thread has run everything queued before this call, so no
		// earlier frame is still running when onPause ends. paused is set first, so a resumeFrames
		// that runs later does nothing.
		m_cGLView.m_cNotifyPause.waitForRenderThread(m_cHandler);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		paused = false;
		resumeFrames();
		m_cUiHandler.postDelayed(m_cBrowserCheck, 1000);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Quitting the looper drops the messages still queued, including any pending renderer
		// post.
		m_cRenderThread.quit();
	}

	// 引擎已启动时重新开始逐帧渲染; 在渲染线程上执行, 所以只会有一个渲染循环
	void resumeFrames()
	{
		m_cHandler.post(new Runnable()
		{
			public void run()
			{
				if (initOGRE && !paused)
				{
					// Removing first leaves at most one renderer post in the queue, even when both
					// resume and a new surface call this.
					m_cHandler.removeCallbacks(m_cGLView.renderer);
					m_cHandler.post(m_cGLView.renderer);
				}
			}
		});
	}

	private void openPage(BrowserData cData)
	{
		Intent intent = new Intent();
		intent.setClassName(this, cData.sClassName);
		intent.putExtra("ResDir", m_strResDir);
		intent.putExtra("Url", cData.sPageName);
		// An empty page name sends OpenType 0 and any other name sends 1; the name itself goes as
		// Url.
		intent.putExtra("OpenType", cData.sPageName.length() == 0 ? 0 : 1);
		startActivity(intent);
	}
}
