/*
 * Handles the Init login message. It finds the user by connection key (the TCP channel or the HTTP
 * sid attribute). A pending connection is checked against its group, client version and site key,
 * and rejected connections get a reject document and are closed. Accepted connections get a new
 * ChatUser whose credentials go through checkLogin. On success the user is registered and an Init
 * reply with the group settings is sent. The optional invite target in "i" is then processed, with
 * decline ("d") and block-hours ("t") handling. After the reply is sent, every result code except
 * 0, 5, 11 and 12 hands the session to DocumentPool.handleRequest.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

import com.alsara.jchat.ServerConfig;

/**
 * User login handler
 */

public class InitHandler implements RequestHandler {

    // login result codes
    private final static int LOGIN_SUCCESS = 0;
    /**
     * Result codes go to the client as the numeric result attribute of the Init reply.
     */
    private final static int LOGIN_PASSWD_ERROR = 1;
    private final static int LOGIN_NICK_EXIST = 2;
    private final static int LOGIN_ERROR = 3;
    private final static int LOGIN_ERROR_NOUSERID = 4;
    private final static int LOGIN_SUCCESS_ADMIN = 5;

    // not allow guest user
    private final static int LOGIN_NOT_ALLOW_GUEST = 6;
    private final static int LOGIN_USER_BANED = 7;
    private final static int LOGIN_ERROR_NOT_VALID_USERID = 8;

    // invite error codes
    private final static int LOGIN_INVITE_UID_NOT_EXIST = 9;
    /**
     * Invite codes replace a successful login status when the invite step fails or has no target;
     * for example, a blank "i" attribute turns status 0 into 9.
     */
    private final static int LOGIN_INVITE_USER_BLOCK_YOU = 10;
    private final static int LOGIN_ERROR_HAS_ALREADY_INVTED_USER = 11;
    private final static int LOGIN_ERROR_HAS_ALREADY_CHAT = 12;
    private static final Logger log = Logger.getLogger(InitHandler.class);

    /**
     * Singleton factory
     */
    private InitHandler() {
    }

    /**
     * Default instance of the handler
     */
    public static RequestHandler instance() {
        // The instance is created once, when InitHandlerHolder is first initialised, so every call
        // returns the same handler.
        return InitHandlerHolder.instance;
    }


