package unnamed;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import com.alsara.core.util.XmlFiles;

/**
 * Task to process a received XML message from a socket connection and pass it
 * to the handler for its root element.
 */
public class MessageTask implements Runnable {

    private static Logger log = Logger.getLogger(MessageTask.class);

    /**
     * The data fragment.
     */
    private ByteBuffer data;

    /**
     * The connection this fragment was received for.
     */
    private Session connection = null;

    /**
     * Creates a new message task.
     *
     * @param data The data fragment.
     * @param connection the connection this message was received for.
     */
    public MessageTask(ByteBuffer data, Session connection) {
        this.data = data;
        this.connection = connection;
    }

    /**
     * Task's run method processes the message.
     */
    public void run() {
        SAXBuilder builder = null;
        try {
            // A non-validating parser is used; messages are not checked against a DTD.
            builder = new SAXBuilder("org.apache.crimson.parser.XMLReaderImpl", false);
            // never resolve external entities of client messages
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // The whole backing array is parsed, ignoring position and limit. The buffer must be
            // array-backed and hold exactly one XML document.
            ByteArrayInputStream mark = new ByteArrayInputStream(data.array());
            Document doc = builder.build(mark);
            mark.close();
            String rootName = doc.getRootElement().getName();
            // This serializes the full document for every message, even when debug logging is off.
            log.debug("get socket message from " + (connection.getType() == Session.tcpType ? "Tcp" : "Http") + " -- " + rootName + " -- " + XmlFiles.toXmlString(doc));
            // Dispatch is by exact, case-sensitive root element name. Unknown names are logged and
            // dropped with no reply.
            if (rootName.equals("Init")) {
                InitHandler.instance().handle(doc, connection);
            } else if (rootName.equals("TalkMsg")) {
                DefaultCommandHandler.instance().handle(doc, connection);
            } else if (rootName.equals("Register")) {
                RegisterHandler.getInstance().handle(doc, connection);
            } else if (rootName.equals("Ping")) {
                PingHandler.instance().handle(doc, connection);
            } else if (rootName.equals("Typing")) {
                TypingHandler.instance().handle(doc, connection);
            } else if (rootName.equals("policy-file-request")) {
                DocumentSender.getInstance().handle(doc, connection);
            } else if (rootName.equals("StopTyping")) {
                StopTypingHandler.instance().handle(doc, connection);
            } else if (rootName.equals("StopTalk")) {
                StopTalkHandler.getInstance().handle(doc, connection);
            } else if (rootName.equals("DCInit")) {
                DcLoginHandler.getInstance().handle(doc, connection);
            } else if (rootName.equals("P")) {
                DcPingHandler.getInstance().handle(doc, connection);
            } else {
                log.warn("Error message id -- " + rootName);
            }

        } catch (Exception e) {
            // Parse and handler errors stop here, so the worker thread keeps running. The raw
            // bytes are logged using the platform charset.
            log.error("Error message processing: " +
                    new String(data.array()), e);
        }
    }
}
