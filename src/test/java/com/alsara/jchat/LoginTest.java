/*
 * Checks Init replies and refusals of a server started per test, often after editing config or ban
 * lists in its temporary copy first. assertResult expects a bare Init with one result code,
 * assertRefused a d message with an m code; both then expect a close.
 */
package com.alsara.jchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

public class LoginTest extends ServerTestBase {

	@Test
	public void guestAndAdminLogIn() throws Exception {
		server = new ServerFixture().start();
		String guest = server.login("alice", "", "bob").next();
		// ti mirrors the user-timeout setting: 300 here, 5 once TimeoutTest edits it.
		assertTrue(guest, guest.contains("eav=\"0\" ti=\"300\" mml=\"500\""));
		assertTrue(guest, guest.contains("result=\"0\"><FilterWords replace=\"***\"><word>damn</word></FilterWords>"));
		assertTrue(server.login("admin", "admin", "bob").next().contains("result=\"5\""));

		// Dropping the p attribute still logs in; dropping i gets 9 and a close; dropping u gets a
		// close.
		String noPassword = server.connect().send(ServerFixture.init("carl", "", "bob", "").replace("p=\"\" ", "")).next();
		assertTrue(noPassword, noPassword.contains("result=\"0\""));
		ServerFixture.Client noInvite = server.connect().send(ServerFixture.init("dora", "", "", "").replace("i=\"\" ", ""));
		assertTrue(noInvite.next().contains("result=\"9\""));
		assertTrue(noInvite.closedWithin(3000));
		assertTrue(server.connect().send(ServerFixture.init("", "", "bob", "").replace("u=\"\" ", "")).closedWithin(3000));
	}

	@Test
	public void loginResultCodes() throws Exception {
		server = new ServerFixture();
		// The stored hash is upper-case hex; the login with secret below still gets 5, while
		// SECRET gets 1.
		server.edit("etc/groups/default.xml", "</admin>",
				"<user name=\"boss\" passwd=\"" + md5("secret").toUpperCase() + "\" md5=\"On\"></user></admin>");
		server.edit("etc/groups/default.xml", "message-logs enable=\"Off\"", "message-logs enable=\"On\"");
		server.write("data/default/ban_user.txt", "Spammer\n");
		server.start();

		assertResult("1", "admin", "wrong");
		assertResult("2", "admin", "");
		assertResult("2", "WebMaster", "");
		// WebMaster and webmaster both get 2, with or without a password.
		assertResult("2", "webmaster", "pw");
		assertResult("8", "a/b", "");
		assertResult("8", "..x", "");
		// The ban list holds Spammer, yet spammer is refused with 7.
		assertResult("7", "spammer", "pw");
		assertResult("1", "boss", "SECRET");
		String boss = server.login("boss", "secret", "bob").next();
		assertTrue(boss, boss.contains("result=\"5\""));
		// The log URL uses the first nine lower-case MD5 digits of user and invitee, unlike the
		// upper-case block file names.
		assertTrue(boss, boss.contains("esmh=\"1\" url=\"http://localhost/messages/" + md5("boss").substring(0, 9) + "/html/"
				+ md5("bob").substring(0, 9) + ".html\""));
	}

	@Test
	public void refusalsBeforeLogin() throws Exception {
		server = new ServerFixture();
		server.edit("etc/groups/default.xml", "<max-connection>1000", "<max-connection>2");
		server.edit("etc/fcserver.xml", "<max-connections-per-ip>0", "<max-connections-per-ip>1");
		server.write("data/default/ban_ip.txt", "127.0.0.3\n");
		server.start();

		assertRefused("2", server.connect().send("<Init u=\"x\" p=\"\" i=\"y\" v=\"1.2\" k=\"" + ServerFixture.SITE_KEY + "\"/>"));
		assertRefused("2", server.connect().send(ServerFixture.init("x", "", "y", "").replace("\"default\"", "\"other\"")));
		assertRefused("6", server.connect().send(ServerFixture.init("x", "", "y", "").replace("1.2", "2.0")));
		assertRefused("7", server.connect().send(ServerFixture.init("x", "", "y", "").replace(ServerFixture.SITE_KEY, "bad")));
		assertRefused("3", server.connect("127.0.0.3").send(ServerFixture.init("x", "", "y", "")));

		ServerFixture.Client first = server.connect();
		ServerFixture.Client second = server.connect();
		// Lets the server accept both sockets before either sends an Init.
		Thread.sleep(500);
		assertTrue(first.send(ServerFixture.init("u1", "", "y", "")).next().contains("result=\"0\""));
		assertRefused("4", second.send(ServerFixture.init("u2", "", "y", "")));
		assertRefused("4", server.connect());

		assertTrue(server.connect("127.0.0.2").send(ServerFixture.init("u2", "", "y", "")).next().contains("result=\"0\""));
		// With two users in and max-connection edited to 2, a third address is refused too.
		assertRefused("4", server.connect("127.0.0.4").send(ServerFixture.init("u3", "", "y", "")));
	}

	private void assertResult(String result, String user, String password) throws Exception {
		ServerFixture.Client client = server.login(user, password, "bob");
		assertEquals(user, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Init result=\"" + result + "\"></Init>", client.next());
		assertTrue(client.closedWithin(3000));
	}

	static void assertRefused(String code, ServerFixture.Client client) throws Exception {
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><d m=\"" + code + "\"></d>", client.next());
		assertTrue(client.closedWithin(3000));
	}

	static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		// Signum 1 keeps the digest non-negative and %032x keeps leading zeros, so a digest
		// starting with byte 0x0f still gives 32 digits starting 0f.
		return String.format("%032x", new BigInteger(1, digest));
	}
}
