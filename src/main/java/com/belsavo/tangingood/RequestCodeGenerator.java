package com.belsavo.tangingood;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, unique within the process, so no two of them match.
 */
final class RequestCodeGenerator
{
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private RequestCodeGenerator()
	{
	}

	static int next()
	{
		return lastCode.incrementAndGet();
	}
}
