/*
 * Starts the chat server from etc/groups/default.xml. The file name gives the group name, and the
 * XML is parsed into a new ChatGroup that is registered only after every setting has been applied.
 * If the file is missing or fails to load, the process exits with status 1. Some defaults are
 * written back into the XML when the file lacks them, and older audio-video settings are moved to
 * a newer layout in the same way.
 */
package unnamed;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.XmlFiles;
import com.alsara.jchat.ServerConfig;

public class ChatServerLoader {
	
	private static Logger logger = Logger.getLogger(ChatServerLoader.class);
	
	/**
	 * Both failure paths call System.exit(1), so returning normally means the default group was
	 * registered.
	 */
	public static void startServer() {
		String fileName = new StringBuffer("etc").
		                       append(ServerConfig.fileSeparator).
		                       append("groups").
		                       toString();
		String configFileName;
		File configFile;
		
		// Check the site-wide configuration file
		configFileName = new StringBuffer(fileName).
		                      append(ServerConfig.fileSeparator).
		                      append("default.xml").
		                      toString();
		configFile = new File(configFileName);
		
		if (!configFile.exists()) {
			System.out.println(new StringBuffer("Start chat server failed: can not find ").
			                        append(configFileName).
			                        toString());
			System.exit(1);
		}
		
		if (!loadGroupFile(configFile)) {
			System.out.println(new StringBuffer("Start chat server failed: configuration file error ").
			                        append(configFileName).
			                        toString());
			System.exit(1);
		}
		
		logger.debug("Init the chat server");
	}
	
	/**
	 * Returns null if a group with this name is already started or the XML cannot be parsed. Parse
	 * errors are logged with the file and message.
	 */
	private static Document loadConfigDocument(File configFile, String groupName) {
		if (ChatGroup.isStarted(groupName)) {
			logger.error(new StringBuffer("Group ").
			              append(groupName).
			              append(" is already started, you can not start again").
			              toString());
			return null;
		}
		
		try {
			return XmlFiles.loadDocument(configFile);
		} catch (Exception e) {
			logger.error(new StringBuffer("read xml file error -- ").
			              append(configFile).
			              append(" -- ").
			              append(e.getMessage()).
			              toString(),
			             e);
		}
		return null;
	}
	
	/**
	 * The name must end exactly in ".xml". For "default.xml", lastIndexOf gives 7 and length minus
	 * 4 is 11 - 4 = 7, so the group is "default". For "a.xml.bak", pos 1 differs from 9 - 4 = 5,
	 * so it is rejected.
	 */
	private static boolean loadGroupFile(File configFile) {
		Document configDoc;
		String groupName;
		String fileName;
		int pos;
		
		fileName = configFile.getName();
		pos = fileName.lastIndexOf(".xml");
		
		if (pos < 0) {
			return false;
		}
		if (pos != fileName.length() - 4) {
			return false;
		}
		
		groupName = fileName.substring(0, pos);
		configDoc = loadConfigDocument(configFile, groupName);
		
		if (configDoc == null) {
			return false;
		}
		
		// A required element that is missing makes configureGroup throw, for example a
		// NullPointerException from getChild. That is logged at debug level only and reported as
		// false.
		try {
			return configureGroup(groupName, configDoc);
		} catch (Exception e) {
			logger.debug("Error to create new group -- ", e);
			return false;
		}
	}
	
