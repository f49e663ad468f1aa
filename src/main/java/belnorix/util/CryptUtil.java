package belnorix.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class CryptUtil {

	private static final SecureRandom random = new SecureRandom();

	/**
	 * A random 64-character hex string.
	 */
	public static String randomHash() {
		byte[] b = new byte[32];
		random.nextBytes(b);
		return hex(b);
	}

	/**
	 * The bytes as lower-case hex, two characters each.
	 */
	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	/**
	 * A salted, slow password hash: "pbkdf2$" + salt + "$" + the PBKDF2-HMAC-SHA256 digest in hex.
	 * The same password and salt give the same text.
	 */
	public static String passwordHash(String password, String salt) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 100000, 256);
			byte[] b = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			return "pbkdf2$" + salt + "$" + hex(b);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
