/*
 * Holds the latest touch for the engine, its state code and coordinates; Reset puts all three back
 * to zero, the no-touch state.
 */
package com.ixvolia.toygame;

/**
 * The last touch, filled by ToyGLView and handed to the engine (nativeSendEvent), which reads
 * these fields.
 */
public class ToyEvent
{
	// 0: 无, 1: 按下, 2: 抬起, 3: 移动
	public int nMouseState = 0;
	public float fMouseX = 0;
	public float fMouseY = 0;

	public void Reset()
	{
		nMouseState = 0;
		fMouseX = 0;
		fMouseY = 0;
	}
}
