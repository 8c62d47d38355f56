/*
 * Starts ToyGame from the intent MainActivity would send, then drives its surface, pause and
 * resume, touches and page requests while checking the render thread's flags and frames. Surface
 * callbacks are called by hand on the fake holder, and frames are counted from the render looper's
 * message log.
 */
package com.ixvolia.toygame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ToyGameTest
{
	private ActivityController<ToyGame> m_cController;
	private ToyGame m_cGame;
	private ToyGLView m_cView;
	private ShadowSurfaceView.FakeSurfaceHolder m_cHolder;

	/** Starts the game from the intent that MainActivity sends. */
	@Before
	public void startGame() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		// the update check itself is MainActivityTest's: here it answers "start the game"
		Looping.waitFor(() -> main.m_cHandler.hasMessages(MainActivity.MSG_CHECK_FOR_UPDATE), false);
		// Removing the queued check keeps the test off the network; sending MSG_START_GAME and
		// then idling makes MainActivity start the game.
		main.m_cHandler.removeMessages(MainActivity.MSG_CHECK_FOR_UPDATE);
		main.m_cHandler.sendEmptyMessage(MainActivity.MSG_START_GAME);
		shadowOf(Looper.getMainLooper()).idle();
		// setup runs create, start, resume and the rest, so the browser check is already
		// scheduled.
		m_cController = Robolectric.buildActivity(ToyGame.class, shadowOf(main).getNextStartedActivity()).setup();
		m_cGame = m_cController.get();
		m_cView = (ToyGLView) shadowOf(m_cGame).getContentView();
		m_cHolder = shadowOf(m_cView).getFakeSurfaceHolder();
	}

	@After
	public void destroy()
	{
		// Pausing waits for the render thread and destroying quits its looper, so no render work
		// outlives the test.
		m_cController.pause().stop().destroy();
	}

	private void surface(boolean bCreated)
	{
		// The fake holder never creates a real surface, so each registered callback is called
		// directly.
		for (SurfaceHolder.Callback cb : m_cHolder.getCallbacks())
			if (bCreated)
				cb.surfaceCreated(m_cHolder);
			else
				cb.surfaceDestroyed(m_cHolder);
	}

	/** Whether the render thread runs the view's renderer, frame after frame, within 200 ms. */
	private boolean framesRun() throws InterruptedException
	{
		AtomicInteger cFrames = new AtomicInteger();
		String strRenderer = m_cView.renderer.getClass().getName();
		// Looper logs a ">>>>> Dispatching" line for each message, naming its callback, so every
		// line that names the renderer's class counts as one frame.
		m_cGame.m_cHandler.getLooper().setMessageLogging(line -> {
			if (line.startsWith(">>>>> Dispatching") && line.contains(strRenderer))
				cFrames.incrementAndGet();
		});
		Thread.sleep(200);
		m_cGame.m_cHandler.getLooper().setMessageLogging(null);
		// More than 3 frames in 200 ms tells a running loop apart from a single leftover post.
		return cFrames.get() > 3;
	}

	@Test
	public void engineStartsOnceTheSurfaceExists() throws Exception
	{
		assertTrue(m_cGame.m_strResDir.endsWith("/toygochess/"));
		assertEquals("toygochess", m_cGame.m_strProjName);
		// The pause shows that nothing starts the engine before a surface exists.
		Thread.sleep(50);
		assertFalse(m_cGame.initOGRE);
		surface(true);
		// Only the render thread's work is awaited here; the main looper stays paused.
		Looping.waitFor(() -> m_cGame.initOGRE && m_cGame.wndCreate, false);
		assertTrue(framesRun());
	}

	@Test
	public void pauseStopsFramesAndANewSurfaceReInitialises() throws Exception
	{
		surface(true);
		Looping.waitFor(() -> m_cGame.wndCreate, false);
		m_cController.pause();
		// onPause returned only after the render thread had caught up, so no further frame should
		// follow.
		assertFalse(framesRun());

		surface(false);
		m_cController.resume();
		CountDownLatch cHold = new CountDownLatch(1);
		// Blocks the render thread so that SecondInit can be seen as true before the render thread
		// clears it.
		m_cGame.m_cHandler.post(() -> {
			try { cHold.await(); } catch (InterruptedException e) { }
		});
		surface(true);
		assertTrue(m_cGame.SecondInit);
		// Releasing the block lets the render thread run the work queued behind it, and that work
		// clears SecondInit.
		cHold.countDown();
		Looping.waitFor(() -> !m_cGame.SecondInit, false);
		// resumeFrames runs for both the resume and the new surface, which leaves one renderer
		// queued, and frames run again.
		assertTrue(framesRun());
	}

	@Test
	public void touchesLandInTheLastEventAndGoToTheEngine()
	{
		m_cView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		assertEvent(1, 10, 20);
		m_cView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 15, 25, 0));
		assertEvent(3, 15, 25);
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = 15;
		coords[0].y = 25;
		coords[1].x = 40;
		coords[1].y = 50;
		// ACTION_POINTER_DOWN is 5 and the index shift is 8, so pointer index 1 gives 5 | 256 =
		// 261.
		int nSecondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		m_cView.dispatchTouchEvent(MotionEvent.obtain(0, 20, nSecondDown, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// A second finger's down is reported as state 1 at that finger's point, not at the first
		// finger's.
		assertEvent(1, 40, 50);
		m_cView.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 15, 25, 0));
		assertEvent(2, 15, 25);
	}

	private void assertEvent(int nState, float fX, float fY)
	{
		assertEquals(nState, m_cGame.m_cLastEvent.nMouseState);
		assertEquals(fX, m_cGame.m_cLastEvent.fMouseX, 0.01);
		assertEquals(fY, m_cGame.m_cLastEvent.fMouseY, 0.01);
	}

	@Test
	public void aPageRequestOpensTheNamedActivityOnce() throws Exception
	{
		String strCls = WebRotateActivity.class.getName();
		// The first write replaces any earlier file and the second appends, which gives two
		// pending requests in order.
		Utils.writeFileByLines(m_cGame.m_strResDir + "browser.txt", "0,," + strCls, false);
		Utils.writeFileByLines(m_cGame.m_strResDir + "browser.txt", "0,http://127.0.0.1/page," + strCls, true);

		// One second of main-looper time runs the browser check once, and it takes only the first
		// pending line.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent intent = shadowOf(m_cGame).getNextStartedActivity();
		assertEquals(strCls, intent.getComponent().getClassName());
		assertEquals(m_cGame.m_strResDir, intent.getStringExtra("ResDir"));
		assertEquals("", intent.getStringExtra("Url"));
		assertEquals(0, intent.getIntExtra("OpenType", -1));
		// Null shows that one check starts one activity, even though a second request is waiting.
		assertNull(shadowOf(m_cGame).getNextStartedActivity());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		intent = shadowOf(m_cGame).getNextStartedActivity();
		assertEquals("http://127.0.0.1/page", intent.getStringExtra("Url"));
		assertEquals(1, intent.getIntExtra("OpenType", -1));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Both lines have been taken, so a later check opens nothing.
		assertNull(shadowOf(m_cGame).getNextStartedActivity());
	}
}
