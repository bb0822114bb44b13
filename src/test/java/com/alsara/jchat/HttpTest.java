/*
 * Runs the server with its HTTP listener on and a document root of small test files, and speaks
 * raw HTTP over sockets through the inner Http class. The tests cover file serving and content
 * types, 404s for missing or parent-relative paths, bad request lines and keep-alive handling.
 * They also send protocol messages as the protocol parameter of a GET or POST, including an HTTP
 * user chatting with a TCP buddy.
 */
package com.alsara.jchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class HttpTest extends ServerTestBase {
	private ServerFixture.Client bob;
	private String sid;

	/** Starts the server with its HTTP server on, serving a few files of its own. */
	private void startHttp() throws Exception {
		server = new ServerFixture();
		// Turns the HTTP server on and points its document root at the fixture's own www folder.
		server.edit("etc/fcserver.xml", "enable=\"Off\" documentRoot=\"../client\"", "enable=\"On\" documentRoot=\"www\"");
		// "f?.html" checks that a percent-encoded question mark in a path reaches the file name
		// instead of starting a query.
		for (String file : new String[] { "index.html", "a.js", "b.css", "c.swf", "d.png", "e.xyz", "sub/index.html", "f?.html" }) {
			server.write("www/" + file, "file " + file);
		}
		server.start();
	}

	@Test
	public void servesFile() throws Exception {
		startHttp();
		String response = new Http().get("/index.html").response();
		assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(response, response.contains("\r\nContent-Type: text/html\r\n"));
		assertTrue(response, response.endsWith("\r\n\r\nfile index.html"));
	}

	/** Starts the server and logs webby in over HTTP as the buddy of bob, a TCP user; keeps bob and webby's sid. */
	private Http webbyWithBob() throws Exception {
		startHttp();
		// Logs webby in through a GET; the reply holds the sid by which findSender looks up HTTP
		// senders.
		Http web = new Http().get("/?protocol=" + encodeTwice(ServerFixture.init("webby", "", "bob", "sid=\"\"")));
		Matcher sidMatcher = Pattern.compile("sid=\"([^\"]+)\"").matcher(web.response());
		assertTrue(sidMatcher.find());
		sid = sidMatcher.group(1);
		bob = server.login("bob", "", "webby");
		assertTrue(bob.next().contains("a=\"1\""));
		// The same kept-alive connection then receives bob's AcceptInvite, pushed to webby.
		assertTrue(web.response().contains("<AcceptInvite u=\"bob\""));
		return web;
	}

	private String talkToBob(String text) throws Exception {
		// HTTP messages are not bound to a channel, so each carries webby's sid for findSender.
		return encodeTwice("<TalkMsg u=\"bob\" sid=\"" + sid + "\">" + text + "</TalkMsg>");
	}

	@Test
	public void logsInOverHttp() throws Exception {
		Http web = webbyWithBob();
		web.get("/?protocol=" + talkToBob("from web"));
		assertTrue(bob.next().endsWith("<TalkMsg u=\"webby\">from web</TalkMsg>"));
		bob.send("<TalkMsg u=\"webby\">from tcp</TalkMsg>");
		assertTrue(web.response().contains("<TalkMsg u=\"bob\">from tcp</TalkMsg>"));
		assertTrue(web.get("/index.html").response().endsWith("file index.html"));

		// A second connection quoting webby's sid is refused, and its response body is 2.
		String elsewhere = new Http().get("/?protocol=" + encodeTwice("<Ping sid=\"" + sid + "\"/>")).response();
		assertTrue(elsewhere, elsewhere.endsWith("\r\n\r\n2"));
	}

	@Test
	public void answersEachRequestFromItsOwnParams() throws Exception {
		Http web = webbyWithBob();
		// Four requests go out in one write. t0, t1 and t2 must each be taken from their own
		// request's parameters, and the empty protocol parameter must not stop the requests after
		// it.
		web.send(getRequest("/?protocol=" + talkToBob("t0")) + getRequest("/?protocol=")
				+ postRequest("protocol=" + talkToBob("t1")) + getRequest("/?protocol=" + talkToBob("t2")));// one write; the second is bad
		List<String> received = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			String message = bob.next();
			received.add(message.substring(message.indexOf("<TalkMsg")));
		}
		// Sorted because the message pool may deliver the three messages in any order.
		Collections.sort(received);
		assertEquals(Arrays.asList("<TalkMsg u=\"webby\">t0</TalkMsg>", "<TalkMsg u=\"webby\">t1</TalkMsg>",
				"<TalkMsg u=\"webby\">t2</TalkMsg>"), received);
		// A POST with no protocol parameter is served as a file request for "/", which gives
		// index.html.
		assertTrue(web.post("x=1").response().endsWith("file index.html"));
		assertNull(bob.next(1000));
	}

	@Test
	public void typesErrorsAndPosts() throws Exception {
		startHttp();
		// /e.xyz has no known type and gets the default text/plain, and the folder /sub is served
		// as text/html.
		String[][] types = { { "/a.js", "application/x-javascript" }, { "/b.css", "text/css" },
				{ "/c.swf", "application/x-shockwave-flash" }, { "/d.png", "image/png" }, { "/e.xyz", "text/plain" },
				{ "/sub", "text/html" } };
		for (String[] type : types) {
			String response = new Http().get(type[0]).response();
			assertTrue(response, response.contains("\r\nContent-Type: " + type[1] + "\r\n"));
		}
		assertTrue(new Http().get("/sub/").response().endsWith("file sub/index.html"));
		assertTrue(new Http().get("/missing.html").response().startsWith("HTTP/1.1 404 Not Found"));
		// A path that climbs with .. is refused with 404 even when it leads back inside the root.
		assertTrue(new Http().get("/sub/../index.html").response().startsWith("HTTP/1.1 404 Not Found"));
		// An unknown method and protocol get status 601 naming the protocol; an unreadable HTTP
		// version gets 400.
		assertTrue(new Http().send("HELLO / FOO/1.0\r\n\r\n").response().startsWith("HTTP/1.1 601 FOO"));
		assertTrue(new Http().send("GET / HTTP/x.y\r\n\r\n").response().startsWith("HTTP/1.1 400 Bad Request"));
		assertTrue(new Http().get("/f%3F.html").response().endsWith("file f?.html"));
		Http kept = new Http();
		// getRequest sends Connection: keep-alive, so the first response keeps the socket open;
		// the raw request without that header is answered with close.
		assertTrue(kept.get("/index.html").response().contains("\r\nConnection: keep-alive\r\n"));
		assertTrue(kept.send("GET /index.html HTTP/1.1\r\nHost: localhost\r\n\r\n").response().contains("\r\nConnection: close\r\n"));

		String body = "protocol=" + encodeTwice(ServerFixture.init("pat", "", "zed", ""));
		assertTrue(new Http().post(body).response().contains("result=\"0\""));
		// A protocol message from a sender with no login is answered with body 1. An empty POST, a
		// POST with no body and one claiming 300000 bytes each get 2.
		assertTrue(new Http().get("/?protocol=" + encodeTwice("<StopTyping u=\"zed\"/>")).response().endsWith("\r\n\r\n1"));
		assertTrue(new Http().post("").response().endsWith("\r\n\r\n2"));
		assertTrue(new Http().send("POST / HTTP/1.1\r\nHost: localhost\r\n\r\n").response().endsWith("\r\n\r\n2"));
		String tooLong = "POST / HTTP/1.1\r\nHost: localhost\r\nContent-Type: application/x-www-form-urlencoded\r\n";
		assertTrue(new Http().send(tooLong + "Content-Length: 300000\r\n\r\n").response().endsWith("\r\n\r\n2"));

		String policy = server.connect().send("<policy-file-request/>").next();
		// With HTTP enabled, the policy reply lists the TCP port and then the HTTP port.
		assertTrue(policy, policy.contains("to-ports=\"" + server.tcpPort + "," + server.httpPort + "\""));
	}

	private static String getRequest(String path) {
		return "GET " + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: keep-alive\r\n\r\n";
	}

	private static String postRequest(String body) {
		return "POST / HTTP/1.1\r\nHost: localhost\r\nConnection: keep-alive\r\n"
				+ "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
	}

	/**
	 * Appends the zero byte that ends a protocol message, then URL-encodes twice; for example "<"
	 * becomes %3C and then %253C.
	 */
	private static String encodeTwice(String message) throws Exception {
		return URLEncoder.encode(URLEncoder.encode(message + "\0", "UTF-8"), "UTF-8");
	}

	/** One HTTP connection kept alive. */
	private class Http {
		/**
		 * Each Http opens its own socket, so separate instances are separate connections, as the
		 * sid check at the end of logsInOverHttp needs.
		 */
		private final Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.httpPort);
		private final InputStream in = socket.getInputStream();

		Http() throws IOException {
			// The five-second read timeout keeps a missing response from hanging the test.
			socket.setSoTimeout(5000);
		}

		Http send(String request) throws IOException {
			socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			return this;
		}

		Http get(String path) throws IOException {
			return send(getRequest(path));
		}

		Http post(String body) throws IOException {
			return send(postRequest(body));
		}

		/** The next response: head, then as many bytes as its Content-Length. */
		String response() throws IOException {
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			// Reads one byte at a time up to the blank line that ends the head, so no body byte is
			// read before the length is known.
			while (!head.toString("UTF-8").endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0) {
					throw new EOFException(head.toString("UTF-8"));
				}
				head.write(b);
			}
			Matcher length = Pattern.compile("Content-Length: (\\d+)").matcher(head.toString("UTF-8"));
			assertTrue(length.find());
			byte[] body = new byte[Integer.parseInt(length.group(1))];
			for (int read = 0; read < body.length;) {
				// read may return fewer bytes than asked for, so the loop repeats until the body
				// is full.
				read += in.read(body, read, body.length - read);
			}
			String text = head.toString("UTF-8") + new String(body, StandardCharsets.UTF_8);
			// Protocol responses end with the zero byte; dropping it lets tests compare the text
			// with endsWith.
			return text.endsWith("\0") ? text.substring(0, text.length() - 1) : text;
		}
	}
}
