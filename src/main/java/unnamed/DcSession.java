/*
 * Represents one DC connection of a logged-in user. A static registry maps each connection key to
 * its DcSession, and ConnectionMonitor reads a snapshot of it through getAll. lastPing starts at
 * construction and is renewed by touch(); the monitor compares it with the timeout. release()
 * detaches the session from its SessionGroup and, if no session is left for that user, removes the
 * user from the ChatGroup. It does not touch the registry; unregister does that.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.Hashtable;

import org.jdom.Document;

/**
 * user copy from User class
 */
public final class DcSession {

    /**
     * Shared by all instances, keyed by the connection key chosen at login.
     */
    private static Hashtable registry = new Hashtable();

    private Session connection = null;

    private Object key = null;

    private String userId = "";

    private SessionGroup sessions = null;

    /**
     * Set at construction, so a new session counts as active until the first timeout window
     * passes.
     */
    private long lastPing = System.currentTimeMillis();

    private ChatGroup userGroup = null;

    /**
     * Constructor
     */
    public DcSession() {
    }

    /**
     * 获取 lastPing.
     * 
     * @return 返回 lastPing.
     */
    public final long getLastPing() {
        return lastPing;
    }

    /**
     * 更新 lastPing.
     */
    public final void touch() {
        this.lastPing = System.currentTimeMillis();
    }

    /**
     * 获取 connection.
     * 
     * @return 返回 connection.
     */
    public final Session getConnection() {
        return connection;
    }

    /**
     * @param connection
     *            要设置的 connection.
     */
    public final void setConnection(Session connection) {
        this.connection = connection;
    }

    /**
     * @param key
     *            要设置的 key.
     */
    public final void setKey(Object key) {
        this.key = key;
    }

    /**
     * 获取 userId.
     * 
     * @return 返回 userId.
     */
    public final String getUserId() {
        return userId;
    }

    /**
     * @param userId
     *            要设置的 userId.
     */
    public final void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Every exception is swallowed, including a null connection, so callers cannot tell whether
     * the send failed. sendBytes behaves the same way.
     */
    public final void send(Document doc) {
        try {
            this.connection.getHandler().send(doc);
        } catch (Exception e) {
        }
    }

    public final void sendBytes(ByteBuffer buff) {
        try {
            this.connection.getHandler().sendBytes(buff);
        } catch (Exception e) {
        }
    }

    public static DcSession[] getAll() {
        return (DcSession[]) registry.values().toArray(new DcSession[0]);
    }

    public static DcSession find(Object key) {
        // A null key returns null instead of letting Hashtable throw.
        return key == null ? null : (DcSession) registry.get(key);
    }

    public static void register(Object key, DcSession u) {
        registry.put(key, u);
    }

    public static DcSession unregister(Object key) {
        return (DcSession) registry.remove(key);
    }

    public final void setSessions(SessionGroup sg) {
        this.sessions = sg;
    }

    public final void release() {

        // Requires setSessions to have been called. Removal and the empty check happen as one step
        // under the SessionGroup lock.
        synchronized (this.sessions) {

            this.sessions.removeSession(this.key);
            if (this.sessions.size() == 0) {
                // remove
                if (this.userGroup != null) {
                    // Runs only after the user's last session leaves the group.
                    this.userGroup.removeUser(this.userId);
                    this.userGroup.removeUserName(this.userId);
                }
            }
        }

    }

    public final void setUserGroup(ChatGroup chatGroup) {
        this.userGroup = chatGroup;
    }
}
