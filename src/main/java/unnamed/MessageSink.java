package unnamed;

import java.nio.ByteBuffer;

import org.jdom.Document;

public interface MessageSink {
    void send(Document paramDocument);

    void sendBytes(ByteBuffer paramByteBuffer);

    void close();
}
