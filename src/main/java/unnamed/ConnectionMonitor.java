/*
 * Runs a periodic sweep that ends connections whose last activity is too old. Building a
 * ConnectionMonitor starts a daemon Timer. The timer runs PingMonitorTask 60 s after start and
 * then every 10 s, and each run calls checkTimeouts. That method checks three groups in turn: chat
 * users, connections still waiting for their init request (through their IdleChecker), and DC
 * sessions. Stale users and DC sessions are passed to DocumentPool.handleRequest.
 */
package unnamed;

import java.util.Timer;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerConfig;

public class ConnectionMonitor {
    private static final Logger LOG = Logger.getLogger(ConnectionMonitor.class);

    /**
     * A daemon timer thread does not keep the JVM alive on its own.
     */
    private Timer timer = new Timer(true);

    public ConnectionMonitor() {
        // 启动后60秒开始进行处理,间隔10秒
        timer.schedule(new PingMonitorTask(this), 60000L, 10000L);
        LOG.debug("Start to monitor user");
    }

    /**
     * Works on snapshot arrays, so sessions can be added or removed while the sweep runs. One
     * `now` value is shared by every check in the same run.
     */
    static void checkTimeouts(ConnectionMonitor monitor) {
        // time out
        long now = System.currentTimeMillis();
        ChatUser[] usersArray = ChatUser.getAllUsers();
        for (int i = 0, n = usersArray.length; i < n; i++) {
            ChatUser u = usersArray[i];
            // may user have not binded
            if (u != null) {
                long lastActivity = u.getLastActivity();
                boolean timeout = false;

                // 超时的检查
                if (now - lastActivity > ServerConfig.userTimeout * 1000) {
                    timeout = true;
                    LOG.warn("Ping time out, kill the connection:" + u.getUserName());
                }

                if (timeout) {
                    // close connection
                    DocumentPool.handleRequest(u.getSession());
                }
            }
        }

        // close the connections that never sent Init in time
        IdleChecker[] checkers = (IdleChecker[]) ConnectionRegistrar.pendingConnections.values().toArray(new IdleChecker[0]);
        // Each pending connection's IdleChecker decides for itself against the same `now`. The
        // values are copied out of pendingConnections first, because checks may remove entries
        // from it.
        for (int i = 0; i < checkers.length; i++) {
            checkers[i].checkTimeout(now);
        }

        // check dc session
        DcSession[] ds = DcSession.getAll();
        for (int i = 0; i < ds.length; i++) {
            if (ds[i] != null) {
                // Uses the time recorded by DcSession.touch(), or the creation time if touch was
                // never called, with the same seconds-based limit as chat users.
                long lastActivity = ds[i].getLastPing();
                boolean timeout = false;
                // 超时的检查
                if (now - lastActivity > ServerConfig.userTimeout * 1000) {
                    timeout = true;
                    LOG.warn("Ping time out, kill the dc connection:" + ds[i].getUserId());
                }
                if (timeout) {
                    DocumentPool.handleRequest(ds[i].getConnection());
                }
            }
        }
    }
}