    /**
     * Handle request from client
     */
    public final void handle(Document doc, Session connection) {
        Element root = doc.getRootElement();
        Object key = null;
        ChatGroup group = null;
        // A TCP user is keyed by its channel and an HTTP user by the sid it was given; a first
        // HTTP Init has no sid, so key stays null here.
        if (connection.getType() == Session.tcpType) {
            key = connection.getChannel();
        } else if (connection.getType() == Session.httpType) {
            if (root.getAttribute("sid") != null) {
                key = root.getAttribute("sid").getValue();
            }
        }
        ChatUser user = ChatUser.findByConnection(key);
        // Stays LOGIN_ERROR (3) unless a login check or the already-logged-in branch below changes
        // it.
        int status = LOGIN_ERROR;
        String userId = "";
        String passWord = "";
        String userDispName = "";
        Document rejectDoc = null;
        if (user != null)//already log in
        {
            //refuse message from bad IP
            if (connection.getType() == Session.httpType && !user.getSession().getRemoteAddress().equals(connection.getRemoteAddress())) {
                log.error("hacked message,not from the same ip with the user");
                connection.close(1);
                return;
            }
            if (connection.getType() == Session.httpType && connection.getAttachment() == null) {
                connection.close(2);
                return;
            }
        } else //not log in yet
        {
            // Only a connection still in the pending list may initialise; removing it here means a
            // second Init on the same connection falls into the else branch below.
            if (ConnectionRegistrar.pendingConnections.remove(connection) != null) {
                InetAddress addr = connection.getRemoteAddress();
                String ip = "";
                try {
                    // The address text is only used for log lines, so a failure falls back to "".
                    ip = addr.getHostAddress();
                } catch (Exception e) {
                    ip = "";
                }

                // Verify that the connection request has group attribute
                if (root.getAttribute("g") == null) {
                    rejectDoc = DocumentPool.document2;
                    log.info("Reject the connection -- no init group parameter");
                } else {
                    String groupName = root.getAttribute("g").getValue();

                    // Verify the existance of the server group
                    if (!ChatGroup.isStarted(groupName)) {
                        rejectDoc = DocumentPool.document2;
                        log.info("Reject the connection -- group name isn't exist -- " + groupName);
                    } else {
                        group = ChatGroup.findGroup(groupName);
                        if (group != null) {
                            if (group.isBanned(addr)) {
                                rejectDoc = DocumentPool.document3;
                                group.logger.info("Reject the connection -- this ip is baned -- " + ip);
                            } else if (group.getConnectionCount() >= group.getMaxConnections()) {
                                rejectDoc = DocumentPool.document4;
                                group.logger.info("Reject the connection -- reach the max connections for this group -- " + group.getMaxConnections());
                            } else if (group.getMaxConnectionsPerIp() > 0 && group.isIpLimitReached(addr.getHostAddress())) {
                                rejectDoc = DocumentPool.document4;
                                group.logger.info("Reject the connection -- reach the max connections from one IP -- "
                                        + group.getMaxConnectionsPerIp() + " -- " + addr.getHostAddress());
                            }
                        }
                    }
                }

                // Verify that the client's version is valid
                if (rejectDoc == null) {
                    if (root.getAttribute("v") != null) {
                        String clientVer = root.getAttribute("v").getValue();
                        if (!(clientVer.equals("1.2") || clientVer.equals("1.0") || clientVer.equals("1.1"))) {
                            rejectDoc = DocumentPool.document6;
                            log.debug("error client version -- " + clientVer);
                        }
                    } else {
                        rejectDoc = DocumentPool.document6;
                    }
                }

                // Verify that the site key attribute is valid
                if (rejectDoc == null && group != null) {
                    if (root.getAttribute("k") != null) {
                        String siteKey = root.getAttribute("k").getValue();
                        if (!siteKey.equals(group.getSiteKey())) {
                            rejectDoc = DocumentPool.document7;
                            log.debug("error sitekey -- " + siteKey);
                        }
                    } else {
                        rejectDoc = DocumentPool.document7;
                        log.debug("no sitekey attribute!");
                    }
                }

                // Send and close errors are swallowed so the method always returns here; the
                // connection has already left the pending list.
                if (rejectDoc != null) {
                    try {
                        connection.getHandler().send(rejectDoc);
                    } catch (Exception e) {
                    }
                    try {
                        connection.close(0);
                    } catch (Exception e) {
                    }
                    return;
                }
            } else {
                // A connection that is not pending (for example, one that already sent Init) is
                // logged and handed to handleRequest without a reply.
                log.error("Error connection INIT command -- " + connection.getChannel());
                DocumentPool.handleRequest(connection);
                return;
            }

            // HTTP gets a fresh uuid key in place of any sid it sent; the key is stored as the
            // attachment so later HTTP messages pass the attachment check, and it is returned as
            // sid in the reply.
            if (connection.getType() == Session.tcpType) {
                key = connection.getChannel();
            } else if (connection.getType() == Session.httpType) {
                key = ConnectionRegistrar.newUuid();
            }
            connection.setAttachment(key);
            // The user is created before the credential check but joins the group and registry
            // only after a successful login.
            user = new ChatUser(key, group);//create a new user without log in
            String address = null;
            String country = null;
            try {
                address = connection.getRemoteAddress().getHostAddress();
            } catch (Exception e) {
                address = "";
            }
            try {
                // Address lookup failure gives "", and region lookup failure gives "unknown".
                country = ServerConfig.ipRegionLookup.lookup(address);
            } catch (Exception e) {
                country = "unknown";
            }
            user.setCountry(country);
            user.setAddress(address);
            user.setSession(connection);

            if (root.getAttribute("u") != null) {
                userId = root.getAttribute("u").getValue();
            }
            if (root.getAttribute("p") != null) {
                passWord = root.getAttribute("p").getValue();
            }
            // A blank user id closes the connection with no Init reply.
            userId = userId.trim();
            if (userId.equals("")) {
                log.error("userid is null, ignore login request");
                connection.close(0);
                return;
            }
            // The display name defaults to the user id, and a blank "n" falls back to it: u=" bob
            // " and n="  " both give "bob".
            userDispName = userId;
            if (root.getAttribute("n") != null) {
                userDispName = root.getAttribute("n").getValue(); // user's initial nickname
                userDispName = userDispName.trim();
                if (userDispName.equals("")) {
                    userDispName = userId;
                }
            }
            boolean passwordIsHash = false;
            if (root.getAttribute("md5") != null) {
                // Only the exact value "1" marks the password as a hash; any other value treats it
                // as plain text.
                if (root.getAttribute("md5").getValue().equals("1")) {
                    passwordIsHash = true;
                }
            }

            status = checkLogin(user, group, passwordIsHash, passWord, userDispName, userId);
        }

        // a user that already logged in keeps its group
        if (user != null && user.isLoggedIn()) {
            group = user.getServer();
            status = LOGIN_SUCCESS;
        }

        Element initEl = new Element("Init");
        // User login success
        if (status == LOGIN_SUCCESS || status == LOGIN_SUCCESS_ADMIN) {
            // Login and registration happen only once; a repeat Init from a logged-in user only
            // re-sends the settings.
            if (!user.isLoggedIn()) {//user not log in
                user.login(userId, passWord);
                user.setDisplayName(userDispName);
                group.addUser(key, user);              // add user to group
                ChatUser.register(key, user);           // add user to connection list
            }
            // Only HTTP clients need the key back, since TCP users are keyed by their channel.
            if (connection.getType() == Session.httpType) {
                initEl.setAttribute("sid", "" + key);   // return generated session key
            }
            Element el = group.getInitElement();

            initEl.setAttribute("eav", group.isEavEnabled() ? "1" : "0");
            // The uri is sent only when eav is enabled; ti and mml always go out.
            if (group.isEavEnabled()) {
                initEl.setAttribute("uri", group.getUri());
            }
            initEl.setAttribute("ti", "" + group.getTimeInterval());
            initEl.setAttribute("mml", "" + group.getMaxMessageLength());
            initEl.addContent(el);

            // Admins also get the logout-notice flag and a second registration through
            // registerUser.
            if (status == LOGIN_SUCCESS_ADMIN) {
                user.setNeedsLogoutNotice(true);
                group.registerUser(key, user);              // add admin user to group
            }

            String invitUserName = "";     // User will be invited
            if (root.getAttribute("i") != null) {
                invitUserName = root.getAttribute("i").getValue();
            }
            invitUserName = invitUserName.trim();
            // With no invite target the status becomes 9, so after the reply the session is handed
            // to handleRequest at the end.
            if (invitUserName.equals("")) {
                status = LOGIN_INVITE_UID_NOT_EXIST;
            } else {
                // Inviting oneself gives 11, and inviting a current buddy gives 12; both keep the
                // session open.
                ChatUser invituser = user.findMatchingUser(invitUserName);
                if (invituser != null && invituser.equals(user)) {
                    status = LOGIN_ERROR_HAS_ALREADY_INVTED_USER;
                } else if (user.getBuddy(invitUserName) != null) {
                    status = LOGIN_ERROR_HAS_ALREADY_CHAT;
                } else {    //notify other user to logout
                    // An existing session under the matching name is told with document5 and
                    // dropped before the name is looked up again, so the lookup below runs after
                    // that session is gone.
                    if (invituser != null) {
                        try {
                            invituser.getSession().getHandler().send(DocumentPool.document5);
                        } catch (Exception e) {
                        }
                        DocumentPool.handleRequest(invituser.getSession());
                    }
                    invituser = user.findUserByName(invitUserName);  //Search for invited name
                    // Decline path. A "t" value is parsed as a count of block hours, and a
                    // non-numeric "t" throws NumberFormatException out of handle before any invite
                    // is recorded.
                    if (root.getAttribute("d") != null) {     // invitation declined
                        long blockHours = 0;
                        if (root.getAttribute("t") != null) {
                            blockHours = Long.parseLong(root.getAttribute("t").getValue());
                            group.blockManager.blockUser(userId, invitUserName, blockHours);
                        }
                        // Invites are recorded in both directions even on decline, and this user
                        // forgets the invited name.
                        group.addInvite(invitUserName, user.getUserName());
                        group.addInvite(user.getUserName(), invitUserName);
                        user.removeInvitedName(invitUserName);

                        // When the invited user is online, the buddy links are removed on both
                        // sides and that user gets a Decline naming this user; send errors are
                        // ignored.
                        if (invituser != null) {// tell the invited user about the decline
                            invituser.removeInvitedName(user.getUserName());
                            user.removeBuddy(invituser);
                            invituser.removeBuddy(user);

                            Element decline = new Element("Decline");
                            decline.setAttribute("u", user.getUserName());
                            Document doc2 = new Document(decline);
                            try {
                                invituser.getSession().getHandler().send(doc2);
                            } catch (Exception e) {
                            }

                        }
                        // Once this user has no invited names left, the session is handed to
                        // handleRequest.
                        if (user.getInvitedCount() == 0) {
                            DocumentPool.handleRequest(user.getSession());
                        }
                    } else {
                        if (invituser == null)//USER not exist
                        {
                            // An offline target that has blocked this user gives 10; otherwise the
                            // invite is stored as a pending request with this user's group,
                            // address and country, and a="0" tells the client the target is not
                            // online.
                            if (group.blockManager.isBlocked(userId, invitUserName)) {
                                status = LOGIN_INVITE_USER_BLOCK_YOU;
                            } else {
                                user.addInvitedName(invitUserName); // remember the invited name
                                initEl.setAttribute("a", "0");                 // USER not exsit

                                group.addInviteRequest(user.getUserName(), invitUserName, user.getGroup(), user.getAddress(), user.getCountry());
                            }
                        } else {
                            user.addInvitedName(invitUserName); // remember the invited name
                            // Both chat logs must exist before configureLogger pairs each log with
                            // the other user's lookup key.
                            user.initChatLog();                // Create the chat logs first
                            invituser.initChatLog();
                            user.chatLog.configureLogger(invituser.getLookupKey());
                            invituser.chatLog.configureLogger(user.getLookupKey());

                            initEl.setAttribute("a", "1");                 // invite user success
                            initEl.setAttribute("n", invituser.getDisplayName());    // invitied nick display name
                            initEl.setAttribute("c", invituser.getGroup());          // invited cliengroup
                            Element acpinvEl = new Element("AcceptInvite");
                            acpinvEl.setAttribute("u", user.getUserName());
                            acpinvEl.setAttribute("n", userDispName);
                            acpinvEl.setAttribute("c", user.getGroup());
                            Document acpinvdoc = new Document(acpinvEl);

                            // The target is told of the new chat, with this user's name, display
                            // name and group, before the two become buddies.
                            invituser.sendDocument(acpinvdoc);//notify the invited user

                            user.addBuddy(invituser);//add buddies to each other
                            invituser.addBuddy(user);
                            group.addInvite(invitUserName, user.getUserName());
                            group.addInvite(user.getUserName(), invitUserName);
                        }
                        initEl.setAttribute("esmh", group.isLoggingEnabled() ? "1" : "0");
                        if (group.isLoggingEnabled()) {
                            // The log URL is htmlBaseUrl + lookupKey + "/html/" + the first nine
                            // characters of the invited name's MD5 hex, lowercased; a hash
                            // starting "3F2A9C1B7E" gives "3f2a9c1b7.html".
                            String invitedKey = ServerConfig.serverUtil.md5Hex(invitUserName).substring(0, 9);
                            initEl.setAttribute("url", group.getHtmlBaseUrl() + user.getLookupKey() + "/html/" + invitedKey.toLowerCase() + ".html");
                        }
                    }
                    initEl.setAttribute("i", invitUserName);
                }
            }
        }

        // Any Init carrying "d" gets no Init reply at all, whatever its status, because the
        // decline path has already done its notifying.
        if (root.getAttribute("d") == null) {
            // Send result back to client
            initEl.setAttribute("result", status + "");

            try {
                Document doc2 = new Document(initEl);
                // A send failure is logged and the session is handed to handleRequest.
                user.getSession().getHandler().send(doc2);
                log.info("init connection -- " + user.getSession().getRemoteAddress());
            } catch (Exception e) {
                log.error("init connection error -- " + e.getMessage());
                DocumentPool.handleRequest(user.getSession());
            }

            // Only login success (0, 5) and the two harmless invite results (11, 12) keep the
            // session; every other code, including 9 and 10, ends it after the reply.
            if (status != LOGIN_SUCCESS && status != LOGIN_SUCCESS_ADMIN &&
                    status != LOGIN_ERROR_HAS_ALREADY_INVTED_USER && status != LOGIN_ERROR_HAS_ALREADY_CHAT) {
                DocumentPool.handleRequest(user.getSession());
            }
        }
    }

