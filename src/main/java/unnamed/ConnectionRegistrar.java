/*
 * Admits or rejects one freshly accepted connection, once per run(). Three limits are checked in
 * order: a per-IP count taken over current chat users, the global ServerConfig.maxConnection, and
 * a fixed ceiling of 300 users. A rejected connection is sent DocumentPool.document4 and closed.
 * An admitted one is recorded in pendingConnections with an IdleChecker and then registered for
 * OP_READ. pendingConnections is static and shared: ConnectionMonitor times out its entries and
 * DcLoginHandler removes them on init.
 */
package unnamed;

import com.eaio.uuid.UUID;
import com.eaio.uuid.UUIDGen;
import com.alsara.jchat.ServerConfig;

import java.net.InetAddress;
import java.nio.channels.SelectionKey;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class ConnectionRegistrar implements Runnable {
    private static Logger LOG = Logger.getLogger(ConnectionRegistrar.class);;

    private Session clientConnection;

    private static int connectionCount = 0;

    /**
     * Maps each waiting Session to its IdleChecker. Hashtable's methods are synchronized, and the
     * map is also read from the monitor's timer thread.
     */
    public static Hashtable pendingConnections = new Hashtable();

    public ConnectionRegistrar(Session clientConnection) {
        this.clientConnection = clientConnection;
        LOG.info("Start new connection -- " + this.clientConnection.getChannel() + " -- " + 0);
    }

    /**
     * Builds a time-based UUID from the current time plus the clock sequence and node.
     * DcLoginHandler uses it as the key for connections that are not TCP.
     */
    public static String newUuid() {
        UUID uuid = new UUID(UUIDGen.newTime(), UUIDGen.getClockSeqAndNode());
        return uuid.toString();
    }

    public void run() {
        boolean reject = false;
        InetAddress remote = this.clientConnection.getRemoteAddress();
        // 判断每个ip最大的连接数
        try {
            // A limit of zero or less turns the per-IP check off.
            if (ServerConfig.maxConnectionsPerIp > 0) {
                InetAddress remoteIp = remote;

                int ipCount = 0;
                ChatUser[] allUsers = ChatUser.getAllUsers();
                for (int i = 0, n = allUsers.length; i < n; i++) {
                    ChatUser u = allUsers[i];
                    InetAddress ip = u.getSession().getRemoteAddress();
                    // 想同的ip创建session
                    if (ip.equals(remoteIp)) {
                        ipCount++;
                        // The new connection is rejected once existing users from the same address
                        // reach the limit. With limit 3, two existing users give ipCount 2 and the
                        // connection is admitted; three existing users give ipCount 3 and it is
                        // rejected.
                        if (ipCount >= ServerConfig.maxConnectionsPerIp) {
                            reject = true;
                            break;
                        }
                    }
                }
            }

            if (reject) {
                // 发送消息，给要拒绝的用户，以提示连接失败的原因
                try {
                    // A failed send is ignored, since the connection is closed next anyway.
                    clientConnection.getHandler().send(DocumentPool.document4);
                } catch (Exception e) {
                }
                // 将当前线程sleep
                try {
                    // Blocks this thread for one second between sending the reason and closing. An
                    // interrupt just ends the wait early.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                // 关闭session
                this.clientConnection.close(0);
                LOG.warn("Reject the connection -- reach the max connections from one ip -- "
                        + ServerConfig.maxConnectionsPerIp + " -- " + remote);
                return;
            }
        } catch (Exception e1) {
        }

        // Any exception raised during the per-IP check is swallowed above, and the connection then
        // goes on to these checks.
        int userCount = ChatUser.getUserCount();
        // 拒绝超过总连接数的连接信息
        if (userCount >= ServerConfig.maxConnection) {
            try {
                clientConnection.getHandler().send(DocumentPool.document4);
            } catch (Exception e) {
            }
            // 将当前线程sleep
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            // 关闭session
            this.clientConnection.close(0);
            LOG.warn("Reject the connection -- reach the max connections -- "
                    + ServerConfig.maxConnection + " -- " + remote.getHostAddress());
            return;
        }

        // This fixed ceiling applies whatever maxConnection says. With maxConnection 500 and 301
        // users, the connection is refused here, with no one-second pause.
        if (userCount > 300) {
            // 发送消息，给要拒绝的用户，以提示连接失败的原因
            try {
                clientConnection.getHandler().send(DocumentPool.document4);
            } catch (Exception e) {
            }
            this.clientConnection.close(0);
            return;
        }

        // The connection is recorded as pending before OP_READ is enabled, so the first request
        // read from it finds the entry. If registration fails, the entry is removed so no
        // IdleChecker is left for a closed connection.
        ConnectionRegistrar.pendingConnections.put(this.clientConnection, new IdleChecker(
                this.clientConnection));
        try {
            // 将channle注册到selector
            this.clientConnection.register(SelectionKey.OP_READ);
        } catch (Exception e) {
            ConnectionRegistrar.pendingConnections.remove(this.clientConnection);
            // 关闭连接
            clientConnection.close(0);
        }
    }
}
