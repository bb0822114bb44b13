package com.alsara.core.util;

/**
 * Parsed record
 *
 */
public final class ParsedRecord {

	public ParsedRecord(String date, int timezone, String from, String content) {
	}

}
