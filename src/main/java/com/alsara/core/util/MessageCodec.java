package com.alsara.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.Normalizer;

/**
 * Decoding of logged message text
 * 
 */
public final class MessageCodec {

	/**
	 * URL-decodes UTF-8 text
	 */
	public static String decode(String text) throws UnsupportedEncodingException {
		return URLDecoder.decode(text, "UTF-8");
	}

	/**
	 * The text in its Unicode NFC form
	 */
	public static String normalize(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFC);
	}
}