    /**
     * Checks the login data against the group's settings and returns a login result code.
     */
    private static int checkLogin(ChatUser user, ChatGroup group, boolean passwordIsHash, String passWord,
            String userDispName, String userId) {
        // The order of checks matters: admin nickname, reserved nickname, banned user, password
        // check, then guest rules. The admin and reserved checks use the display name, while the
        // ban and existence checks use the user id.
        int result;
        if (userId.equals("")) {
            result = LOGIN_ERROR_NOUSERID;
        } else if (!isSafeName(userId)) {
            result = LOGIN_ERROR_NOT_VALID_USERID;
        } else if (group.hasAdmin(userDispName)) {
            UserCredential admin = group.getAdmin(userDispName);
            // Admin passwords are compared directly; passwordIsHash only reaches userAuthHandler.
            if (admin.matches(passWord)) {
                result = LOGIN_SUCCESS_ADMIN;
            } else if (passWord.equals("")) {
                // An empty password on an admin nickname acts like a guest: 2 when guests are
                // allowed, otherwise 6.
                result = group.isGuestAllowed() ? LOGIN_NICK_EXIST : LOGIN_NOT_ALLOW_GUEST;
            } else {
                result = LOGIN_PASSWD_ERROR;
            }
        } else if (group.isNickReserved(userDispName)) {
            if (passWord.equals("")) {
                result = group.isGuestAllowed() ? LOGIN_NICK_EXIST : LOGIN_NOT_ALLOW_GUEST;
            } else {
                // A reserved nickname is refused as taken (2) with any password, unless guests are
                // not allowed and the password is empty (6).
                result = LOGIN_NICK_EXIST;
            }
        } else if (group.isUserBanned(userId)) {
            if (passWord.equals("")) {
                // A banned user who sends no password gets 2 or 6 rather than 7.
                result = group.isGuestAllowed() ? LOGIN_NICK_EXIST : LOGIN_NOT_ALLOW_GUEST;
            } else {
                result = LOGIN_USER_BANED;
            }
        } else if (!passWord.equals("")) {
            // The auth handler returns the result code itself.
            result = group.userAuthHandler.checkLogin(user, userDispName, passWord, passwordIsHash);
        } else if (!group.isGuestAllowed()) {
            result = LOGIN_NOT_ALLOW_GUEST;
        } else {
            // A guest whose id belongs to a registered user gets 2; otherwise the guest login
            // succeeds with 0.
            result = group.userAuthHandler.userExists(userId) ? LOGIN_NICK_EXIST : LOGIN_SUCCESS;
        }
        return result;
    }


