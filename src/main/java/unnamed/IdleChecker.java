package unnamed;

import com.alsara.jchat.ServerConfig;

public final class IdleChecker {

    private Session connection;
    private long lastActive;

    /**
     * Creates a new IdleChecker.
     *
     * @param connection the connection this IdleChecker manages.
     */
    public IdleChecker(Session connection) {
        this.connection = connection;
        lastActive = System.currentTimeMillis();
    }

    /**
     * Drops the connection from the pending list once it is disconnected, and
     * closes it when it has waited longer than the configured timeout.
     *
     * @param currentTimeMillis the current time in milliseconds.
     */
    public final void checkTimeout(long currentTimeMillis) {
        // A connection that has already gone away is only dropped from the pending list, not
        // closed again.
        if (!connection.isConnected()) {
            ConnectionRegistrar.pendingConnections.remove(connection);
            return;
        }
        // lastActive is set when the checker is created, so idle time is counted from that moment.
        long idleTime = currentTimeMillis - lastActive;
        // userConnectionTimeout is in seconds. A value of 30 closes the connection once 30000 ms
        // have passed.
        if (idleTime >= ServerConfig.userConnectionTimeout * 1000) {
            ConnectionRegistrar.pendingConnections.remove(connection);
            connection.close(0);
        }
    }
}
