/*
 * Wraps one non-blocking socket channel together with a reader built by ConnectionFactory and a
 * handler chosen by connection type. Construction configures the socket and hands a
 * ConnectionRegistrar to the static dispatcher, so registration with the selector happens
 * asynchronously and selectionKey stays null until then. Selector readiness calls onReady, which
 * reads first and then flushes pending output. close sends a numeric reply to HTTP peers with no
 * attachment, then cancels the key and closes the channel.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

import com.alsara.core.util.ThreadPool;

public class Session {

	private int type;

	private SocketChannel channel;

	private MessageSink handler;

	private ConnectionAdapter reader;

	private SelectionKey selectionKey;

	private Selector selector;

	private Object attachment;

	private String domain;

	private static Logger logger = Logger.getLogger(Session.class);

	public static int tcpType = 0;

	public static int httpType = 1;

	/**
	 * Each reply body is the single digit text encoded with the platform default charset.
	 */
	private static byte[] replyTwo = String.valueOf(2).getBytes();

	private static byte[] replyOne = String.valueOf(1).getBytes();

	public static ThreadPool dispatcher;

	/**
	 * Shared monitor guarding channel registration against the selector thread.
	 */
	private Object lock;

	public static ThreadPool httpDispatcher;

	private String scriptCache = "";

	private byte[] scriptBytes = scriptCache.getBytes();

	public Session(int connType, Selector selector,
			SocketChannel socketChannel, Object lock) throws IOException {
		domain = "";
		this.type = connType;
		this.selector = selector;
		channel = socketChannel;
		// A channel must be non-blocking before it can be registered with a selector.
		channel.configureBlocking(false);
		reader = ConnectionFactory.create(this);
		// tcpType gets the channel writer, httpType the HTTP handler, anything else none
		handler = (type == tcpType) ? new ChannelWriter(
				this)
				: (type == httpType) ? new HttpHandler(this)
						: null;
		channel.socket().setTcpNoDelay(true);
		channel.socket().setKeepAlive(true);
		this.lock = lock;
		// The static dispatcher must be assigned before any Session is constructed, or this line
		// throws a NullPointerException.
		dispatcher.dispatch(new ConnectionRegistrar(this));
	}

	public final void onReady() {
		if (selectionKey.isValid()) {
			if (selectionKey.isReadable()) {
				reader.readAvailable();
			}
		}
		// Validity is checked again because the read step may have cancelled the key, and
		// isWritable on a cancelled key would throw.
		if (selectionKey.isValid()) {
			if (selectionKey.isWritable()) {
				handler.flush();
			}
		}
	}

	public final MessageSink getHandler() {
		return handler;
	}

	public final ConnectionAdapter getReader() {
		return reader;
	}

	public final int getType() {
		return type;
	}

	public final SocketChannel getChannel() {
		return channel;
	}

	public final void sendReply(int reply) {
		// Any value other than 1 or 2 sends nothing, and the cast assumes an HTTP session.
		if (reply == 2) {
			((HttpHandler) handler).sendResponse("text/html;charset=UTF-8",
					replyTwo, false, true);
		} else if (reply == 1) {
			((HttpHandler) handler).sendResponse("text/html;charset=UTF-8",
					replyOne, false, true);
		}
	}

	public final void close(int reply) {
		String typeName = (type == tcpType) ? "Tcp" : "Http";
		try {
			logger.debug(typeName + " connection close:" + channel);
			// The reply is only sent when no attachment has been set.
			if (type == httpType && attachment == null) {
				sendReply(reply);
			}
			if (selectionKey != null) {
				selectionKey.cancel();
			}
			if (channel != null) {
				channel.close();
			}
		} catch (Exception e) {
			logger.error(typeName + " connection close error:" + e);
			// The cleanup is repeated so a failure in the reply or logging still releases the key
			// and channel.
			try {
				if (selectionKey != null) {
					selectionKey.cancel();
				}
				if (channel != null) {
					channel.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	public final boolean isConnected() {
		return channel != null && channel.isConnected();
	}

	public final InetAddress getRemoteAddress() {
		return isConnected() ? channel.socket().getInetAddress() : null;
	}

	public final int getLocalPort() {
		return isConnected() ? channel.socket().getLocalPort() : 0;
	}

	public final SelectionKey getSelectionKey() {
		return selectionKey;
	}

	public final void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	public final Object getAttachment() {
		return attachment;
	}

	public final byte[] getScriptBytes() {
		// The tag is built once; an empty domain falls back to localhost.
		if (scriptCache.equals("")) {
			if (domain.equals(""))
				scriptCache = "<script type=\"text/javascript\">document.domain=\"localhost\";</script>";
			else {
				scriptCache = "<script type=\"text/javascript\">document.domain=\""
						+ domain + "\";</script>";
			}
			scriptBytes = scriptCache.getBytes();
		}
		return scriptBytes;
	}

	public final void register(int ops) {
		try {
			synchronized (lock) {
				// Waking the selector first lets a pending select return so register does not
				// block behind it.
				wakeupSelector();
				selectionKey = channel.register(selector,
						SelectionKey.OP_READ, this);
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final void setInterestOps(int ops) {
		// The wakeup makes a blocked select pick up the new interest set.
		selectionKey.interestOps(ops);
		wakeupSelector();
	}

	public final void wakeupSelector() {
		selector.wakeup();
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		// T is erased, so the cast is never checked and the original throwable propagates as is.
		throw (T) thrown;
	}

}
