/*
 * Feeds surface events to the game. The first surface created has the render thread run the view's
 * initRunnable, and every later one sets SecondInit and restarts frames instead. renderer_type
 * tells whether a surface exists, and lastSurface keeps the newest one.
 */
package com.ixvolia.toygame;

import android.view.SurfaceHolder;

/**
 * Hands the view's surface to the game's render thread.
 */
class ToyRenderer implements SurfaceHolder.Callback
{
	private final ToyGame m_cToyGame;
	private final ToyGLView m_cView;
	private boolean m_bFirstSurface = true;

	public ToyRenderer(ToyGame pGame, ToyGLView pView)
	{
		m_cToyGame = pGame;
		m_cView = pView;
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		m_cView.lastSurface = holder.getSurface();
		m_cView.renderer_type = true;
		if (m_bFirstSurface)
		{
			m_bFirstSurface = false;
			m_cToyGame.m_cHandler.post(m_cView.initRunnable);
		} else
		{
			// 新的Surface: 渲染线程调用 ReInit 而不是 nativeInitGL
			m_cToyGame.SecondInit = true;
			// SecondInit is set before this post, so the render thread sees it when the queued
			// work runs.
			m_cToyGame.resumeFrames();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		m_cView.renderer_type = false;
	}
}
