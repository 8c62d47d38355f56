/*
 * SurfaceView that drives ToyGame's native renderer and forwards touch input to it. Surface
 * callbacks go to ToyRenderer. initRunnable marks initialization and posts renderer, which
 * re-posts itself on ToyGame's handler so it runs once per message-loop pass. That loop first
 * calls nativeInitGL, then either re-initializes after a SecondInit request or draws one native
 * frame. The loop and onTouchEvent share state through fields on ToyGame, such as paused,
 * wndCreate, SecondInit and the reused m_cLastEvent.
 */
package com.ixvolia.toygame;

import android.content.res.AssetManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class ToyGLView extends SurfaceView
{
	private ToyRenderer m_cRenderer;
	private ToyGame m_cToyGame;

	private final Object m_cPauseLock = new Object();
	/**
	 * The same lock object is shared with NotifyPause.
	 */
	public final NotifyPause m_cNotifyPause = new NotifyPause(m_cPauseLock);

	public Surface lastSurface = null;
	public AssetManager assetMgr = null;
	public boolean renderer_type = false;

	/**
	 * Guarded by ToyGame.initOGRE, so only the first run fetches assets and starts the render
	 * loop; later runs do nothing.
	 */
	public final Runnable initRunnable = new Runnable(){
		public void run()	
		{
			Log.e("JAVA", "new run()...Thread ID: " + Thread.currentThread().getId());
			Log.e("JAVA", "initOGRE: "+m_cToyGame.initOGRE);
			if(m_cToyGame.initOGRE == false)					
			{
				m_cToyGame.initOGRE = true;
				Log.e("JAVA", "initOGRE = true...");
				if (assetMgr == null)	
				{
					assetMgr = getResources().getAssets();
					Log.e("JAVA", "getAssets() ...");
				}
				// 用 handler 发消息让自己去 Render
				m_cToyGame.m_cHandler.post(renderer);
			}
		}
	};
		
	/**
	 * Self-re-posting frame loop. When paused or renderer_type is false at run time it returns
	 * without posting again, so rendering resumes only if renderer is posted anew.
	 */
	public Runnable renderer = new Runnable() 
	{
		public void run() 
		{											
			if(!(m_cToyGame.paused))
			{
				if(renderer_type == false)
					return;
					
				// On the first pass after wndCreate is cleared it sets the flag and does the
				// native GL setup. A pending SecondInit skips that setup and is handled on the
				// next pass through ReInit.
				if(m_cToyGame.wndCreate == false)
				{		
					Log.e("JAVA", "SecondInit: "+m_cToyGame.SecondInit);
				
					m_cToyGame.wndCreate = true;
					if(m_cToyGame.SecondInit == false)
						m_cToyGame.nativeInitGL(lastSurface, assetMgr);
					
					m_cToyGame.m_cHandler.post(this);
				}
				else
				{
					if(m_cToyGame.SecondInit == true)	
					{
						Log.e("JAVA", "ToyGame::SecondInit().... ");
						m_cToyGame.ReInit(lastSurface, assetMgr);
						// Cleared after ReInit so later passes fall through to drawing.
						m_cToyGame.SecondInit = false;
					}
					else if((m_cToyGame.initOGRE==true) && (m_cToyGame.wndCreate==true))
					{
						// Makes the context current again before each single-frame native draw.
						m_cToyGame.resetContext();
						m_cToyGame.nativeDrawIteration();
					}					
					m_cToyGame.m_cHandler.post(this);				
				}		
			}
		}			
	};
	public ToyGLView(ToyGame pContext)
	{
		super(pContext);
		m_cToyGame = pContext;
		Log.e("JAVA", "initOGRE: "+m_cToyGame.initOGRE);

		// Surface create, change and destroy events go to ToyRenderer, not to this view.
		m_cRenderer = new ToyRenderer(pContext, this);
		SurfaceHolder holder = getHolder();
		holder.addCallback(m_cRenderer);
	}

	/**
	 * Maps touch actions to nMouseState codes: 1 for a pointer going down, 2 for lifting, and 3
	 * for a move. It sends the coordinates of the pointer at the action index and always consumes
	 * the event.
	 */
	public boolean onTouchEvent(MotionEvent pEvent)
	{
		final int nMaskedAction = pEvent.getAction() & MotionEvent.ACTION_MASK;
		final int nNumPointer = pEvent.getPointerCount();

		// The shared event object is reset first so fields from the previous touch do not carry
		// over. Unlisted actions such as cancel are sent in this reset state.
		m_cToyGame.m_cLastEvent.Reset();
		switch (nMaskedAction)
		{
		case MotionEvent.ACTION_DOWN:
		{  // 第一个手指按下
			Log.i("JAVA", "第1根手指按下...");
			m_cToyGame.m_cLastEvent.nMouseState = 1;
			m_cToyGame.m_cLastEvent.fMouseX = pEvent.getX();
			m_cToyGame.m_cLastEvent.fMouseY = pEvent.getY();
		}
			break;
		case MotionEvent.ACTION_UP:
		{ // 第一个手指抬起
			Log.i("JAVA", "第1根手指抬起...");
			m_cToyGame.m_cLastEvent.nMouseState = 2;
			m_cToyGame.m_cLastEvent.fMouseX = pEvent.getX();
			m_cToyGame.m_cLastEvent.fMouseY = pEvent.getY();
		}
			break;
		case MotionEvent.ACTION_MOVE:
		{
			m_cToyGame.m_cLastEvent.nMouseState = 3;
			int nIndex = pEvent.getActionIndex();
			m_cToyGame.m_cLastEvent.fMouseX = pEvent.getX(nIndex);
			m_cToyGame.m_cLastEvent.fMouseY = pEvent.getY(nIndex);
		}
		break;
		case MotionEvent.ACTION_POINTER_DOWN: 
		{ // 第 n 个手指按下
			Log.i("JAVA", "第2根手指按下...");
			m_cToyGame.m_cLastEvent.nMouseState = 1;
			int nIndex = pEvent.getActionIndex();
			m_cToyGame.m_cLastEvent.fMouseX = pEvent.getX(nIndex);
			m_cToyGame.m_cLastEvent.fMouseY = pEvent.getY(nIndex);
		}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		{ // 第 n 个手指抬起
			Log.i("JAVA", "第2根手指抬起...");
			m_cToyGame.m_cLastEvent.nMouseState = 2;
			int nIndex = pEvent.getActionIndex();
			m_cToyGame.m_cLastEvent.fMouseX = pEvent.getX(nIndex);
			m_cToyGame.m_cLastEvent.fMouseY = pEvent.getY(nIndex);
		}
			break;
		}
		
		// Sent for every touch action, including ones the switch does not handle.
		m_cToyGame.nativeSendEvent(m_cToyGame.m_cLastEvent);
		return true;
	}
}
