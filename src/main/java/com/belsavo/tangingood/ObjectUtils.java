package com.belsavo.tangingood;

final class ObjectUtils
{
	private ObjectUtils()
	{
	}

	/**
	 * True when both are null or the first equals the second.
	 */
	static boolean areEqual(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
