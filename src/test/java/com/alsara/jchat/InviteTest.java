/*
 * Drives invitation flows against a server started per test: one client invites another, who
 * answers with its own Init, and the checks cover replies, relayed messages and the block file a
 * decline writes.
 */
package com.alsara.jchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class InviteTest extends ServerTestBase {

	@Test
	public void inviteAndAccept() throws Exception {
		server = new ServerFixture().start();
		ServerFixture.Client alice = server.login("alice", "", "bob");
		assertTrue(alice.next().contains("a=\"0\""));
		ServerFixture.Client bob = server.connect().send(ServerFixture.init("bob", "", "alice", "n=\"Bobby\""));
		assertTrue(bob.next().contains("a=\"1\" n=\"alice\" c=\"\""));
		// Alice receives bob's n value from his Init.
		assertTrue(alice.next().contains("<AcceptInvite u=\"bob\" n=\"Bobby\" c=\"\">"));
		alice.send("<TalkMsg u=\"bob\">hi</TalkMsg>");
		assertTrue(bob.next().contains("<TalkMsg u=\"alice\">hi</TalkMsg>"));
	}

	@Test
	public void declineThenRefused() throws Exception {
		server = new ServerFixture().start();
		ServerFixture.Client carol = server.login("carol", "", "dave");
		carol.next();
		// Dave declines with d and t set; carol gets a Decline and dave is closed.
		ServerFixture.Client dave = server.connect().send(ServerFixture.init("dave", "", "carol", "d=\"1\" t=\"1\""));
		assertTrue(carol.next().contains("<Decline u=\"dave\">"));
		assertTrue(dave.closedWithin(3000));
		carol.close();
		ServerFixture.Client again = server.login("carol", "", "dave");
		// A fresh invite to dave now gets result 10 and is closed.
		assertTrue(again.next().contains("result=\"10\""));
		assertTrue(again.closedWithin(3000));
	}

	@Test
	public void replaceBlockForGoodAndExpiredBlock() throws Exception {
		server = new ServerFixture().start();
		ServerFixture.Client first = server.login("erin", "", "fred");
		first.next();
		ServerFixture.Client second = server.login("erin", "", "fred");
		assertTrue(second.next().contains("result=\"0\""));
		// Erin's second login succeeds and her first connection gets exactly this message, then is
		// closed.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><d m=\"5\"></d>", first.next());
		assertTrue(first.closedWithin(3000));

		server.connect().send(ServerFixture.init("fred", "", "erin", "d=\"1\" t=\"0\"")).closedWithin(3000);
		// Block file name: first nine MD5 hex digits of the declining user, upper-cased.
		String block = "data/default/" + LoginTest.md5("fred").substring(0, 9).toUpperCase() + ".xml";
		assertTrue(server.read(block).contains("<user u=\"erin\""));
		assertFalse(Files.exists(server.dir.resolve("null")));
		second.close();
		assertTrue(server.login("erin", "", "fred").next().contains("result=\"10\""));

		String expired = "data/default/" + LoginTest.md5("hank").substring(0, 9).toUpperCase() + ".xml";
		// A hand-written entry for gina does not stop her login, and the server removes it from
		// the file.
		server.write(expired, "<block><user u=\"gina\" st=\"1\" t=\"3600000\"></user></block>");
		assertTrue(server.login("gina", "", "hank").next().contains("a=\"0\""));
		assertFalse(server.read(expired).contains("gina"));

		// An empty invitee gets result 9.
		assertTrue(server.login("ivan", "", "").next().contains("result=\"9\""));
	}
}
