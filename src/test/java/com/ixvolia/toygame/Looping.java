/*
 * Polls a condition every 10 ms and fails the test with an AssertionError once 10 s have passed;
 * until also drains the paused main looper on each pass.
 */
package com.ixvolia.toygame;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits until a condition holds (10 s at most). */
final class Looping
{
	/** Runs the paused main looper meanwhile, as a device would. */
	static void until(BooleanSupplier condition) throws InterruptedException
	{
		waitFor(condition, true);
	}

	/** Lets only the background threads run. */
	static void waitFor(BooleanSupplier condition, boolean bRunMainLooper) throws InterruptedException
	{
		long nEnd = System.currentTimeMillis() + 10000;
		while (true)
		{
			// Idling before the check lets posted main-thread work, such as a dialog being shown,
			// run before the condition is read. With false, that work stays queued.
			if (bRunMainLooper)
				shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > nEnd)
				fail("condition not reached in 10 s");
			Thread.sleep(10);
		}
	}
}
