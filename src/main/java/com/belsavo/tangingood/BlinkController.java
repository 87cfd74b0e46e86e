package com.belsavo.tangingood;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every intervalMillis on the main thread while running is set, until stop().
 * Whoever posts the first tick sets running.
 */
final class BlinkController
{
	final Handler handler = new Handler(Looper.getMainLooper());
	final long intervalMillis = 500L;
	volatile boolean running;
	final Runnable task;

	BlinkController(final Runnable blink)
	{
		task = new Runnable()
		{
			@Override
			public void run()
			{
				if (!running) return;
				blink.run();
				handler.postDelayed(this, intervalMillis);
			}
		};
	}

	void stop()
	{
		running = false;
		handler.removeCallbacks(task);
	}
}
