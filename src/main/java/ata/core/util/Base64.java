/*
 * Both directions use android.util.Base64 with NO_WRAP. decode turns the platform's
 * IllegalArgumentException for bad input into the checked Base64DecoderException, so callers must
 * handle it.
 */
package ata.core.util;

/**
 * Base64 in the standard alphabet, padded, on one line.
 */
public class Base64 {
	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}

	private Base64() {
	}
}
