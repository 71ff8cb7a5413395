package com.welvaren.lagucokelatbandoffline;

final class ObjectUtils {

	private ObjectUtils() {
	}

	// equal( a, b ): true when both are null or a.equals(b)
	static boolean equal(final Object a, final Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
