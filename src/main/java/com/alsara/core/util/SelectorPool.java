/*
 * Opens up to 50 NIO selectors at class load, skipping any that fail, into a shared Vector;
 * acquire removes the first one or returns null when none remain, and release appends a selector
 * back.
 */
package com.alsara.core.util;

import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.Vector;

/**
 * Selector pool
 * 
 * 
 */
public final class SelectorPool {
	private static Vector selectors = new Vector();

	static {
		for (int i = 0; i < 50; i++) {
			try {
				Selector selector = SelectorProvider.provider()
						.openSelector();
				selectors.add(selector);
			} catch (Exception e) {

			}
		}
	}

	public static Selector acquire() {
		Selector selector = null;
		try {
			selector = (Selector) selectors.remove(0);
		} catch (Exception e1) {

		}
		return selector;
	}

	public static void release(Selector selector) {
		selectors.add(selector);
	}
}
