/*
 * Checks DCInit operator sessions: when a user logs in naming an operator, the server sends every
 * open session of that operator a Users document, keeps it for a session that connects later, and
 * drops it once the last session closes.
 */
package com.alsara.jchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

public class OperatorTest extends ServerTestBase {

	private static final String CAROL_REQUEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Users>"
			+ "<User u=\"carol\" g=\"\" ip=\"127.0.0.1\" country=\"Localhost\"></User></Users>";

	@Test
	public void liveRequestReachesEverySession() throws Exception {
		server = new ServerFixture().start();
		ServerFixture.Client first = server.connect().send(ServerFixture.dcInit("op"));
		ServerFixture.Client second = server.connect().send(ServerFixture.dcInit("op"));
		Thread.sleep(500);
		assertTrue(server.login("carol", "", "op").next().contains("a=\"0\""));
		assertEquals(CAROL_REQUEST, first.next());
		assertEquals(CAROL_REQUEST, second.next());
	}

	@Test
	public void pendingDocumentOnLogin() throws Exception {
		server = new ServerFixture().start();
		server.login("carol", "", "op").next();
		assertEquals(CAROL_REQUEST, server.connect().send(ServerFixture.dcInit("op")).next());
	}

	@Test
	public void refusalsAndLastSessionDropsDocument() throws Exception {
		server = new ServerFixture();
		server.edit("etc/groups/default.xml", "<max-connection>1000", "<max-connection>2");
		server.write("data/default/ban_ip.txt", "127.0.0.3\n");
		server.start();
		String dcInit = ServerFixture.dcInit("op");
		LoginTest.assertRefused("2", server.connect().send(dcInit.replace("g=\"default\" ", "")));
		LoginTest.assertRefused("2", server.connect().send(dcInit.replace("\"default\"", "\"other\"")));
		// DCInit without u is closed with no code asserted.
		assertTrue(server.connect().send(dcInit.replace("u=\"op\" ", "")).closedWithin(3000));
		// Operators are refused with 6 at version 0.9, users in LoginTest at 2.0.
		LoginTest.assertRefused("6", server.connect().send(dcInit.replace("1.2", "0.9")));
		LoginTest.assertRefused("7", server.connect().send(dcInit.replace(ServerFixture.SITE_KEY, "bad")));
		LoginTest.assertRefused("3", server.connect("127.0.0.3").send(dcInit));

		ServerFixture.Client operator = server.connect().send(dcInit);
		// No user has logged in, so nothing arrives within a second.
		assertNull(operator.next(1000));
		server.login("carol", "", "op").next();
		assertEquals(CAROL_REQUEST, operator.next());
		operator.close();
		Thread.sleep(500);
		// After the only session closed, a new session gets nothing.
		assertNull(server.connect().send(dcInit).next(1000));

		server.login("dave", "", "op").next();
		// Carol and dave fill the max-connection of 2, so the next operator is refused with 4.
		LoginTest.assertRefused("4", server.connect().send(ServerFixture.dcInit("op2")));
	}
}
