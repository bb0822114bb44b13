/*
 * Groups the DcSessions of one user id within a chat group, keyed by connection key.
 * DcLoginHandler adds sessions, and DcSession.release removes them and checks size(); both do so
 * while holding this object's lock. broadcast serializes the document once and sends it to each
 * session.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.Hashtable;

import org.jdom.Document;

import com.alsara.core.util.XmlFiles;

/**
 * 分组的session
 * 
 */
public final class SessionGroup {
    private Hashtable sessions = new Hashtable();

    public final int size() {
        return this.sessions.size();
    }

    public final void addSession(Object key, DcSession session) {
        this.sessions.put(key, session);
    }

    public final DcSession removeSession(Object key) {
        return (DcSession) this.sessions.remove(key);
    }

    /**
     * 广播消息
     * 
     * @param doc
     */
    public final void broadcast(Document doc) {
        ByteBuffer buff = XmlFiles.toByteBuffer(doc, true);
        DcSession[] ses = (DcSession[]) this.sessions.values().toArray(new DcSession[0]);
        for (int i = 0; i < ses.length; i++) {
            // duplicate() shares the bytes but gives each send its own position and limit, so one
            // session consuming its buffer leaves the next one's intact.
            ByteBuffer b1 = buff.duplicate();
            ses[i].sendBytes(b1);
        }
    }
}
