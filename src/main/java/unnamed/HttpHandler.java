/*
 * Turns each message or file body into one complete HTTP/1.1 response and writes it through a
 * ChannelWriter bound to the session. Whether the connection stays open depends on the caller's
 * choice, the keepAlive flag and the request headers given by setHeaders; when it doesn't, the
 * connection is closed right after the write. Protocol messages go out with the HTML content type
 * and no-cache, and every error response closes the connection.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;

import com.alsara.core.util.XmlFiles;

/**
 * Writes what is sent to an HTTP connection, one HTTP response each
 * 
 */
public class HttpHandler implements MessageSink {
	private static Logger logger = Logger.getLogger(HttpHandler.class);
	private Session connection;
	private ChannelWriter writer;
	private boolean keepAlive = true;
	/**
	 * Looked up with the lower-case key "connection". Until setHeaders is called the map is empty,
	 * so every response closes the connection.
	 */
	private Map headers = new HashMap();

	public HttpHandler(Session connection) {
		this.connection = connection;
		writer = new ChannelWriter(connection);
	}

	public final void send(Document data) {
		sendBytes(XmlFiles.toByteBuffer(data, true));
	}

	public final void sendBytes(ByteBuffer bytesToWrite) {
		// Copies only the bytes between the buffer's position and its limit, and leaves the
		// position at the limit.
		byte[] body = new byte[bytesToWrite.remaining()];
		bytesToWrite.get(body);
		sendResponse(ServerConfig.getHtmlContentType(), body, true, true);
	}

	public final void flush() {
		writer.flush();
	}

	public final void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public final void setHeaders(Map headers) {
		this.headers = headers;
	}

	/**
	 * Writes one response; the connection stays open when both the request and the caller want it
	 */
	public final synchronized void sendResponse(String contentType, byte[] body, boolean keepOpen, boolean noCache) {
		// Only an explicit keep-alive header keeps the connection open; a request with no
		// Connection header is answered with close.
		boolean keep = keepOpen && keepAlive && "keep-alive".equalsIgnoreCase((String) headers.get("connection"));
		writeResponse("200 OK", contentType, body, keep, noCache);
	}

	/**
	 * Writes an error response and closes the connection
	 */
	public final synchronized void sendError(int code, String text) {
		logger.debug("http error " + code + " " + text);
		String status = new StringBuffer(String.valueOf(code)).append(" ").append(text).toString();
		writeResponse(status, "text/plain", status.getBytes(), false, true);
	}

	private void writeResponse(String status, String contentType, byte[] body, boolean keep, boolean noCache) {
		String lineSeparator = ServerConfig.getLineSeparator();
		StringBuffer head = new StringBuffer("HTTP/1.1 ").append(status).append(lineSeparator);
		head.append("Server: ").append(ServerConfig.getServerName()).append("/").append(ServerConfig.getServerVersion()).append(lineSeparator);
		head.append("Content-Type: ").append(contentType).append(lineSeparator);
		head.append("Content-Length: ").append(body.length).append(lineSeparator);
		if (noCache) {
			head.append("Cache-Control: no-cache").append(lineSeparator);
		}
		head.append("Connection: ").append(keep ? "keep-alive" : "close").append(lineSeparator);
		head.append(lineSeparator);
		byte[] headBytes = head.toString().getBytes();
		// Head and body go into one buffer so that a single sendBytes call writes the whole
		// response. rewind then sets the position back to 0 so the bytes can be read out.
		ByteBuffer out = ByteBuffer.allocate(headBytes.length + body.length);
		out.put(headBytes);
		out.put(body);
		out.rewind();
		writer.sendBytes(out);
		if (!keep) {
			connection.close(0);
		}
	}
}
