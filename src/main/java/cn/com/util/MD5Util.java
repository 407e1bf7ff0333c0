package cn.com.util;

import java.security.MessageDigest;
import java.util.Random;

public class MD5Util {
	private static final Random random = new Random();

	/** Lower-case MD5 hex of the UTF-8 bytes, 32 characters with leading zeros kept. */
	public static String MD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** n random digits, the first not 0, so the nonce also stands as a JSON number. */
	public static String sjs(int n) {
		StringBuilder sb = new StringBuilder();
		sb.append(1 + random.nextInt(9));
		for (int i = 1; i < n; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}
}
