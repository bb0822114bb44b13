package unnamed;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

import com.alsara.jchat.ServerConfig;

/**
 * One chat group, loaded from etc/groups/&lt;name&gt;.xml
 * 
 */
public final class ChatGroup {

	/**
	 * Registry of running groups by exact name; registering a name again replaces the earlier
	 * group.
	 */
	private static Hashtable groups = new Hashtable();

	public Logger logger;

	public DatabaseAuthenticator databaseAuth;

	public UserAuthHandler userAuthHandler;

	public PlaceholderHandler urlAuth;

	public UserBlockManager blockManager;

	public GroupSupport support;

	public LogConfigurator logConfigurator;

	private String name;

	private int maxConnection = 0;

	private int maxMessageLength = 0;

	private String siteKey = "";

	private int integratedDatabase = 0;

	private String authUrl = "";

	private String authUrlCharset = "UTF-8";

	/**
	 * Admins, reserved names and banned users are keyed in upper case, and session groups and user
	 * documents in lower case. Add and look them up only through these methods, so the case
	 * folding matches on both sides.
	 */
	private Hashtable admins = new Hashtable();

	private Vector reservedNames = new Vector();

	private Vector filterWords = new Vector();

	private String filterReplace = "";

	/**
	 * Until loadFilterWords runs, this is an empty FilterWords element without a "replace"
	 * attribute.
	 */
	private Element initElement = new Element("FilterWords");

	private String sessionPath = "";

	private boolean messageLogsEnabled = false;

	private String messageRootUrl = "";

	private String messagePath = "";

	private int timeZoneOffset = 0;

	private String defaultTimeZoneId = "GMT";

	private boolean audioVideoEnabled = false;

	private String flashMediaServer = "";

	private Vector bannedUsers = new Vector();

	private Vector bannedAddresses = new Vector();

	private Hashtable users = new Hashtable();

	private Hashtable onlineAdmins = new Hashtable();

	private Hashtable userDocuments = new Hashtable();

	private Hashtable sessionGroups = new Hashtable();

	private Object lock = new Object();

	/**
	 * The helpers get this group while its settings still hold their defaults; the setters fill
	 * them in later.
	 */
	public ChatGroup(String name) {
		this.name = name;
		logger = Logger.getLogger(new StringBuffer(name).append("Group").toString());
		logConfigurator = new LogConfigurator(this);
		databaseAuth = new DatabaseAuthenticator(this);
		userAuthHandler = new UserAuthHandler(this);
		urlAuth = new PlaceholderHandler(this);
		blockManager = new UserBlockManager(this);
		support = new GroupSupport(this);
	}

	public static boolean isStarted(String name) {
		return groups.containsKey(name);
	}

	public static ChatGroup findGroup(String name) {
		return (ChatGroup) groups.get(name);
	}

	public static void registerGroup(ChatGroup group, String name) {
		groups.put(name, group);
	}

	public final String getLoggerPrefix() {
		return name;
	}

	public final String getConfigPath() {
		return new StringBuffer("etc").append(ServerConfig.fileSeparator).append("groups")
				.append(ServerConfig.fileSeparator).append(name).append(".xml").toString();
	}

	/**
	 * The group's data folder, where its ban lists, block lists and user files lie
	 */
	public final String getDataPath() {
		return new StringBuffer(ServerConfig.dataPath).append(ServerConfig.fileSeparator).append(name).toString();
	}

	public final void setMaxConnection(int maxConnection) {
		this.maxConnection = maxConnection;
	}

	public final int getMaxConnections() {
		return maxConnection;
	}

	public final int getMaxConnectionsPerIp() {
		return ServerConfig.maxConnectionsPerIp;
	}

	public final void setMaxMessageLength(int maxMessageLength) {
		this.maxMessageLength = maxMessageLength;
	}

	public final int getMaxMessageLength() {
		return maxMessageLength;
	}

	public final void setSiteKey(String siteKey) {
		this.siteKey = siteKey;
	}

	public final String getSiteKey() {
		return siteKey;
	}

	public final void setIntegratedDatabase(int integratedDatabase) {
		this.integratedDatabase = integratedDatabase;
	}

	public final int getAuthMode() {
		return integratedDatabase;
	}

