/*
 * Writes byte buffers to a session's socket channel without blocking, and keeps the bytes the
 * channel cannot take yet in a first-in, first-out queue. sendBytes either writes directly or
 * queues the buffer and sets OP_WRITE. flush drains the queue in order and clears OP_WRITE once
 * the queue is empty. Write errors and closed sessions pass the connection to
 * DocumentPool.handleRequest.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jdom.Document;

import com.alsara.core.util.XmlFiles;

/**
 * A Utility to writing data to Channel
 */
public class ChannelWriter implements MessageSink {
	private static Logger logger = Logger.getLogger(ChannelWriter.class);
	private Session connection;
	/**
	 * Buffers waiting for a writable channel, oldest first; each keeps its position, so writing
	 * resumes at its first unsent byte.
	 */
	private ArrayList pendingWrites = null;

	public ChannelWriter(Session connection) {
		this.connection = connection;
		pendingWrites = new ArrayList();
	}

	
	/**
	 * Send data to client
	 */
	public final void send(Document data) {
		sendBytes(XmlFiles.toByteBuffer(data,true));
	}
	
	public final synchronized void sendBytes(ByteBuffer bytesToWrite) {
		// Ensure the channel have connected
		if (connection.isConnected()) {
			try {
				int spinCount = 0;
				SocketChannel channel = connection.getChannel();
				synchronized (pendingWrites) {
					if (!pendingWrites.isEmpty()) {
						// Writing now would put these bytes on the wire ahead of the queued ones,
						// so the whole buffer is queued instead.
						throw new ChatException();// goes behind the bytes still waiting
					}
				}
				while (bytesToWrite.hasRemaining()) {
					int n = channel.write(bytesToWrite);
					if (n < 0) {
						throw new EOFException();
					} else if (n == 0) {
						// Try a write 10 times else leave the rest to flush()
						if (++spinCount > 10) {
							// The counter rises on each zero-byte write and falls on each write
							// that sends bytes, so eleven zero-byte writes in a row end the
							// attempt and the unsent rest is queued.
							throw new ChatException();// Not this attempt
						}
					} else {
						if (spinCount > 0) {
							spinCount--;
						}
					}
				}
			} catch (IOException e) {
				DocumentPool.handleRequest(connection);
			} catch (ChatException e) {
				synchronized (pendingWrites) {
					pendingWrites.add(bytesToWrite);// written when the channel can take more
				}
				// Asks the selector to report writability, so that flush can drain the queue
				// later.
				connection.setInterestOps(connection.getSelectionKey().interestOps() | SelectionKey.OP_WRITE);
			}
		} else {
			DocumentPool.handleRequest(connection);
		}
	}

	
	public final void flush() {
		// Ensure the channel have connected
		if (connection.isConnected()) {
			try {
				SocketChannel channel = connection.getChannel();
				synchronized (pendingWrites) {
					for (Iterator it = pendingWrites.iterator(); it.hasNext();) {
						ByteBuffer writing = (ByteBuffer) it.next();
						for (int i = 0; writing.hasRemaining();) {
							int n = channel.write(writing);
							if (n == 0) {
								if (++i > 10) {
									throw new ChatException();
								}
							} else if (n < 0) {
								throw new EOFException();
							} else {
								if (i > 0) {
									i--;
								}
							}
						}
						it.remove();
					}
				}
				// Reached only when every queued buffer was fully written, so write interest is
				// dropped.
				connection.setInterestOps(connection.getSelectionKey().interestOps() & ~SelectionKey.OP_WRITE);
			} catch (IOException e) {
				logger.error("flush error IOException:" + e);
				DocumentPool.handleRequest(connection);
			} catch (ChatException e) {
				// The unfinished buffer and all buffers after it stay queued, with OP_WRITE still
				// set.
				connection.wakeupSelector();
			}
		} else {
			DocumentPool.handleRequest(connection);
		}
	}
}
