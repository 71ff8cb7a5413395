package com.welvaren.lagucokelatbandoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread while running is set. The owner posts runnable to
 * start it and clears running to end it.
 */
public class BlinkTimer
{
	final Handler handler = new Handler(Looper.getMainLooper());
	final long interval = 500L;
	boolean running;
	final Runnable runnable;

	public BlinkTimer(final Runnable task)
	{
		runnable = new Runnable()
		{
			@Override
			public void run()
			{
				task.run();
				if(running)
				{
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