	public final void setAuthUrl(String authUrl) {
		this.authUrl = authUrl;
	}

	public final String getAuthUrl() {
		return authUrl;
	}

	public final void setAuthUrlCharset(String authUrlCharset) {
		this.authUrlCharset = authUrlCharset;
	}

	public final String getAuthUrlCharset() {
		return authUrlCharset;
	}

	/**
	 * Name lookups are case-insensitive; a second admin with the same name in another case
	 * replaces the first.
	 */
	public final void addAdmin(UserCredential admin) {
		admins.put(admin.getName().toUpperCase(), admin);
	}

	public final boolean hasAdmin(String name) {
		return admins.containsKey(name.toUpperCase());
	}

	public final UserCredential getAdmin(String name) {
		return (UserCredential) admins.get(name.toUpperCase());
	}

	public final void addReservedName(String name) {
		reservedNames.add(name.toUpperCase());
	}

	public final boolean isNickReserved(String name) {
		return reservedNames.contains(name.toUpperCase());
	}

	public final boolean isGuestAllowed() {
		return true;
	}

	public final boolean isRegisterEnabled() {
		return true;
	}

	public final int getMaxUserNameLength() {
		return 20;
	}

	public final int getMaxPasswordLength() {
		return 20;
	}

	public final int getMaxEmailLength() {
		return 60;
	}

	public final void setFilterReplace(String filterReplace) {
		this.filterReplace = filterReplace;
	}

	public final void addFilterWord(String word) {
		filterWords.add(word);
	}

	/**
	 * Builds the filter-words element that the client filters messages with
	 */
	public final void loadFilterWords() {
		// Built fresh and swapped in at the end, so a caller that already holds the previous
		// element still sees a complete list.
		Element el = new Element("FilterWords");
		el.setAttribute("replace", filterReplace);
		for (int i = 0; i < filterWords.size(); i++) {
			Element wordEl = new Element("word");
			wordEl.setText((String) filterWords.get(i));
			el.addContent(wordEl);
		}
		initElement = el;
	}

	public final Element getInitElement() {
		// A JDOM element can have only one parent, so each caller gets a copy that it can attach
		// to its own document.
		return (Element) initElement.clone();
	}

	public final int getTimeInterval() {
		return ServerConfig.userTimeout;
	}

	public final void setSessionPath(String sessionPath) {
		this.sessionPath = sessionPath;
	}

	public final String getXmlDir() {
		return sessionPath;
	}

	public final void setMessageLogsEnabled(boolean messageLogsEnabled) {
		this.messageLogsEnabled = messageLogsEnabled;
	}

	public final boolean isLoggingEnabled() {
		return messageLogsEnabled;
	}

	public final void setMessageRootUrl(String messageRootUrl) {
		this.messageRootUrl = messageRootUrl;
	}

	public final String getHtmlBaseUrl() {
		return messageRootUrl;
	}

	public final void setMessagePath(String messagePath) {
		this.messagePath = messagePath;
	}

	public final String getMessagePath() {
		return messagePath;
	}

	public final void setTimeZoneOffset(int timeZoneOffset) {
		this.timeZoneOffset = timeZoneOffset;
	}

	public final int getTimeZoneOffset() {
		return timeZoneOffset;
	}

	public final void setDefaultTimeZoneId(String defaultTimeZoneId) {
		this.defaultTimeZoneId = defaultTimeZoneId;
	}

	public final String getDefaultTimeZoneId() {
		return defaultTimeZoneId;
	}

	public final void setAudioVideoEnabled(boolean audioVideoEnabled) {
		this.audioVideoEnabled = audioVideoEnabled;
	}

	public final boolean isEavEnabled() {
		return audioVideoEnabled;
	}

	public final void setFlashMediaServer(String flashMediaServer) {
		this.flashMediaServer = flashMediaServer;
	}

	public final String getUri() {
		return flashMediaServer;
	}

	public final void banUser(String userName) {
		bannedUsers.add(userName.toUpperCase());
	}

	public final boolean isUserBanned(String userName) {
		return bannedUsers.contains(userName.toUpperCase());
	}

	public final void banAddress(InetAddress address) {
		bannedAddresses.add(address);
	}

