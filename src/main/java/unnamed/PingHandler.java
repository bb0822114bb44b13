/*
 * Handles Ping messages by finding the user through the TCP channel or the HTTP sid attribute and
 * marking the user active with touch. Unknown users and HTTP requests from another address are
 * closed with code 1, and HTTP connections without an attachment key are closed with code 2.
 */
package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Ping handler
 */

public class PingHandler implements RequestHandler {
    private static Logger log = Logger.getLogger(PingHandler.class);

    /**
     * Singleton factory
     */
    private PingHandler() {
    }

    /**
     * Default instance of the handler
     */
    public static RequestHandler instance() {
        return PingHandlerHolder.instance;
    }


    /**
     * Handle request from client
     */
    public final void handle(Document doc, Session connection) {
        Element root = doc.getRootElement();
        Object key = null;
        if (connection.getType() == Session.tcpType) {
            key = connection.getChannel();
        } else if (connection.getType() == Session.httpType) {
            // A missing sid gives null, so the user is not found and the connection is closed.
            key = root.getAttributeValue("sid");
        }
        ChatUser user = ChatUser.findByConnection(key);
        if (user == null) {
            log.error("error message, can't find the user");
            connection.close(1);
            return;
        } else {
            if (connection.getType() == Session.httpType && !user.getSession().getRemoteAddress().equals(connection.getRemoteAddress())) {
                log.error("hacked message,not from the same ip with the user");
                connection.close(1);
                return;
            }
            if (connection.getType() == Session.httpType && connection.getAttachment() == null) {
                connection.close(2);
                return;
            }
        }
        if (user != null) {
            user.touch();
            log.debug("chatter ping the server :" + user.getUserName());
        }
    }

    /**
     * The argument is ignored; this constructor only lets the package holder reach the private
     * constructor.
     */
    PingHandler(PingHandler other) {
        this();
    }
}
