/*
 * Handles the DC init request of a connection that ConnectionRegistrar left pending. It validates,
 * in order, the group (g), ban status, group and per-IP limits, client version (v) and site key
 * (k). The first failure sends one error document and closes the session. A valid request with a
 * user id (u) gets a key: the channel for TCP, otherwise a new UUID. It is then wrapped in a
 * DcSession, registered globally, joined to that user's SessionGroup, and sent the user document.
 * The handler is a lazily created singleton.
 */
package unnamed;

import java.net.InetAddress;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public class DcLoginHandler implements RequestHandler {
    private final static Logger LOG = Logger.getLogger(DcLoginHandler.class);

    private DcLoginHandler() {
    }

    /**
     * The argument is ignored; this builds the same object as the private constructor.
     */
    DcLoginHandler(DcLoginHandler other) {
        this();
    }

    public static RequestHandler getInstance() {
        return InitHolder.instance;
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialization makes that happen only once.
     */
    private static class InitHolder {
        static final RequestHandler instance = new DcLoginHandler();
    }

    public final void handle(Document doc, Session session) {

        // 将Channel从等待认证中移除
        if (ConnectionRegistrar.pendingConnections.remove(session) == null) {
            LOG.error("Error connection DCINIT command -- " + session.getChannel());
            DocumentPool.handleRequest(session);
            return;
        }

        Element root = doc.getRootElement();

        ChatGroup chatGroup = null;
        Document errorDoc = null;
        InetAddress remote = session.getRemoteAddress();
        String remoteHost = remote.getHostAddress();

        // Once errorDoc is set, the else chain and the errorDoc == null guards below skip every
        // later check, so only the first failure is reported.
        if (root.getAttribute("g") == null) {
            errorDoc = DocumentPool.document2;
            LOG.info("Reject the connection -- no init group parameter");
        } else {
            String groupName = root.getAttribute("g").getValue();

            if (!ChatGroup.isStarted(groupName)) {
                errorDoc = DocumentPool.document2;
                LOG.info("Reject the connection -- group name isn't exist -- " + groupName);
            } else {
                chatGroup = ChatGroup.findGroup(groupName);
                if (chatGroup != null) {
                    if (chatGroup.isBanned(remote)) {
                        errorDoc = DocumentPool.document3;
                        chatGroup.logger.info("Reject the connection -- this ip is baned -- "
                                + remoteHost);
                    } else if (chatGroup.getConnectionCount() >= chatGroup.getMaxConnections()) {
                        errorDoc = DocumentPool.document4;
                        chatGroup.logger.info("Reject the connection -- reach the max connections for this group -- "
                                + chatGroup.getMaxConnections());
                    }
                    // 判断每个ip最大的连接数
                    else if (chatGroup.getMaxConnectionsPerIp() > 0) {
                        if (chatGroup.isIpLimitReached(remote.getHostAddress())) {
                            errorDoc = DocumentPool.document4;
                            chatGroup.logger.info("Reject the connection -- reach the max connections from one IP -- "
                                    + chatGroup.getMaxConnectionsPerIp()
                                    + " -- "
                                    + remote.getHostAddress());
                        }
                    }
                }
            }
        }

        String version;
        if (errorDoc == null) {
            if (root.getAttribute("v") == null) {
                errorDoc = DocumentPool.document6;
            } else {
                version = root.getAttribute("v").getValue();
                // Only exact strings are accepted: "1.3" and " 1.2" are both rejected with
                // document6.
                if (!version.equals("1.2") && !version.equals("1.0") && !version.equals("1.1")) {
                    errorDoc = DocumentPool.document6;
                    LOG.debug("error client version -- " + version);
                }
            }
        }

        if (errorDoc == null && chatGroup != null) {
            if (root.getAttribute("k") == null) {
                errorDoc = DocumentPool.document7;
                LOG.debug("no sitekey attribute!");
            } else {
                String sitekey = root.getAttribute("k").getValue();
                // The site key must equal the group's key exactly, including case.
                if (!sitekey.equals(chatGroup.getSiteKey())) {
                    errorDoc = DocumentPool.document7;
                    LOG.debug("error sitekey -- " + sitekey);
                }
            }
        }

        // Send and close errors are swallowed, so a rejection always returns normally.
        if (errorDoc != null) {
            // 发送登陆错误的报告给用户
            try {
                session.getHandler().send(errorDoc);
            } catch (Exception e1) {
            }

            // close connection
            try {
                session.close(0);
            } catch (Exception e) {
            }

            return;
        }

        String userId = "";

        // 获取user name
        if (root.getAttribute("u") != null) {
            userId = root.getAttribute("u").getValue();
        }
        // A u attribute that is missing, empty or only whitespace is refused by closing the
        // session, with no error document sent.
        userId = userId.trim();
        if (userId.equals("")) {
            LOG.error("userid is null, ignore login request");
            session.close(0);
            return;
        }

        DcSession dcSession = null;
        Object key = null;
        // tcp connections are keyed by their channel
        if (session.getType() == Session.tcpType) {

            // The same key is stored on the session, in DcSession's registry and in the
            // SessionGroup.
            key = session.getChannel();
        } else {
            key = ConnectionRegistrar.newUuid();
        }

        // unique user id
        session.setAttachment(key);

        dcSession = new DcSession();
        dcSession.setConnection(session);
        dcSession.setKey(key);
        dcSession.setUserId(userId);
        dcSession.setUserGroup(chatGroup);

        SessionGroup sg = chatGroup.getSessionGroup(userId);

        // 将dcSession分配给一个session的组
        // 如果用户组不存在，创建它
        if (sg == null) {

            // The lookup is repeated under the group lock, so two logins of the same user at the
            // same time share one SessionGroup rather than one replacing the other.
            synchronized (chatGroup.getLock()) {

                sg = chatGroup.getSessionGroup(userId);
                if (sg == null) {
                    sg = new SessionGroup();
                    userId.toLowerCase();
                    chatGroup.putSessionGroup(userId, sg);
                }

            }
        }

        // Locking sg keeps this join from interleaving with DcSession.release, which removes a
        // session and checks for an empty group under the same lock.
        synchronized (sg) {
            // link to session group
            dcSession.setSessions(sg);
            DcSession.register(key, dcSession);

            // 将当前初始化好的DcSession对象与session组对象构建关联
            sg.addSession(key, dcSession);

            // send the user document to the new session if it lists any users
            Document ud = chatGroup.getUserDocument(userId);
            // The document is sent only when its root has at least one child.
            if (ud != null) {
                List children = ud.getRootElement().getChildren();
                if (children.size() > 0) {
                    dcSession.send(ud);
                }
            }
        }
    }

}
