package belnorix.util;

import java.security.SecureRandom;

public class CryptUtil {

	private static final SecureRandom random = new SecureRandom();

	/**
	 * A random 64-character hex string.
	 */
	public static String randomHash() {
		byte[] b = new byte[32];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}
}
