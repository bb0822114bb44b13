/*
 * Handles a request to stop talking. After finding the sender, it forwards the notice to the buddy
 * named in the message. If that buddy exists, it undoes the pairing on both sides: the buddy
 * links, the invitations, the server's stored relation in each direction and each side's chat
 * logger.
 */
package unnamed;

import org.jdom.Document;
import org.jdom.Element;

public class StopTalkHandler implements RequestHandler {

    private StopTalkHandler() {
    }

    StopTalkHandler(StopTalkHandler other) {
        this();
    }

    /**
     * Default instance of the handler
     */
    public static RequestHandler getInstance() {
        return StopTalkHolder.instance;
    }

    /**
     * Handle request from client: ends the chat with the buddy for both
     */
    public final void handle(Document doc, Session connection) {
        Element root = doc.getRootElement();
        ChatUser user = DefaultCommandHandler.findSender(root, connection);
        if (user == null) {
            return;
        }
        // relay looks the buddy up through the buddy link, so it has to run before removeBuddy; in
        // the other order the buddy would get no notice.
        ChatUser buddy = DefaultCommandHandler.relay(user, root);
        if (buddy != null) {
            user.removeBuddy(buddy);
            buddy.removeBuddy(user);
            user.removeInvitedName(buddy.getUserName());
            buddy.removeInvitedName(user.getUserName());
            user.getServer().removeBuddyRelation(user.getUserName(), buddy.getUserName());
            user.getServer().removeBuddyRelation(buddy.getUserName(), user.getUserName());
            user.chatLog.removeLogger(buddy.getLookupKey());
            buddy.chatLog.removeLogger(user.getLookupKey());
        }
    }
}