	/**
	 * Reads each setting from the root element into a new ChatGroup and calls registerGroup last,
	 * so a throw at any step leaves nothing registered. modified collects the structural changes
	 * made to the document, so they are saved once at the end.
	 */
	private static boolean configureGroup(String groupName, Document configDoc) throws Exception {
		ChatGroup newGroup;
		
		// This check repeats the one in loadConfigDocument, guarding against a group started
		// between the two calls.
		if (ChatGroup.isStarted(groupName)) {
			return false;
		}
		
		newGroup = new ChatGroup(groupName);
		boolean modified = false;
		Element rootEl = configDoc.getRootElement();
		
		// Configure max connection of the ChatGroup
		newGroup.setMaxConnection(Integer.parseInt(rootEl.getChild("max-connection").getText()));
		
		// Configure max message length sent of the ChatGroup
		newGroup.setMaxMessageLength(Integer.parseInt(rootEl.getChild("max-message-length").getText()));
		
		// Configure key used to validate user
		newGroup.setSiteKey(rootEl.getChild("site-key").getText());
		
		// Configure the way to integrate other databases
		String dbType = rootEl.getChild("integrated-other-database").getText().toUpperCase();
		
		// The type is matched after toUpperCase, so it is case-insensitive. NONE gives 0, MYSQL 1,
		// ORACLE 2, COMMON 3, URL 4 and ODBC 5. Any other value makes no setIntegratedDatabase
		// call. Each database type except NONE and URL connects its loader here, so a connection
		// failure aborts the whole group.
		if (dbType.equals("NONE")) {
			newGroup.setIntegratedDatabase(0);
		} else if (dbType.equals("MYSQL")) {
			newGroup.setIntegratedDatabase(1);
			newGroup.databaseAuth.mysqlLoader.connect();
		} else if (dbType.equals("ORACLE")) {
			newGroup.setIntegratedDatabase(2);
			newGroup.databaseAuth.oracleLoader.connect();
		} else if (dbType.equals("COMMON")) {
			newGroup.setIntegratedDatabase(3);
			newGroup.databaseAuth.commonLoader.connect();
		} else if (dbType.equals("URL")) {
			newGroup.setIntegratedDatabase(4);
			Element authUrlEl = rootEl.getChild("auth-url");
			newGroup.setAuthUrl(authUrlEl.getText());
			
			// A charset is checked by encoding a sample string. URLEncoder throws
			// UnsupportedEncodingException for an unknown name, which stops the group with false.
			Attribute charsetAttr = authUrlEl.getAttribute("charset");
			if (charsetAttr != null) {
				String charset = charsetAttr.getValue();
				try {
					URLEncoder.encode("test", charset);
				} catch (UnsupportedEncodingException e2) {
					logger.error(new StringBuffer("error auth-url charset:").
					              append(charset).
					              toString());
					System.out.println(new StringBuffer("error auth-url charset:").
					                   append(charset).
					                   toString());
					return false;
				}
				newGroup.setAuthUrlCharset(charset);
			} else {
				// When the charset attribute is absent, UTF-8 is written into the file at once.
				// setAuthUrlCharset is not called on this path.
				authUrlEl.setAttribute("charset", "UTF-8");
				XmlFiles.saveToFile(configDoc, newGroup.getConfigPath());
			}
		} else if (dbType.equals("ODBC")) {
			newGroup.setIntegratedDatabase(5);
			newGroup.databaseAuth.odbcLoader.connect();
		}
		
		// Configure users of the ChatGroup
		Element userEl = rootEl.getChild("Users").getChild("admin");
		// Each child of Users/admin must carry name, passwd and md5 attributes. md5 counts as on
		// only for "on" in any case. Admin names are reserved as written, while ReservedUserName
		// entries below are uppercased.
		List userList = userEl.getChildren();
		for (int i = 0, n = userList.size(); i < n; i++) {
			Element thisUserEl = (Element) userList.get(i);
			
			String username = thisUserEl.getAttribute("name").getValue();
			String password = thisUserEl.getAttribute("passwd").getValue();
			boolean isMD5 = thisUserEl.getAttribute("md5").getValue().toLowerCase().equals("on");
			UserCredential credential = new UserCredential(username, password, isMD5);
			
			newGroup.addReservedName(username);
			newGroup.addAdmin(credential);
		}
		
		// Configure reserved names of the ChatGroup
		Element reservedUserNameEl = rootEl.getChild("Users").getChild("ReservedUserName");
		List reservedNameList = reservedUserNameEl.getChildren();
		for (int i = 0, n = reservedNameList.size(); i < n; i++) {
			Element thisUserNameEl = (Element) reservedNameList.get(i);
			String thisName = thisUserNameEl.getText();
			
			newGroup.addReservedName(thisName.toUpperCase());
		}
		
		// Configure filter words of the ChatGroup
		Element filterWordsEl = rootEl.getChild("FilterWords");
		// The replace attribute is required. Each filter word is URL-encoded as UTF-8 before it is
		// added, and loadFilterWords runs only after all the words are in.
		newGroup.setFilterReplace(filterWordsEl.getAttribute("replace").getValue());
		List wordsList = filterWordsEl.getChildren();
		for (int i = 0, n = wordsList.size(); i < n; i++) {
			Element thisWordEl = (Element) wordsList.get(i);
			String thisWord = thisWordEl.getText();
			
			newGroup.addFilterWord(URLEncoder.encode(thisWord, "UTF-8"));
		}
		newGroup.loadFilterWords();
		
		// Configure the session path
		String sessionPath;
		Element sessionPathEl = rootEl.getChild("session-path");
		// When session-path is absent, the default "../client/session/" is appended to the
		// document and saved immediately.
		if (sessionPathEl != null) {
			sessionPath = sessionPathEl.getText();
		} else {
			sessionPath = "../client/session/";
			rootEl.addContent(new Element("session-path").setText(sessionPath));
			XmlFiles.saveToFile(configDoc, newGroup.getConfigPath());
		}
		
		// Separators are turned into the platform's own, and a trailing one is ensured. On
		// Windows, "../client/session" becomes "..\client\session\". The regex "\\\\" matches one
		// backslash, and the replacement "\\\\" inserts one. An empty path is left empty.
		if (!sessionPath.equals("")) {
			if (ServerConfig.fileSeparator.equals("\\")) {
				sessionPath = sessionPath.replaceAll("/", "\\\\");
			} else {
				sessionPath = sessionPath.replaceAll("\\\\", "/");
			}
			
			if (!sessionPath.substring(sessionPath.length() - 1).equals(ServerConfig.fileSeparator)) {
				sessionPath += ServerConfig.fileSeparator;
			}
		}
		newGroup.setSessionPath(sessionPath);
		
		// Runs after the session path is set. GroupSupport.init configures the access log, cleans
		// XML files and loads both ban lists through BanListLoader.
		newGroup.support.init();
		
		// Configure message logs enabled
		Element messageLogEl = rootEl.getChild("message-logs");
		
		boolean messageLogsEnabled = messageLogEl.getAttribute("enable").getValue().toLowerCase().equals("on");
		newGroup.setMessageLogsEnabled(messageLogsEnabled);
		
		if (messageLogsEnabled) {
			// Configure root url
			String messageRootUrl = messageLogEl.getChild("message-root-url").getText();
			
			if (!messageRootUrl.equals("") &&
			         !messageRootUrl.substring(messageRootUrl.length() - 1).equals("/")) {
				messageRootUrl += "/";
			}
			newGroup.setMessageRootUrl(messageRootUrl);
			
			// Configure path
			String messagePath = null;
			messagePath = messageLogEl.getChild("message-path").getText();
			// The same separator normalization as the session path, applied only to a non-empty
			// path.
			if (!messagePath.equals("")) {
				if (ServerConfig.fileSeparator.equals("\\")) {
					messagePath = messagePath.replaceAll("/", "\\\\");
				} else {
					messagePath = messagePath.replaceAll("\\\\", "/");
				}
				
				if (!messagePath.equals("") &&
				         !messagePath.substring(messagePath.length() - 1).equals(ServerConfig.fileSeparator)) {
					messagePath += ServerConfig.fileSeparator;
				}
			}
			newGroup.setMessagePath(messagePath);
			
			// The message log folder is prepared only when logging is enabled and after the path
			// has been set.
			newGroup.support.initMessageLogs();
		}
		
		newGroup.setTimeZoneOffset(ServerConfig.timeZoneOffset);
		newGroup.setDefaultTimeZoneId(ServerConfig.defaultTimeZoneId);
		
		// Configure audio-video
		String mediaUri = "rtmp:/livechat";
		// The older flashcom-audio-video element is moved into a new Modules element and renamed
		// audio-video. Its targetURI becomes the starting media URI and is dropped from the
		// element.
		Element el = rootEl.getChild("flashcom-audio-video");
		if (el != null) {
			mediaUri = el.getAttribute("targetURI").getValue();
			
			rootEl.removeChild("flashcom-audio-video");
			el.setName("audio-video");
			el.removeAttribute("targetURI");
			Element modulesEl = new Element("Modules");
			
			modulesEl.addContent(el);
			rootEl.addContent(modulesEl);
			
			modified = true;
		}
		
		// A file with no Modules element gets one containing audio-video with enable="Off", so the
		// lookups below always find an element.
		el = rootEl.getChild("Modules");
		if (el == null) {
			el = new Element("Modules");
			Element audioVideoEl = new Element("audio-video");
			audioVideoEl.setAttribute("enable", "Off");
			el.addContent(audioVideoEl);
			rootEl.addContent(el);
			modified = true;
		}
		
		Element audioVideoEl = el.getChild("audio-video");
		boolean audioVideoEnabled = audioVideoEl.getAttribute("enable").getValue().equalsIgnoreCase("on");
		if (audioVideoEnabled && !ServerConfig.shutdownRequested) {
			audioVideoEnabled = false;
			System.out.println(new StringBuffer("Warning: You don't have the audio-video module license to set audio-video to \"On\" --  ").
			                        append(groupName).
			                        append(".xml").
			                        toString());
			logger.warn("You don't have the audio-video module license, can' set audio-video to \"on\"");
		}
		newGroup.setAudioVideoEnabled(audioVideoEnabled);
		
		// An existing flash-media-server element supplies the URI. Otherwise one is created from
		// the migrated or default URI, and an empty value falls back to "rtmp:/livechat".
		if (el.getChild("flash-media-server") != null) {
			mediaUri = el.getChild("flash-media-server").getAttribute("targetURI").getValue();
		} else {
			Element flashMediaServerEl = new Element("flash-media-server");
			if (mediaUri.equals("")) {
				mediaUri = "rtmp:/livechat";
			}
			flashMediaServerEl.setAttribute("targetURI", mediaUri);
			el.addContent(flashMediaServerEl);
			modified = true;
		}
		newGroup.setFlashMediaServer(mediaUri);
		
		// A single save covers the migration and the defaults added in this section.
		if (modified) {
			XmlFiles.saveToFile(configDoc, newGroup.getConfigPath());
		}
		
		ChatGroup.registerGroup(newGroup, groupName);
		
		return true;
	}
}
