/*
 * Its constructor accepts a host, port, user and password and stores none of them.
 */
package com.alsara.core.util;

/**
 * Parsed record
 *
 */
public final class ParsedRecord {

	public ParsedRecord(String host, int port, String user, String password) {
	}

}
