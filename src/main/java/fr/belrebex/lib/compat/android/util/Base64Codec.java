package fr.belrebex.lib.compat.android.util;

import android.util.Base64;

/**
 * Base64 coding with the flags of android.util.Base64, which does the work.
 */
public class Base64Codec {

	public static byte[] decode(String str, int flags) {
		return Base64.decode(str, flags);
	}

	public static String encodeToString(byte[] input, int flags) {
		return Base64.encodeToString(input, flags);
	}
}
