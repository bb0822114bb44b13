/*
 * Reads bytes from one session's channel and splits them into messages at zero bytes. Each message
 * is dispatched as a MessageTask on Session.dispatcher. Bytes after the last zero are kept in
 * pendingBuffer and placed in front of the next read. A read of 0 bytes does nothing; a read of -1
 * or an I/O exception passes the session to DocumentPool.handleRequest. pendingBuffer is
 * per-instance state touched without locking.
 */
package unnamed;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * 
 * Class description for 读取客户传入的数据
 * 
 */
public class SocketReader implements ConnectionAdapter {
    private static Logger LOG = Logger.getLogger(SocketReader.class);

    /**
     * Holds the bytes of an incomplete message, sized exactly to them. It is null when the
     * previous read ended right at a zero byte.
     */
    private ByteBuffer pendingBuffer;

    private Session connection;

    public SocketReader(Session connection) {
        this.connection = connection;
    }

    public final void readAvailable() {
        try {
            // Reads at most 8096 bytes per call.
            ByteBuffer buff = ByteBuffer.allocate(8096);
            int count = this.connection.getChannel().read(buff);

            // socket还打开，但是没有数据
            if (count == 0) {
                return;
            }

            if (count < 0) {
                DocumentPool.handleRequest(this.connection);
                return;
            }
            buff.flip();

            ByteBuffer unread = null;

            if (pendingBuffer != null) { // 上次数据没有读取完毕

                // The whole backing array is copied, which is correct only because every buffer
                // stored in pendingBuffer was allocated to its exact content length.
                unread = ByteBuffer.allocate(pendingBuffer.array().length + count);
                unread.put(pendingBuffer.array());

                byte[] bs = new byte[count];
                buff.get(bs);
                unread.put(bs);

                unread.rewind();
                this.pendingBuffer = null;
            } else {

                unread = ByteBuffer.allocate(count);
                byte[] bs = new byte[count];
                buff.get(bs);
                unread.put(bs);
                unread.rewind();
            }

            ByteBuffer received = unread;

            try {
                byte c = 0;
                int pos = 0;
                int startPos = 0;
                byte[] bytes = received.array();
                boolean containZero = false;

                // pos is the 1-based index of the byte just read, and a message is bytes[startPos,
                // pos-1). For "ab\0c": the zero is at pos 3, the message is "ab", startPos becomes
                // 3, and "c" is kept. A next read of "d\0" then yields "cd".
                while (received.hasRemaining()) {
                    pos++;
                    c = received.get();
                    if (c == 0) {

                        // 要复制的内容
                        if (pos > 1) {
                            ByteBuffer docBuf = ByteBuffer.allocate((pos - 1) - startPos);
                            docBuf.put(bytes, startPos, (pos - 1) - startPos);
                            startPos = pos;
                            Session.dispatcher.dispatch(new MessageTask(docBuf, this.connection));
                            docBuf = null;
                        }

                        // 结尾处有多的null
                        if (received.hasRemaining()) {

                            // The leftover is rebuilt at every zero, so only the bytes after the
                            // last zero survive. Here startPos equals the buffer's position, so
                            // the copy range matches remaining().
                            int newCount = received.remaining();

                            unread = ByteBuffer.allocate(newCount);
                            unread.put(bytes, startPos, newCount);
                            LOG.debug("buf hasremainning -- " + newCount);
                        } else {
                            unread = null;
                        }
                        containZero = true;
                    }
                }

                // If there was no zero at all, the whole combined buffer waits for more data.
                if (!containZero) {
                    unread = received;
                }

            } catch (Exception e) {
                // A failure while splitting drops the buffered bytes but keeps the connection
                // open.
                unread = null;
            }

            pendingBuffer = unread;
            buff.clear();
        } catch (Exception e) {
            LOG.info("Error reading from socket, user quit" + e);
            DocumentPool.handleRequest(this.connection);
        }

    }
}
