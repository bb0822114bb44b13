/*
 * Checks login against real user stores: an H2 database file reached through each database kind's
 * settings file, and a small local HTTP site for URL login. Each case sends an init message on a
 * new connection and compares the reply's result code with the value that case expects. A final
 * case shows that a wrong table name stops the server at startup.
 */
package com.alsara.jchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class DatabaseLoginTest extends ServerTestBase {

	/** A server copy whose group checks passwords in an H2 database file that holds two users. */
	private ServerFixture withDatabase(String kind, String md5) throws Exception {
		ServerFixture fixture = new ServerFixture();
		// The H2 URL points at a file inside the fixture's folder, so each fixture gets its own
		// database.
		String url = "jdbc:h2:" + fixture.dir.resolve("chat").toAbsolutePath();
		try (Connection connection = DriverManager.getConnection(url, "chat", "chat");
				Statement statement = connection.createStatement()) {
			statement.execute("create table users(username varchar(40), password varchar(40))");
			// hash stores the MD5 hex of "secret" for the md5 setting, and nopw has a null
			// password.
			statement.execute("insert into users values('dan', 'pw'), ('hash', '" + LoginTest.md5("secret") + "'), ('nopw', null)");
		}
		// Replaces ">None<" in the group file with the upper-cased kind, for example COMMON. That
		// kind's settings file then gets the H2 driver, this URL and the md5 switch.
		fixture.edit("etc/groups/default.xml", ">None<", ">" + kind.toUpperCase() + "<");
		String file = "etc/database/default_" + kind + ".xml";
		fixture.write(file, fixture.read(file).replaceAll("<driver>.*</driver>", "<driver>org.h2.Driver</driver>")
				.replaceAll("<url>.*</url>", "<url>" + url + "</url>").replace("md5=\"Off\"", "md5=\"" + md5 + "\""));
		return fixture;
	}

	private void assertResult(String result, String user, String password, String more) throws Exception {
		String reply = server.connect().send(ServerFixture.init(user, password, "bob", more)).next();
		assertTrue(user + " " + reply, reply.contains("result=\"" + result + "\""));
	}

	@Test
	public void commonLoginAgainstH2() throws Exception {
		server = withDatabase("common", "Off").start();
		assertResult("0", "dan", "pw", "");
	}

	@Test
	public void otherKindsReadTheirOwnFiles() throws Exception {
		// Each kind reads its own etc/database/default_<kind>.xml. The server is stopped and
		// cleared before the next kind starts.
		for (String kind : new String[] { "mysql", "oracle", "odbc" }) {
			server = withDatabase(kind, "Off").start();
			assertResult("0", "dan", "pw", "");
			server.stop();
			server = null;
		}
	}

	@Test
	public void urlLogin() throws Exception {
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/auth", exchange -> {
			String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
			// The fake site answers 4 unless the decoded user is jürgen, then 0 for password pw
			// and 1 otherwise. The expected codes below are these digits, and the first case needs
			// the non-ASCII name to arrive intact.
			String answer = !query.startsWith("user=j\u00fcrgen&") ? "4" : query.endsWith("&password=pw") ? "0" : "1";
			exchange.sendResponseHeaders(200, answer.length());
			exchange.getResponseBody().write(answer.getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		site.start();
		try {
			server = new ServerFixture();
			server.edit("etc/groups/default.xml", ">None<", ">URL<");
			server.edit("etc/groups/default.xml", "http://localhost/auth", "http://127.0.0.1:" + site.getAddress().getPort() + "/auth");
			server.start();
			assertResult("0", "j\u00fcrgen", "pw", "");
			assertResult("1", "j\u00fcrgen", "bad", "");
			assertResult("4", "ghost", "pw", "");
			assertResult("2", "j\u00fcrgen", "", "");
		} finally {
			site.stop(0);
		}
		// With the site stopped, the same valid login gets 3.
		assertResult("3", "j\u00fcrgen", "pw", "");
	}

	@Test
	public void databaseRules() throws Exception {
		server = withDatabase("common", "On").start();
		assertResult("0", "hash", "secret", "");
		// With md5 on, "SECRET" hashes to other digits and fails. With md5="1" the client sends
		// the hash itself, and that is accepted.
		assertResult("1", "hash", "SECRET", "");
		assertResult("0", "hash", LoginTest.md5("secret"), "md5=\"1\"");
		for (int i = 0; i < 6; i++) {// more than the pool holds
			assertResult("3", "nopw", "pw", "");
		}
		// dan's stored password is plain text, so once md5 is on the hashed input no longer
		// matches it.
		assertResult("1", "dan", "pw", "");
		assertResult("4", "nobody", "pw", "");
		assertResult("2", "hash", "", "");
		ServerFixture.Client guest = server.login("guest", "", "bob");
		guest.next();
		// A Register request from a guest gets no reply within a second.
		assertNull(guest.send("<Register user=\"newbie\" passwd=\"pw\" email=\"\"/>").next(1000));
		server.stop();

		server = withDatabase("common", "On");
		// Pointing the table name at a table that doesn't exist makes startup end with status 1
		// and a message about the user-table settings.
		server.edit("etc/database/default_common.xml", "<table-name>users", "<table-name>nousers");
		assertEquals(1, server.startAndWaitForExit());
		assertTrue(server.output(), server.output().contains("please check your user-table, username-field, password-field"));
	}
}
