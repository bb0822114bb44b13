/*
 * Sends Register requests from a logged-in client and checks the result codes and the record file
 * the server writes.
 */
package com.alsara.jchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;

import org.junit.Test;

public class RegisterTest extends ServerTestBase {

	/**
	 * 21 letters: rejected as user name or password, and three make a 63-character e-mail.
	 */
	private static final String TOO_LONG = "abcdefghijklmnopqrstu";

	private ServerFixture.Client alice;

	private String register(String user, String password, String email) throws Exception {
		alice.send("<Register user=\"" + user + "\" passwd=\"" + password + "\" email=\"" + email + "\"/>");
		String reply = alice.next();
		// Takes the text from after result=" to the last quote, so result must be the reply's last
		// quoted value.
		return reply.substring(reply.indexOf("result=\"") + 8, reply.lastIndexOf('"'));
	}

	private void logIn() throws Exception {
		server = new ServerFixture().start();
		alice = server.login("alice", "", "bob");
		// Consumes the Init reply so the next read gets the Register answer.
		alice.next();
	}

	@Test
	public void registersNewUser() throws Exception {
		logIn();
		assertEquals("0", register("newbie", "pw", "n@example.com"));

		ByteArrayOutputStream record = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(record);
		// Expected record: a short 2, then each field as a short length and its bytes; pw gives 00
		// 02 70 77, 29 bytes in all.
		out.writeShort(2);
		for (String field : new String[] { "newbie", "pw", "n@example.com" }) {
			out.writeShort(field.length());
			out.writeBytes(field);
		}
		assertArrayEquals(record.toByteArray(), Files.readAllBytes(server.dir.resolve("data/default/newbie")));
	}

	@Test
	public void registerResultCodes() throws Exception {
		logIn();
		assertEquals("0", register("carol", "pw", ""));
		assertEquals("4", register("carol", "other", ""));
		// A mixed-case AdminIstrator is taken like carol's duplicate.
		assertEquals("4", register("AdminIstrator", "pw", ""));
		assertEquals("1", register("", "pw", ""));
		assertEquals("1", register(TOO_LONG, "pw", ""));
		assertEquals("1", register("a/b", "pw", ""));
		assertEquals("1", register("a\\b", "pw", ""));
		assertEquals("1", register("a..b", "pw", ""));
		assertEquals("2", register("dave", " ", ""));
		assertEquals("2", register("dave", TOO_LONG, ""));
		assertEquals("3", register("dave", "pw", TOO_LONG + TOO_LONG + TOO_LONG));
	}
}
