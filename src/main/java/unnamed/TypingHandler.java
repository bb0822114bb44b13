package unnamed;

import org.jdom.Document;
import org.jdom.Element;

public class TypingHandler implements RequestHandler {

    private TypingHandler() {
    }

    /**
     * Default instance of the handler
     */
    public static RequestHandler instance() {
        return TypingHolder.instance;
    }

    private static class TypingHolder {
        static final RequestHandler instance = new TypingHandler();
    }

    /**
     * Handle request from client: tells the buddy that the user types
     */
    public final void handle(Document doc, Session connection) {
        Element root = doc.getRootElement();
        ChatUser user = DefaultCommandHandler.findSender(root, connection);
        if (user != null) {
            DefaultCommandHandler.relay(user, root);
        }
    }
}
