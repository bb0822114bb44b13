/*
 * Holds server settings as static state: a map with lowercase keys, filled by loadDefaults and
 * read through getSetting, plus fixed values served by their own getters. getSetting returns null
 * for every key until loadDefaults has run, because the map starts empty.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ServerConfig{
	private static Logger logger = Logger.getLogger(ServerConfig.class); 

	// Hold all our server settings
	private static Map settings = new HashMap();	
	private static String serverRoot = ".";

	private static int port = 80;
	private static String serverName = "Demo Http Server";
	private static String serverVersion = "1.0";
	
	private static String fileSeparator = System.getProperty("file.separator");
	/**
	 * Resolves to ../client on a system whose separator is '/'.
	 */
	private static String documentRoot = new StringBuffer("..").append(fileSeparator).append("client").toString();
	
	
	private static int timeout  = 30;
	private static int maxClients  = 500;
	private static String directoryIndex = "index.html index.htm";
	private static String serverAdmin = "support@server.example";
	private static String defaultType = "text/plain";
	private static String serverSignature = "off";
	private static int readBufferSize  = 1048576; 
	private static String returnDirListing = "off";
	private static String charset = "UTF-8";
	private static String lineSeparator = "\r\n";
	/**
	 * Built once when the class loads, giving text/html;charset=UTF-8.
	 */
	private static String htmlContentType="text/html;charset="+charset;
	/**
	 * Upload limit in bytes; the default equals 1024 kilobytes.
	 */
	private static int maxPostSize = 1048576;
	
	public static void loadDefaults() {
	// Load the default settings
		settings.put("serverroot", serverRoot);
		settings.put("port", String.valueOf(port));
		settings.put("servername", serverName);
		settings.put("documentroot", documentRoot);
		settings.put("timeout", String.valueOf(timeout));
		settings.put("maxclients", String.valueOf(maxClients));
		settings.put("directoryindex", directoryIndex);
		settings.put("serveradmin", serverAdmin);
		settings.put("defaulttype", defaultType);
		settings.put("serversignature", serverSignature);
		settings.put("readbuffersize", String.valueOf(readBufferSize));
		settings.put("returndirlisting", returnDirListing);
	}

	/**
	 * The argument is lowercased, so 'DocumentRoot' and 'documentroot' find the same entry.
	 */
	public static String getSetting(String theSetting) {
		return (String)settings.get(theSetting.toLowerCase());
	}
	
	public static String getServerName(){
		return serverName;
	}	
	
	public static String getServerVersion(){
		return serverVersion;
	}
	
	public static String getCharset(){
		return charset;
	}
	
	public static String getLineSeparator(){
		return lineSeparator;
	}
	
	public static String getHtmlContentType(){
		return htmlContentType;
	}

	public static int getMaxPostSize() {
		return maxPostSize;
	}

	/**
	 * Takes kilobytes and stores bytes, so 512 becomes 524288; arguments above 2097151 wrap past
	 * the int range.
	 */
	public static void setMaxPostSize(int maxPostSizeK) {
		ServerConfig.maxPostSize = maxPostSizeK*1024;
	}
	
	/**
	 * Updates both the field and the map entry, so getSetting("documentroot") sees the new path.
	 */
	public static void setDocumentRoot(String path){
		documentRoot = path;
		settings.put("documentroot",documentRoot);
	}
}
