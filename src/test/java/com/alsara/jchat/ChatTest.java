/*
 * Exercises chat between two TCP clients on a started server copy. startChat logs alice in with
 * bob as buddy, then bob with alice, and waits for alice's AcceptInvite. The tests cover delivery
 * and the HTML message log, delivery to a reader that stalls, the effect of StopTalk, typing
 * notices, and messages from a user who is not a buddy or is not logged in.
 */
package com.alsara.jchat;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ChatTest extends ServerTestBase {

	/**
	 * Captures the log file name from the URL in a login reply; the test reads that name under
	 * data/default/messages/.
	 */
	private static final Pattern LOG_URL = Pattern.compile("url=\"http://localhost/messages/([^\"]+)\"");

	private ServerFixture.Client alice;
	private ServerFixture.Client bob;
	private String aliceInit;
	private String bobInit;

	/** Starts the server and makes alice and bob buddies. */
	private void startChat(ServerFixture fixture) throws Exception {
		server = fixture.start();
		alice = server.login("alice", "", "bob");
		aliceInit = alice.next();
		bob = server.login("bob", "", "alice");
		bobInit = bob.next();
		assertTrue(alice.next().contains("AcceptInvite"));
	}

	@Test
	public void messageDeliveredAndLogged() throws Exception {
		ServerFixture fixture = new ServerFixture();
		// Message logging is off in the default group file, so it is switched on before the server
		// starts.
		fixture.edit("etc/groups/default.xml", "message-logs enable=\"Off\"", "message-logs enable=\"On\"");
		startChat(fixture);
		// The text mixes accented Latin and Chinese characters, so both delivery and the log must
		// keep non-ASCII text intact.
		alice.send("<TalkMsg u=\"bob\">h\u00e9llo \u4e2d\u6587</TalkMsg>");
		assertTrue(bob.next().endsWith("<TalkMsg u=\"alice\">h\u00e9llo \u4e2d\u6587</TalkMsg>"));

		String row = "<td title=\"From\">alice</td>\n<td title=\"To\">bob</td>\n"
				+ "<td title=\"Message\" style=\"word-break:break-all\">h\u00e9llo \u4e2d\u6587</td>";
		// Each user's login reply points to a log, and each log must hold the same From/To/Message
		// row.
		for (String init : new String[] { aliceInit, bobInit }) {
			Matcher url = LOG_URL.matcher(init);
			assertTrue(init, url.find());
			String log = server.read("data/default/messages/" + url.group(1));
			assertTrue(log, log.contains("<th>Date</th>") && log.contains(row));
		}
	}

	@Test
	public void messagesWaitForASlowReader() throws Exception {
		startChat(new ServerFixture());
		String text = String.join("", Collections.nCopies(40000, "x"));
		for (int i = 0; i < 200; i++) {// far more than the socket buffers hold while bob does not read
			alice.send("<TalkMsg u=\"bob\">" + text + "</TalkMsg>");
		}
		Thread.sleep(2000);
		bob.socket.setSoTimeout(5000);
		InputStream in = new BufferedInputStream(bob.socket.getInputStream());
		for (int i = 0; i < 200; i++) {
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			// Each message ends with a zero byte, which stops this loop; read returns -1 at end of
			// stream, which also stops it.
			for (int b; (b = in.read()) > 0;) {
				message.write(b);
			}
			assertTrue(message.toString("UTF-8").endsWith("<TalkMsg u=\"alice\">" + text + "</TalkMsg>"));
		}
	}

	@Test
	public void stopTalkEndsDelivery() throws Exception {
		startChat(new ServerFixture());
		alice.send("<StopTalk u=\"bob\"/>");
		assertTrue(bob.next().endsWith("<StopTalk u=\"alice\"></StopTalk>"));
		alice.send("<TalkMsg u=\"bob\">after</TalkMsg>");
		bob.send("<TalkMsg u=\"alice\">after</TalkMsg>");
		// After StopTalk neither side's messages reach the other; next(1000) returns null when
		// nothing arrives in time.
		assertNull(bob.next(1000));
		assertNull(alice.next(1000));
	}

	@Test
	public void typingStrangersAndUnknownSenders() throws Exception {
		startChat(new ServerFixture());
		alice.send("<Typing u=\"bob\"/>");
		assertTrue(bob.next().endsWith("<Typing u=\"alice\"></Typing>"));
		alice.send("<StopTyping u=\"bob\"/>");
		assertTrue(bob.next().endsWith("<StopTyping u=\"alice\"></StopTyping>"));

		ServerFixture.Client carol = server.login("carol", "", "dave");
		carol.next();
		carol.send("<TalkMsg u=\"bob\">not a buddy</TalkMsg>");
		// carol is not bob's buddy, so relay finds no buddy and bob receives nothing.
		assertNull(bob.next(1000));

		ServerFixture.Client stranger = server.connect().send("<TalkMsg u=\"bob\">hi</TalkMsg>");
		// A connection that never logged in has no user, so findSender closes it.
		assertTrue(stranger.closedWithin(3000));
		assertNull(bob.next(500));
	}
}
