/*
 * Relays a StopTyping notice from a logged-in user to the buddy named in the "u" attribute. The
 * user is found through the TCP channel or the HTTP sid, with the same closing rules as the other
 * handlers: code 1 for an unknown user or a changed HTTP address, and code 2 for a missing HTTP
 * attachment.
 */
package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public class StopTypingHandler implements RequestHandler {

    private static Logger log = Logger.getLogger(StopTypingHandler.class);

    /**
     * Singleton factory
     */
    private StopTypingHandler() {
    }

    /**
     * Default instance of the handler
     */
    public static RequestHandler instance() {
        return StopTypingHolder.instance;
    }


    /**
     * Handle request from client
     */
    public final void handle(Document doc, Session connection) {
        Element root = doc.getRootElement();
        Object connectionKey = null;
        if (connection.getType() == Session.tcpType) {
            connectionKey = connection.getChannel();
        } else if (connection.getType() == Session.httpType) {
            // A missing sid gives null, so the user lookup fails and the connection is closed with
            // code 1.
            connectionKey = root.getAttributeValue("sid");
        }
        ChatUser user = ChatUser.findByConnection(connectionKey);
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
        // A missing "u" attribute leaves "" as the buddy name, so the lookup finds no buddy unless
        // a buddy is stored under "".
        String invitUserName = "";
        if (root.getAttribute("u") != null) {
            invitUserName = root.getAttribute("u").getValue();
        }
        ChatUser buddy = user.getBuddy(invitUserName);// get buddy
        // If the named user is not a current buddy, nothing is sent and no error is reported.
        if (buddy != null) {
            Element stopTypingEl = new Element("StopTyping");
            // The notice carries the sender's own name so the buddy knows which chat stopped
            // typing.
            stopTypingEl.setAttribute("u", user.getUserName());
            Document stopTyping = new Document(stopTypingEl);
            buddy.sendDocument(stopTyping);
            log.debug(user.getUserName() + " stop typing with " + buddy.getUserName());
        }
    }

    /**
     * The argument is ignored; this constructor only lets a package holder reach the private
     * constructor.
     */
    StopTypingHandler(StopTypingHandler other) {
        this();
    }
}