    /**
     * Determines whether or not the specified username is valid.
     *
     * @param username the username to check.
     * @return true if this is a valid username, false otherwise.
     */
    private static boolean isSafeName(String username) {
        // Rejects null, empty or blank names, "..", "/" and "\"; for example, "a..b" and "x/y" are
        // refused, while "bob smith" passes.
        if (username == null) {
            return false;
        }

        // Perform numerous other checks on valid usernames.
        try {
            // Do not allow an empty username.
            if (username.length() == 0) {
                return false;
            }
            // Do not allow a username made of whitespace only.
            if (username.trim().length() == 0) {
                return false;
            }
            // Do not allow username with a ..
            if (username.indexOf("..") >= 0) {
                return false;
            }
            // Do not allow username with a / in it.
            if (username.indexOf("/") >= 0) {
                return false;
            }
            // Do not allow username with a \ in it.
            if (username.indexOf("\\") >= 0) {
                return false;
            }
            // Do not allow usernames with the character sequence "%C2%A0" (nbsp),
            // an invisible character that could be used for spoofing.
            String escapedUsername = URLEncoder.encode(username, "UTF-8");

            // URL-encoding turns a no-break space into %C2%A0, so a name containing one is refused
            // while an ordinary space, encoded as "+", passes.
            if (escapedUsername.indexOf("%C2%A0") >= 0) {
                return false;
            }

        } catch (UnsupportedEncodingException e) {
            return false;
        }

        return true;

    }

    /**
     * The argument is ignored; this constructor only lets the package holder reach the private
     * constructor.
     */
    InitHandler(InitHandler other) {
        this();
    }
}
