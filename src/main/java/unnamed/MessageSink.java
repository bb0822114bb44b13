/*
 * Output contract with three operations: send an XML document, send raw bytes, or flush.
 */
package unnamed;

import java.nio.ByteBuffer;

import org.jdom.Document;

public interface MessageSink {
    void send(Document doc);

    void sendBytes(ByteBuffer bytes);

    void flush();
}