	public final boolean isBanned(InetAddress address) {
		return bannedAddresses.contains(address);
	}

	public final void addUser(Object key, ChatUser user) {
		users.put(key, user);
	}

	public final void removeConnection(Object key) {
		users.remove(key);
	}

	public final ChatUser[] getUsers() {
		return (ChatUser[]) users.values().toArray(new ChatUser[0]);
	}

	public final int getConnectionCount() {
		return users.size();
	}

	/**
	 * Whether the users from this address reach the limit per IP
	 */
	public final boolean isIpLimitReached(String address) {
		// Counts over a snapshot of the users. With a limit of 3, two existing users from the
		// address still allow one more. A limit of 0 or less reports every address as reached.
		ChatUser[] all = getUsers();
		int count = 0;
		for (int i = 0; i < all.length; i++) {
			if (all[i].getAddress().equals(address)) {
				count++;
			}
		}
		return count >= ServerConfig.maxConnectionsPerIp;
	}

	public final void registerUser(Object key, ChatUser admin) {
		onlineAdmins.put(key, admin);
	}

	public final void notifyLogout(Object key) {
		onlineAdmins.remove(key);
	}

	public final Object getLock() {
		return lock;
	}

	public final SessionGroup getSessionGroup(String userName) {
		return (SessionGroup) sessionGroups.get(userName.toLowerCase());
	}

	public final void putSessionGroup(String userName, SessionGroup sessionGroup) {
		sessionGroups.put(userName.toLowerCase(), sessionGroup);
	}

	public final void removeUser(String userName) {
		sessionGroups.remove(userName.toLowerCase());
	}

	public final Document getUserDocument(String userName) {
		return (Document) userDocuments.get(userName.toLowerCase());
	}

	public final void removeUserName(String userName) {
		userDocuments.remove(userName.toLowerCase());
	}

	/**
	 * Lists a user in the owner's user document
	 */
	public final synchronized void addInvite(String owner, String userName) {
		// The returned entry is not needed; the call only makes sure the owner's document lists
		// the user, creating both when missing.
		findUserElement(owner, userName);
	}

	/**
	 * Lists an invite request in the invited user's document and sends it to
	 * the invited user's DC sessions
	 */
	public final synchronized void addInviteRequest(String from, String to, String group, String address,
			String country) {
		Element userEl = findUserElement(to, from);
		userEl.setAttribute("g", group);
		userEl.setAttribute("ip", address);
		userEl.setAttribute("country", country);

		SessionGroup sg = getSessionGroup(to);
		if (sg != null) {
			Element usersEl = new Element("Users");
			// Cloned because userEl already belongs to the invited user's stored document.
			usersEl.addContent((Element) userEl.clone());
			sg.broadcast(new Document(usersEl));
		}
	}

	/**
	 * Does nothing when the owner has no document or no entry for the user.
	 */
	public final synchronized void removeBuddyRelation(String owner, String userName) {
		Document doc = getUserDocument(owner);
		Element userEl = findUserElement(doc, userName);
		if (userEl != null) {
			doc.getRootElement().removeContent(userEl);
		}
	}

	/**
	 * The owner's entry for the user, added to the owner's document when it has none
	 */
	private Element findUserElement(String owner, String userName) {
		// Creates and stores an empty "Users" document the first time an owner is touched.
		Document doc = getUserDocument(owner);
		if (doc == null) {
			doc = new Document(new Element("Users"));
			userDocuments.put(owner.toLowerCase(), doc);
		}
		Element userEl = findUserElement(doc, userName);
		if (userEl == null) {
			userEl = new Element("User");
			userEl.setAttribute("u", userName);
			doc.getRootElement().addContent(userEl);
		}
		return userEl;
	}

	/**
	 * Every child must carry a "u" attribute; the children created in this class always do. Names
	 * are matched case-insensitively.
	 */
	private static Element findUserElement(Document doc, String userName) {
		if (doc != null) {
			for (Iterator it = doc.getRootElement().getChildren().iterator(); it.hasNext();) {
				Element userEl = (Element) it.next();
				if (userEl.getAttributeValue("u").equalsIgnoreCase(userName)) {
					return userEl;
				}
			}
		}
		return null;
	}
}
