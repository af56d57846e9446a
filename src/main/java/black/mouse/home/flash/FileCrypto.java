/*
 * Draws 128 random bits from one shared SecureRandom for identifiers and capability tokens, hashes
 * with SHA-256 and renders bytes as lowercase hex.
 */
package black.mouse.home.flash;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

/** Shared randomness, hashing and compact encoding primitives for Flash. */
final class FileCrypto {
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Returns 32 lowercase hex characters, the form FlashDownloads.list accepts as a receipt name.
	 */
	static String randomId() {
		byte[] value = new byte[16];
		RANDOM.nextBytes(value);
		return hex(value);
	}

	static String capability() {
		byte[] value = new byte[16];
		RANDOM.nextBytes(value);
		return Wire.b64(value);
	}

	static byte[] sha(byte[] value) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(value);
		} catch (Exception error) {
			throw new IllegalStateException(error);
		}
	}

	static String hex(byte[] value) {
		StringBuilder out = new StringBuilder();
		// Masking to 0..255 gives two digits per byte, e.g. -1 prints as ff.
		for (byte item : value) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
		return out.toString();
	}
}
