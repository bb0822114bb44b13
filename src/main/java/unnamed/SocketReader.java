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

    private ByteBuffer pendingBuffer;

    private Session connection;

    public SocketReader(Session connection) {
        this.connection = connection;
    }

    public final void readAvailable() {
        try {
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
            // no data
            if (count <= 0) {
                return;
            }

            buff.flip();

            ByteBuffer newbuf0 = null;

            if (pendingBuffer != null) { // 上次数据没有读取完毕

                newbuf0 = ByteBuffer.allocate(pendingBuffer.array().length + count);
                newbuf0.put(pendingBuffer.array());

                byte[] bs = new byte[count];
                buff.get(bs);
                newbuf0.put(bs);

                newbuf0.rewind();
                this.pendingBuffer = null;
            } else {

                newbuf0 = ByteBuffer.allocate(count);
                byte[] bs1 = new byte[count];
                buff.get(bs1);
                newbuf0.put(bs1);
                newbuf0.rewind();
            }

            ByteBuffer newbuf1 = newbuf0;

            try {
                byte c = 0;
                int pos = 0;
                int startPos = 0;
                byte[] buffer0 = newbuf1.array();
                boolean containZero = false;

                while (newbuf1.hasRemaining()) {
                    pos++;
                    c = newbuf1.get();
                    if (c == 0) {

                        // 要复制的内容
                        if (pos > 1) {
                            ByteBuffer docBuf = ByteBuffer.allocate((pos - 1) - startPos);
                            docBuf.put(buffer0, startPos, (pos - 1) - startPos);
                            startPos = pos;
                            Session.dispatcher.dispatch(new MessageTask(docBuf, this.connection));
                            docBuf = null;
                        }

                        // 结尾处有多的null
                        if (newbuf1.hasRemaining()) {

                            int newCount = newbuf1.remaining();

                            newbuf0 = ByteBuffer.allocate(newCount);
                            newbuf0.put(buffer0, startPos, newCount);
                            LOG.debug("buf hasremainning -- " + newCount);
                        } else {
                            newbuf0 = null;
                        }
                        containZero = true;
                    }
                }

                if (!containZero) {
                    newbuf0 = newbuf1;
                }

            } catch (Exception e) {
                newbuf0 = null;
            }

            pendingBuffer = newbuf0;
            buff.clear();
        } catch (Exception e) {
            LOG.info("Error reading from socket, user quit" + e);
            DocumentPool.handleRequest(this.connection);
        }

    }
}
