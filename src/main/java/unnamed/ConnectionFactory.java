/*
 * Builds the adapter for a session by its type: a SocketReader for TCP, an HttpConnectionHandler
 * for HTTP.
 */
package unnamed;

import java.io.IOException;

public final class ConnectionFactory {
    public static ConnectionAdapter create(Session session) {
        try {
            if (session.getType() == Session.tcpType) {
                return new SocketReader(session);
            } else if (session.getType() == Session.httpType) {
                return new HttpConnectionHandler(session);
            }
            // Any other type, or a RuntimeException while building an adapter, gives null, so
            // callers must check the result.
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
