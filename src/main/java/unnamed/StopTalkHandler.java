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
        ChatUser buddy = DefaultCommandHandler.relay(user, root);
        if (buddy != null) {
            user.removeBuddy(buddy);
            buddy.removeBuddy(user);
            user.removeBlockedName(buddy.getUserName());
            buddy.removeBlockedName(user.getUserName());
            user.getServer().removeBuddyRelation(user.getUserName(), buddy.getUserName());
            user.getServer().removeBuddyRelation(buddy.getUserName(), user.getUserName());
            user.notifier.removeLogger(buddy.getLookupKey());
            buddy.notifier.removeLogger(user.getLookupKey());
        }
    }
}
