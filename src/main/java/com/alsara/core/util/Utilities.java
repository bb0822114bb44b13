/*
 * Computes the MD5 digest of text encoded as UTF-8 and writes it as upper-case hexadecimal, with
 * two digits for each digest byte.
 */
package com.alsara.core.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Server utilities
 * 
 */
public final class Utilities {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * MD5 digest of the text as upper-case hex
	 * 
	 * @param text
	 * @return the 32 hex digits
	 */
	public final String md5Hex(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuffer hex = new StringBuffer(digest.length * 2);
			for (int i = 0; i < digest.length; i++) {
				// The high nibble is written first. Masking with 0x0f after the shift drops the
				// sign bits that a negative byte brings, so byte 0xA7 (-89) gives 'A' and then
				// '7'.
				hex.append(HEX_DIGITS[(digest[i] >> 4) & 0x0f]);
				hex.append(HEX_DIGITS[digest[i] & 0x0f]);
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
}
