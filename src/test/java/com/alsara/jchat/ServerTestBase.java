package com.alsara.jchat;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.Timeout;

/** Bounds each test in time and stops the server it started. */
public abstract class ServerTestBase {

	/**
	 * Long enough for the 64 s timeout test to finish.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	protected ServerFixture server;

	@After
	public void stopServer() throws Exception {
		if (server != null) {
			server.stop();
		}
	}
}
