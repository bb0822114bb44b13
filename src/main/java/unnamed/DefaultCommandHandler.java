package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Talk message handler
 */
public class DefaultCommandHandler implements RequestHandler {

    private static Logger log = Logger.getLogger(DefaultCommandHandler.class);

    DefaultCommandHandler() {
    }

    /**
     * Default instance of the handler
     */
    public static RequestHandler instance() {
        return DefaultCommandHolder.defaultHandler;
    }

    /**
     * Handle request from client: the message reaches the buddy and the chat logs of both
     */
    public final void handle(Document doc, Session connection) {
        // A message without a known sender, or to a name that is not the sender's buddy, is
        // dropped, and nothing is logged.
        Element root = doc.getRootElement();
        ChatUser user = findSender(root, connection);
        if (user == null) {
            return;
        }
        ChatUser buddy = user.getBuddy(root.getAttributeValue("u", ""));
        if (buddy != null) {
            // logged before it is sent on, so that both logs keep the order of the chat
            String text = root.getText();
            user.chatLog.logMessage(buddy.getLookupKey(), user.getUserName(), buddy.getUserName(), text);
            buddy.chatLog.logMessage(user.getLookupKey(), user.getUserName(), buddy.getUserName(), text);
            relay(user, root);
        }
    }

    /**
     * Sends the message on to the user's buddy named by its "u" attribute, under
     * the user's name; returns that buddy, or null when the user has none of that name
     */
    static ChatUser relay(ChatUser user, Element root) {
        // A new element carries only the text under the sender's own name, so no other attributes
        // from the client are passed on.
        ChatUser buddy = user.getBuddy(root.getAttributeValue("u", ""));
        if (buddy != null) {
            Element el = new Element(root.getName());
            el.setAttribute("u", user.getUserName());
            el.setText(root.getText());
            buddy.sendDocument(new Document(el));
        }
        return buddy;
    }

    /**
     * Finds the logged-in user that sent a message on this connection; closes
     * the connection and returns null when there is none
     */
    static ChatUser findSender(Element root, Session connection) {
        // TCP senders are found by their channel, and HTTP senders by the "sid" attribute in the
        // message.
        Object key = null;
        if (connection.getType() == Session.tcpType) {
            key = connection.getChannel();
        } else if (connection.getType() == Session.httpType) {
            key = root.getAttributeValue("sid");
        }
        ChatUser user = ChatUser.findByConnection(key);
        if (user == null) {
            log.error("error message, can't find the user");
            connection.close(1);
            return null;
        }
        // An HTTP message must come from the same address as the user's own session.
        if (connection.getType() == Session.httpType && !user.getSession().getRemoteAddress().equals(connection.getRemoteAddress())) {
            log.error("hacked message,not from the same ip with the user");
            connection.close(1);
            return null;
        }
        // Close code 2 is for an HTTP request without an attachment; close sends that reply only
        // in this case.
        if (connection.getType() == Session.httpType && connection.getAttachment() == null) {
            connection.close(2);
            return null;
        }
        return user;
    }
}
