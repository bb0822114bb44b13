package unnamed;

import java.io.IOException;

public final class ConnectionFactory {
    public static ConnectionAdapter create(Session session) {
        try {
            if (session.getType() == 0) {
                return new SocketReader(session);
            } else if (session.getType() == Session.TYPE_HTTP) {
                return new HttpConnectionHandler(session);
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }
}
