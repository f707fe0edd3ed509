/*
 * Computes MD5 digests and renders them as lower-case hex. Each call gets its own MessageDigest,
 * so calls on different threads share no digest state. Strings are hashed as their UTF-8 bytes,
 * and files are read in 8 KB chunks.
 */
package com.jalviro.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex: of a string (request signing) and of a file (backup check).
 */
public class MD5Util {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private static MessageDigest getDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected in practice.
			throw new RuntimeException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The high nibble comes first, then the low one. Masking after the shift drops the
			// sign bits, so byte 0xAB gives "a" then "b".
			sb.append(HEX_DIGITS[(b >> 4) & 0x0f]);
			sb.append(HEX_DIGITS[b & 0x0f]);
		}
		return sb.toString();
	}

	public static String getMD5String(String s) {
		MessageDigest digest = getDigest();
		digest.update(s.getBytes(StandardCharsets.UTF_8));
		return toHex(digest.digest());
	}

	public static String getFileMD5String(File file) throws IOException {
		MessageDigest digest = getDigest();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0) {
				digest.update(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		return toHex(digest.digest());
	}
}
