/*
 * Models one connected chat user. A static table maps each connection object to its ChatUser, and
 * each instance tracks login state, activity times, buddies and invitations. login sets the name
 * and a nine-character lookup key, then reads buddy lists from the user's XML file in the group's
 * data folder. logout drops the user's connection and buddy links in the group, sends a
 * BuddyOffline message to every current buddy, then resets the instance so it can log in again.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.XmlFiles;
import com.alsara.jchat.ServerConfig;

public final class ChatUser {
	
	/**
	 * Shared by all instances and filled only through register and unregister. Hashtable
	 * synchronizes each single call.
	 */
	private static Hashtable usersByConnection = new Hashtable();
	private String userName = "";
	private String displayName = "";
	private boolean loggedIn = false;
	private boolean needsLogoutNotice = false;
	private Session session = null;
	/**
	 * Milliseconds since the epoch of the last markActive call. createdAt is fixed at
	 * construction.
	 */
	private long lastActivity;
	private long createdAt;
	private String country = "Unknow";
	private String address = "";
	private boolean enabled = true;
	private Vector myBuddies = new Vector();
	private Vector othersBuddies = new Vector();
	private ChatGroup server = null;
	private String group = "";
	/**
	 * Names stored lowercased by addInvitedName. hasInvited lowercases its argument to match.
	 */
	private Vector invitedNames = new Vector();
	/**
	 * Online buddies keyed by lowercased username, so getBuddy and removeBuddy ignore case.
	 */
	private Hashtable buddies = new Hashtable();
	public HtmlLogWriter chatLog;
	private String lookupKey = "";
	private Object connection = null;
	public ChatUser(Object connection, ChatGroup server) {
		this.connection = connection;
		this.server = server;
		lastActivity = System.currentTimeMillis();
		createdAt = lastActivity;
	}
	
	public final ChatGroup getServer() {
		return server;
	}
	
	public final void touch() {
		markActive();
	}
	
	public final void markActive() {
		lastActivity = System.currentTimeMillis();
	}
	
	public final long getCreatedAt() {
		return createdAt;
	}
	
	/**
	 * The lookup key is the first nine characters of md5Hex(userName), lowercased. The password
	 * argument is not read here.
	 */
	public final void login(String userName, String password) {
		this.userName = userName;
		loggedIn = true;
		displayName = userName;
		lookupKey = ServerConfig.serverUtil.md5Hex(userName).substring(0, 9).toLowerCase();
		markActive();
		
		Document userDoc = null;
		Element rootEl = null;
		String userCode = server.getDataPath() + ServerConfig.fileSeparator + userName + ".xml";
		File userFile = new File(userCode);
		
		// isWithin keeps the file lookup inside the data folder, so a name that resolves
		// elsewhere, for example through "../", is not read.
		if (userFile.exists() && userFile.canRead() && isWithin(new File(server.getDataPath()), userFile)) {
			try {
				userDoc = XmlFiles.loadDocument(userFile);
				rootEl = userDoc.getRootElement();
				
				// Each list is replaced only when its element is found. If MyBuddy or OthersBuddy
				// is missing, the exception is printed and later lists keep their previous
				// contents.
				List myBuddies = rootEl.getChild("MyBuddy").getChildren();
				Element tempEl = null;
				String buddy = "";
				this.myBuddies = new Vector();
				for (int i = 0; i < myBuddies.size(); ++i) {
					tempEl = (Element) myBuddies.get(i);
					buddy = tempEl.getText();
					this.myBuddies.add(buddy);
				}
				
				List othersBuddies = rootEl.getChild("OthersBuddy").getChildren();
				tempEl = null;
				buddy = "";
				this.othersBuddies = new Vector();
				for (int i = 0; i < othersBuddies.size(); ++i) {
					tempEl = (Element) othersBuddies.get(i);
					buddy = tempEl.getText();
					this.othersBuddies.add(buddy);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Compares canonical paths and appends a separator to the base first. That way base "/data"
	 * does not accept "/data2/x.xml", while "/data/x.xml" passes. Any IOException counts as
	 * outside.
	 */
	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	public final void initChatLog() {
		chatLog = new HtmlLogWriter(this);
	}
	
	public final long getLastActivity() {
		return lastActivity;
	}
	
	/**
	 * The group's connection is removed before any notice. Invitation relations are then removed
	 * in both directions.
	 */
	public final void logout() {
		if (server != null) {
			server.removeConnection(connection);
			if (needsLogoutNotice) {
				server.notifyLogout(connection);
			}
			
			String userName = this.userName;
			String[] invitedNames = (String[]) this.invitedNames.toArray(new String[0]);
			if ((!userName.equals("")) && (invitedNames.length > 0)) {
				for (int j = 0; j < invitedNames.length; ++j) {
					server.removeBuddyRelation(invitedNames[j], userName);
					server.removeBuddyRelation(userName, invitedNames[j]);
				}
			}
			
			// For each buddy, the mutual buddy, invitation and log links are removed from both
			// sides. chatLog must have been created by initChatLog before this point whenever
			// buddies exist.
			ChatUser[] allUsers = (ChatUser[]) buddies.values().toArray(new ChatUser[0]);
			
			if (allUsers.length > 0) {
				Document buddyDoc = new Document(new Element("BuddyOffline"));
				buddyDoc.getRootElement().setAttribute("u", this.userName);
				// The message is built once. Each send uses a duplicate so every buddy gets its
				// own position over the shared bytes.
				ByteBuffer byteBuf = XmlFiles.toByteBuffer(buddyDoc, true);
				for (int i = 0; i < allUsers.length; ++i) {
					ChatUser buddyUser = allUsers[i];
					buddyUser.removeInvitedName(this.userName);
					buddyUser.removeBuddy(this);
					chatLog.removeLogger(buddyUser.getLookupKey());
					buddyUser.chatLog.removeLogger(this.lookupKey);
					
					Session session = buddyUser.getSession();
					if ((session != null) && (session.isConnected())) {
						try {
							ByteBuffer out = byteBuf.duplicate();
							session.getHandler().sendBytes(out);
						} catch (Exception e) {
						}
					}
				}
			}
		}
		// The reset runs even when server is null, leaving the instance logged out with empty
		// collections.
		userName = "";
		lookupKey = "";
		loggedIn = false;
		needsLogoutNotice = false;
		displayName = "";
		myBuddies = (new Vector());
		othersBuddies = (new Vector());
		buddies = (new Hashtable());
		invitedNames = (new Vector());
	}
	
	public final String getUserName() {
		return userName;
	}
	
	public final void setNeedsLogoutNotice(boolean needsLogoutNotice) {
		this.needsLogoutNotice = needsLogoutNotice;
	}
	
	public final Session getSession() {
		return session;
	}
	
	public static ChatUser[] getAllUsers() {
		return (ChatUser[]) usersByConnection.values().toArray(new ChatUser[0]);
	}
	
	public final void setCountry(String country) {
		this.country = country;
	}
	
	public final void setAddress(String address) {
		this.address = address;
	}
	
	public final String getCountry() {
		return country;
	}
	
	public final String getAddress() {
		return address;
	}
	
	public static int getUserCount() {
		return usersByConnection.size();
	}
	
	public final boolean isEnabled() {
		return enabled;
	}
	
	public final void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public final String getDisplayName() {
		return displayName;
	}
	
	public final boolean isLoggedIn() {
		return loggedIn;
	}
	
	/**
	 * Any exception while sending is dropped, so callers never see send errors.
	 */
	public final void sendDocument(Document doc) {
		try {
			session.getHandler().send(doc);
		} catch (Exception e) {
		}
	}
	
	public final String getGroup() {
		return group;
	}
	
	public final void setGroup(String group) {
		this.group = group;
	}
	
	public final void addBuddy(ChatUser buddy) {
		buddies.put(buddy.getUserName().toLowerCase(), buddy);
	}
	
	public final void removeBuddy(ChatUser buddy) {
		buddies.remove(buddy.getUserName().toLowerCase());
	}
	
	public final ChatUser getBuddy(String userName) {
		return (ChatUser) buddies.get(userName.toLowerCase());
	}
	
	/**
	 * Returns the first online user whose name matches case-insensitively and whose invitations
	 * include this user's name, or null.
	 */
	public final ChatUser findUserByName(String name) {
		ChatUser result = null;
		ChatUser[] users = server.getUsers();
		
		for (int i = 0; i < users.length; ++i) {
			ChatUser userObj = users[i];
			
			if (userObj.getUserName().equalsIgnoreCase(name))
				if (userObj.hasInvited(userName)) {
					result = userObj;
					break;
				}
		}
		return result;
	}
	
	public final void addInvitedName(String invitedName) {
		invitedNames.add(invitedName.toLowerCase());
	}
	
	public final void removeInvitedName(String invitedName) {
		invitedNames.remove(invitedName.toLowerCase());
	}
	
	public final int getInvitedCount() {
		return invitedNames.size();
	}
	
	private boolean hasInvited(String userName) {
		return invitedNames.contains(userName.toLowerCase());
	}
	
	public final String getLookupKey() {
		return lookupKey;
	}
	
	public static void register(Object conn, ChatUser user) {
		usersByConnection.put(conn, user);
	}
	
	public static ChatUser unregister(Object conn) {
		return (ChatUser) usersByConnection.remove(conn);
	}

	public static ChatUser findByConnection(Object conn) {
		return conn == null ? null : (ChatUser) usersByConnection.get(conn);
	}
	
	public final void setSession(Session session) {
		this.session = session;
	}
	
	/**
	 * The loop does not break, so the last match is returned, or null if there is none.
	 */
	public final ChatUser findMatchingUser(String name) {
		ChatUser result = null;
		ChatUser[] users = server.getUsers();
		
		for (int i = 0; i < users.length; ++i) {
			ChatUser userObj = users[i];
			if (userObj.getUserName().equalsIgnoreCase(userName))
				if (userObj.hasInvited(name))
					result = userObj;
		}
		return result;
	}
}
