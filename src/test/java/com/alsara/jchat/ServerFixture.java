package com.alsara.jchat;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Runs the real server from a temporary copy of server/ with its ports changed,
 * and talks to it over loopback.
 */
final class ServerFixture {

	/**
	 * The k value that every Init and DCInit in these tests carries.
	 */
	static final String SITE_KEY = "webmessenger-site-key";

	final Path dir;
	final int tcpPort;
	final int httpPort;
	private Process process;
	/**
	 * A StringBuffer, because the reader thread appends to it while the test thread reads it.
	 */
	private final StringBuffer output = new StringBuffer();

	ServerFixture() throws IOException {
		dir = Files.createTempDirectory("webmessenger");
		Path source = Paths.get("server");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path from : (Iterable<Path>) files::iterator) {
				Path to = dir.resolve(source.relativize(from).toString());
				if (Files.isDirectory(from)) {
					Files.createDirectories(to);
				} else {
					Files.copy(from, to);
				}
			}
		}
		// Each port is released on return and bound by the server later, so it is only likely, not
		// certain, to still be free.
		tcpPort = freePort();
		httpPort = freePort();
		edit("etc/fcserver.xml", "port=\"51127\"", "port=\"" + tcpPort + "\"");
		// The middle port is moved too, so copies running side by side do not share it.
		edit("etc/fcserver.xml", "port=\"51128\"", "port=\"" + freePort() + "\"");
		edit("etc/fcserver.xml", "port=\"51129\"", "port=\"" + httpPort + "\"");
	}

	/** Replaces text in a file of the server copy. */
	void edit(String file, String from, String to) throws IOException {
		Path path = dir.resolve(file);
		String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
		// Fails loudly if the server config no longer holds the expected text; replace() then
		// changes every occurrence.
		if (!text.contains(from)) {
			throw new IllegalArgumentException(from + " not in " + file);
		}
		Files.write(path, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	/** Writes a file of the server copy, with its folders. */
	void write(String file, String text) throws IOException {
		Path path = dir.resolve(file);
		Files.createDirectories(path.getParent());
		Files.write(path, text.getBytes(StandardCharsets.UTF_8));
	}

	String read(String file) throws IOException {
		return new String(Files.readAllBytes(dir.resolve(file)), StandardCharsets.UTF_8);
	}

	/** Starts the server as the README does and waits for its startup line. */
	ServerFixture start() throws Exception {
		// Under Maven Surefire, java.class.path may hold only the booter jar, so its own property
		// comes first.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				classPath, "com.alsara.jchat.ChatServer").directory(dir.toFile()).redirectErrorStream(true).start();
		// Drains the child's output so it never blocks on a full pipe; a daemon, so it cannot keep
		// the JVM alive.
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = in.readLine()) != null) {
					output.append(line).append('\n');
				}
			} catch (IOException e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		long end = System.currentTimeMillis() + 20000;
		// Gives up after 20 s, or at once if the process has already died.
		while (!output.toString().contains("has been Started!")) {
			if (!process.isAlive() || System.currentTimeMillis() > end) {
				throw new IllegalStateException("server did not start: " + output);
			}
			Thread.sleep(50);
		}
		return this;
	}

	/** Starts a server that is expected to end by itself, and returns its exit code. */
	int startAndWaitForExit() throws Exception {
		// start() also throws when the process exits before the startup line, which is the
		// expected case here.
		try {
			start();
		} catch (IllegalStateException e) {
			// it never starts
		}
		// If the server is still running after 20 s, exitValue() throws
		// IllegalThreadStateException.
		process.waitFor(20, TimeUnit.SECONDS);
		return process.exitValue();
	}

	String output() {
		return output.toString();
	}

	Client connect() throws IOException {
		return connect("127.0.0.1");
	}

	/** A client whose connection comes from the given loopback address. */
	Client connect(String localAddress) throws IOException {
		// Local port 0 takes any ephemeral port; the local address must be one the host can bind.
		return new Client(new Socket(InetAddress.getLoopbackAddress(), tcpPort, InetAddress.getByName(localAddress), 0));
	}

	/** A client that sends an Init for the user, inviting another. */
	Client login(String user, String password, String invite) throws IOException {
		return connect().send(init(user, password, invite, ""));
	}

	static String dcInit(String operator) {
		return "<DCInit u=\"" + operator + "\" g=\"default\" v=\"1.2\" k=\"" + SITE_KEY + "\"/>";
	}

	static String init(String user, String password, String invite, String more) {
		return "<Init u=\"" + user + "\" p=\"" + password + "\" i=\"" + invite + "\" g=\"default\" v=\"1.2\" k=\""
				+ SITE_KEY + "\" " + more + "/>";
	}

	void stop() throws Exception {
		if (process != null) {
			process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
		try (Stream<Path> files = Files.walk(dir)) {
			// Reverse order deletes children before their folders; failed deletes are ignored.
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** One TCP client: XML messages, each ending with a NUL byte. */
	static final class Client {
		final Socket socket;
		private final InputStream in;
		private final OutputStream out;
		private boolean closed;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			in = socket.getInputStream();
			out = socket.getOutputStream();
		}

		Client send(String xml) throws IOException {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
			out.write(0);
			out.flush();
			return this;
		}

		/** The next message, or null when none comes within the time or the server closed. */
		String next(int millis) throws IOException {
			socket.setSoTimeout(millis);
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			try {
				int b;
				// Stops at the NUL terminator (0) or at end of stream (-1); the NUL is not kept,
				// and an empty message gives "".
				while ((b = in.read()) > 0) {
					message.write(b);
				}
				if (b < 0) {
					closed = true;
					return null;
				}
			} catch (SocketTimeoutException e) {
				return null;
			}
			return new String(message.toByteArray(), StandardCharsets.UTF_8);
		}

		String next() throws IOException {
			return next(5000);
		}

		/** Whether the server closed this connection within the time. */
		boolean closedWithin(int millis) throws IOException {
			long end = System.currentTimeMillis() + millis;
			// Polls in 200 ms slices; any messages read meanwhile are discarded.
			while (!closed && System.currentTimeMillis() < end) {
				next(200);
			}
			return closed;
		}

		void close() throws IOException {
			socket.close();
		}
	}
}
