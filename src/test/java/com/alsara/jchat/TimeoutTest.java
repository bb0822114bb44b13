/*
 * Checks two limits on a server started per test: connections that stay silent are closed by a
 * monitor whose first run comes a minute after start, and logins stop at a fixed count even with
 * audio-video turned On.
 */
package com.alsara.jchat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TimeoutTest extends ServerTestBase {

	@Test
	public void silentUsersAndPendingConnectionsTimeOut() throws Exception {
		server = new ServerFixture();
		// Both timeouts are cut to 5; the silent login's reply then carries ti="5".
		server.edit("etc/fcserver.xml", "<user-timeout>300", "<user-timeout>5");
		server.edit("etc/fcserver.xml", "<user-connection-timeout>30", "<user-connection-timeout>5");
		server.start();
		long start = System.currentTimeMillis();
		ServerFixture.Client pending = server.connect();
		ServerFixture.Client silent = server.login("silent", "", "x");
		ServerFixture.Client pinging = server.login("pinging", "", "x");
		ServerFixture.Client silentOperator = server.connect().send(ServerFixture.dcInit("op1"));
		ServerFixture.Client pingingOperator = server.connect().send(ServerFixture.dcInit("op2"));
		assertTrue(silent.next().contains("ti=\"5\""));
		pinging.next();

		// the monitor first runs 60 s after the start
		while (System.currentTimeMillis() - start < 64000) {
			// Users keep alive with Ping and operators with P, every 2 s until 4 s after the
			// monitor's first run.
			pinging.send("<Ping/>");
			pingingOperator.send("<P/>");
			Thread.sleep(2000);
		}
		// pending never sent an Init.
		assertTrue(pending.closedWithin(1000));
		assertTrue(silent.closedWithin(1000));
		assertTrue(silentOperator.closedWithin(1000));
		assertFalse(pinging.closedWithin(500));
		assertFalse(pingingOperator.closedWithin(500));
	}

	@Test
	public void freeEditionCaps() throws Exception {
		server = new ServerFixture();
		server.edit("etc/groups/default.xml", "<audio-video enable=\"Off\"", "<audio-video enable=\"On\"");
		server.start();
		assertTrue(server.output().contains("Warning: You don't have the audio-video module license"));

		List<ServerFixture.Client> users = new ArrayList<>();
		// i runs 0 through 300: 301 logins, each with eav="0"; the next bare connection gets 4.
		for (int i = 0; i <= 300; i++) {
			users.add(server.login("user" + i, "", "x"));
			assertTrue(users.get(i).next().contains("eav=\"0\""));
		}
		LoginTest.assertRefused("4", server.connect());
	}
}
