package com.welvaren.lagucokelatbandoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a distinct request code for each PendingIntent.
 */
public class RequestCodeGenerator
{
	private static final AtomicInteger counter = new AtomicInteger();

	public static int next()
	{
		return counter.incrementAndGet();
	}
}
