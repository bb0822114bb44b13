/*
 * Starts real server copies through ServerFixture and checks startup behaviour. On a fresh server
 * it checks the policy answer, a guest login, the log files created and that both configuration
 * files stay unchanged. It also checks that an empty session path is filled in and saved, and that
 * a missing group file ends the process with status 1.
 */
package com.alsara.jchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class ChatServerTest extends ServerTestBase {

	@Test
	public void startsAndAnswersPolicyAndGuestLogin() throws Exception {
		server = new ServerFixture().start();
		String etcBefore = server.read("etc/fcserver.xml") + server.read("etc/groups/default.xml");

		ServerFixture.Client policy = server.connect().send("<policy-file-request/>");
		// The policy reply must name the TCP port the fixture chose, and the server must then
		// close the connection.
		assertTrue(policy.next().contains("to-ports=\"" + server.tcpPort + "\""));
		assertTrue(policy.closedWithin(3000));

		assertTrue(server.login("alice", "", "bob").next().contains("result=\"0\""));

		assertTrue(server.read("logs/access.log").contains("Start new connection"));
		assertTrue(Files.exists(server.dir.resolve("logs/error.log")));
		assertTrue(Files.exists(server.dir.resolve("data/default/logs/access.log")));
		// Starting must not rewrite either configuration file when nothing in them was missing.
		assertEquals(etcBefore, server.read("etc/fcserver.xml") + server.read("etc/groups/default.xml"));
	}

	@Test
	public void savesTheDefaultSessionPath() throws Exception {
		server = new ServerFixture();
		server.edit("etc/groups/default.xml", "<session-path>data/default/session/</session-path>", "");
		Path client = server.dir.resolveSibling("client");// where the default path points from the server folder
		boolean existed = Files.exists(client);
		server.start();
		assertTrue(server.read("etc/groups/default.xml").contains("<session-path>../client/session/</session-path>"));
		// Removes the client folder only when this start created it, so a folder that existed
		// before is left alone.
		if (!existed) {
			Files.deleteIfExists(client.resolve("session"));
			Files.deleteIfExists(client);
		}
	}

	@Test
	public void endsWithoutGroupFile() throws Exception {
		server = new ServerFixture();
		Files.delete(server.dir.resolve("etc/groups/default.xml"));
		assertEquals(1, server.startAndWaitForExit());
		assertTrue(server.output().contains("Start chat server failed: can not find etc/groups/default.xml"));
	}
}
