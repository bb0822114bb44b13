/*
 * Holds the server's settings as static fields with built-in defaults, which loadConfiguration
 * overwrites from the XML file etc/fcserver.xml under the working directory. Loading also fills
 * CrossDomainPolicy.allowedDomains and writes defaults back into the file for optional http-server
 * and Global entries that are absent. Any failure while loading prints the error and ends the
 * process with status 1. initLogging builds a log4j setup from adminLogsPath and debugLogging, so
 * it logs under the configured path only when called after loadConfiguration. printStartupInfo
 * reads the loaded HTTP address and the isWindows flag to print a test URL.
 */
package com.alsara.jchat;

import com.alsara.core.util.ParsedRecord;
import com.alsara.core.util.Utilities;
import com.alsara.core.util.XmlFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.PropertyConfigurator;
import org.jdom.Document;
import org.jdom.Element;

import unnamed.CrossDomainPolicy;
import unnamed.IpRegionLookup;

public final class ServerConfig {

	public static boolean debugLogging = false;

	/**
	 * Default 300 (5 * 60); replaced by the required Global/user-timeout value.
	 */
	public static int userTimeout = 5 * 60;

	public static int userConnectionTimeout = 30;

	/**
	 * Replaced by the required Global/max-connection value.
	 */
	public static int maxConnection = 10000;

	public static String primaryServerIp = "localhost";

	public static int primaryServerPort = 51127;

	public static String secondaryServerIp = "localhost";

	public static int secondaryServerPort = 51128;

	/**
	 * True only when the secondary-server enable attribute reads ON in any letter case, so on or
	 * On also enable it.
	 */
	public static boolean secondaryServerEnabled = false;

	public static String httpServerIp = "localhsot";

	public static int httpServerPort = 51129;

	public static boolean httpServerEnabled = false;

	public static boolean showTestUrl = false;

	/**
	 * Defaults used only until the required Global message-handle-workers and listen-workers
	 * values are read.
	 */
	public static int messageHandleWorkers = 50;

	public static int listenWorkers = 20;

	public static int reserved = 0;

	public static String dataPath = "data";

	public static String ipToCountryFile = "ip-to-country.csv";

	public static IpRegionLookup ipRegionLookup = null;

	public static String fileSeparator = System.getProperty("file.separator");

	/** Platform line separator */
	private static String lineSeparator = System.getProperty("line.separator");


	/** System Config File */

	private static String configFilePath = "etc" + fileSeparator
										+ "fcserver.xml";

	/**
	 * Read from Global/admin-logs-path; initLogging creates this directory if needed and puts
	 * access.log and error.log in it.
	 */
	public static String adminLogsPath = "logs";

	private static String accessLogName = "access.log";

	private static String errorLogName = "error.log";

	public static Properties logProperties = null;



	/** all the system-config save in the config-document */

	private static Document serverConfigDocument = null;

	public static Utilities serverUtil = new Utilities();

	public static String encodedMarker = "u00D8:u00D4";

	/**
	 * Whole-hour offset from GMT taken from Global/time-zone after clamping to -12..13; 0 when the
	 * entry is absent.
	 */
	public static int timeZoneOffset = 0;

	public static String defaultTimeZoneId = "GMT";

	/**
	 * Default ../client, which is also written to the file when http-server has no documentRoot
	 * attribute or the attribute is blank.
	 */
	public static String documentRoot = ".." + fileSeparator + "client";

	/**
	 * Written back into the maxUPLoadSize attribute when the file lacks it.
	 */
	public static int maxUploadSize = 200;

	public static int httpListenWorkers = 20;

	/**
	 * Stays 0 when Global/max-connections-per-ip is absent; unlike the other optional Global
	 * entries, it is not written back to the file.
	 */
	public static int maxConnectionsPerIp = 0;

	public static int httpMessageHandleWorkers = 10;



	/**
	 * Set by loadConfiguration from os.name; printStartupInfo reads it to decide whether to write
	 * the shortcut file.
	 */
	private static boolean isWindows = false;

	/**
	 * requestShutdown sets it, and nothing in this class resets it.
	 */
	public static boolean shutdownRequested = false;

	public static void requestShutdown() {
		shutdownRequested = true;

	}

	public static void loadConfiguration() {

		String os = System.getProperty("os.name");
		// Compares the first three characters of os.name with win, ignoring case, so Windows 10
		// gives true and Linux gives false.
		isWindows = os.substring(0, 3).equalsIgnoreCase("win");

		try {

			//load the config xml file

			Document doc = XmlFiles.loadDocument(new File(configFilePath));
			// Kept so that later steps can add missing entries and save the same document back to
			// configFilePath.
			serverConfigDocument = doc;

			// A missing Connection element, or any required child or attribute below it, throws
			// NullPointerException, which the catch turns into exit status 1.
			Element config = doc.getRootElement()
					.getChild("Connection");

			Element primaryserver = config.getChild("primary-server");
			primaryServerIp = primaryserver.getAttribute("ip").getValue();
			primaryServerPort = Integer
					.parseInt(primaryserver.getAttribute("port").getValue());

			Element secondaryserver = config.getChild("secondary-server");
			secondaryServerIp = secondaryserver.getAttribute("ip").getValue();
			secondaryServerPort = Integer.parseInt(secondaryserver
					.getAttribute("port").getValue());
			secondaryServerEnabled = secondaryserver.getAttribute("enable")
					.getValue().toUpperCase().equals("ON");

			Element httpserver = config.getChild("http-server");
			httpServerIp = httpserver.getAttribute("ip").getValue();
			httpServerPort = Integer.parseInt(httpserver.getAttribute("port")
					.getValue());
			httpServerEnabled = httpserver.getAttribute("enable").getValue()
					.toUpperCase().equals("ON");
			// Converts separators to the platform's and drops one trailing separator: on Windows
			// ../client/ becomes ..\client, and elsewhere ..\web\ becomes ../web.
			if (httpserver.getAttribute("documentRoot") != null) {
				documentRoot = httpserver.getAttribute("documentRoot")
						.getValue();
				if (!documentRoot.trim().equals("")) {
					if (fileSeparator.equals("\\"))
						documentRoot = documentRoot.replaceAll("/", "\\\\");
					else
						documentRoot = documentRoot.replaceAll("\\\\", "/");
					if (documentRoot.substring(documentRoot.length() - 1)
							.equals(fileSeparator))
						documentRoot = documentRoot.substring(0, documentRoot
								.length() - 1);
				} else
					documentRoot = ".." + fileSeparator + "client";
				// Stores the normalized or defaulted value back, so the saved file matches the
				// value in use.
				httpserver.getAttribute("documentRoot").setValue(documentRoot);
			} else
				httpserver.setAttribute("documentRoot", documentRoot);
			// A non-numeric value throws NumberFormatException, which ends startup.
			if (httpserver.getAttribute("maxUPLoadSize") != null) {
				maxUploadSize = Integer.parseInt(httpserver.getAttribute(
						"maxUPLoadSize").getValue());
			} else
				httpserver.setAttribute("maxUPLoadSize",
						String.valueOf(maxUploadSize));

			// Saves the file every time, even when no attribute was added or changed.
			XmlFiles.saveToFile(serverConfigDocument, configFilePath);

			Element crossDomainPolicy = config.getChild("cross-domain-policy");

			// Each child element must carry a domain attribute; its value is added to the allowed
			// domains in document order.
			java.util.List domains = crossDomainPolicy.getChildren();

			String domain;
			for (int i = 0, size = domains.size(); i < size; i++) {
				Element eDomain = (Element) domains.get(i);
				domain = eDomain.getAttribute("domain").getValue();
				CrossDomainPolicy.allowedDomains.add(domain);
			}

			Element rootElement = serverConfigDocument.getRootElement();

			Element globalConfig = rootElement.getChild("Global");
			// get the message-handle-workers
			messageHandleWorkers = Integer.parseInt(globalConfig.getChild(
					"message-handle-workers").getText());
			// get the listen-workers

			listenWorkers = Integer.parseInt(globalConfig.getChild(
					"listen-workers").getText());
			// Optional entry: when it is absent, the default 20 is appended to Global and the file
			// is saved again, so the next start reads it from the file.
			if (globalConfig.getChild("http-listen-workers") != null)
				httpListenWorkers = Integer.parseInt(globalConfig.getChild(
						"http-listen-workers").getText());
			else {
				Element ele = new Element("http-listen-workers");
				ele.setText(String.valueOf(httpListenWorkers));
				globalConfig.addContent(ele);
				XmlFiles.saveToFile(serverConfigDocument, configFilePath);
			}

			// Uses the same add-and-save fallback as above, with the default 10.
			if (globalConfig.getChild("http-message-handle-workers") != null)
				httpMessageHandleWorkers = Integer.parseInt(globalConfig
						.getChild("http-message-handle-workers").getText());
			else {
				Element ele = new Element("http-message-handle-workers");
				ele.setText(String.valueOf(httpMessageHandleWorkers));
				globalConfig.addContent(ele);
				XmlFiles.saveToFile(serverConfigDocument, configFilePath);
			}

			maxConnection = Integer.parseInt(globalConfig.getChild(
					"max-connection").getText());
			userTimeout = Integer.parseInt(globalConfig.getChild(
					"user-timeout").getText());
			userConnectionTimeout = Integer.parseInt(globalConfig.getChild(
					"user-connection-timeout").getText());
			Integer.parseInt(globalConfig.getChild(
					"user-idle-timeout").getText());
			dataPath = globalConfig.getChild("data-path").getText();

			adminLogsPath = globalConfig.getChild("admin-logs-path").getText();

			if (globalConfig.getChild("max-connections-per-ip") != null) {
				maxConnectionsPerIp = Integer.parseInt(globalConfig.getChild(
						"max-connections-per-ip").getText());
			}

			int timeZones = 0;
			if (globalConfig.getChild("time-zone") != null) {

				timeZones = Integer.parseInt(globalConfig.getChild("time-zone")
						.getText());

				// Clamps to -12..13, so 20 becomes 13 and -15 becomes -12.
				if (timeZones < -12)
					timeZones = -12;
				else if (timeZones > 13)
					timeZones = 13;
				// Builds a GMT offset id: 5 gives GMT+5, -3 gives GMT-3 because the minus sign
				// comes from the number itself, and 0 stays GMT.
				String tid = "GMT";
				if (timeZones < 0)
					tid += timeZones;
				else if (timeZones > 0)
					tid += "+" + timeZones;
				System.out.println("System Timezone " + tid);
				TimeZone tz = TimeZone.getTimeZone(tid);
				// Changes the JVM-wide default time zone, which affects all later code that relies
				// on the default.
				TimeZone.setDefault(tz);
				timeZoneOffset = timeZones;
			} else {
				// When the entry is absent, appends time-zone 0, uses GMT and saves the file.
				Element ele = new Element("time-zone");
				timeZones = 0;
				ele.setText(String.valueOf(timeZones));
				globalConfig.addContent(ele);
				String tid = "GMT";
				System.out.println("System Timezone " + tid);
				TimeZone tz = TimeZone.getTimeZone(tid);
				TimeZone.setDefault(tz);
				timeZoneOffset = timeZones;
				XmlFiles.saveToFile(serverConfigDocument, configFilePath);
			}
			// Optional block; once it is present, the host, port, auth-user and auth-password
			// children are all required and port must be numeric, or startup ends.
			if (rootElement.getChild("Mail-smtp-server") != null) {
				Element mailserver = rootElement.getChild("Mail-smtp-server");
				String host = mailserver.getChild("host").getText();
				int port = Integer
						.parseInt(mailserver.getChild("port").getText());
				String user = mailserver.getChild("auth-user").getText();
				String password = mailserver.getChild("auth-password")
						.getText();
				ParsedRecord record = new ParsedRecord(host, port, user,
						password);
			}
		} catch (Exception exc) {
			// Handles every failure while loading the same way: prints the path and the message,
			// then ends the JVM with status 1.
			System.out.println("Load Server Configure File " + configFilePath
					+ " Error: " + exc.getMessage());
			System.out.println("Server Started failed");
			System.exit(1);

		}
	}

	/**
	 * Must run after loadConfiguration to log under the configured admin-logs-path; otherwise it
	 * uses the default logs directory.
	 */
	public static void initLogging() {

		File logFile = new File(adminLogsPath);
		// An existing path must be writable; otherwise mkdir creates it, which fails when a parent
		// directory is missing, and either failure ends the JVM with status 1.
		if (logFile.exists()) {
			boolean can = logFile.canWrite();
			if (!can) {
				System.out.println("Fatal Error: Log path: " + adminLogsPath
						+ " can't write");
				System.exit(1);
			}
		} else {
			boolean created = logFile.mkdir();
			if (!created) {
				System.out.println("Fatal Error: Data path: " + adminLogsPath
						+ " can't create");
				System.exit(1);
			}
		}

		logProperties = new Properties();

		// Debug mode adds a console appender for DEBUG and above alongside the two file appenders.
		if (debugLogging) {
			// Root level ALL lets every event through, so each appender's Threshold alone decides
			// what that appender writes.
			logProperties.put("log4j.rootLogger", "ALL, AInfo, AError, stdout");

			logProperties.put("log4j.appender.stdout",
					"org.apache.log4j.ConsoleAppender");
			logProperties.put("log4j.appender.stdout.layout",
					"org.apache.log4j.PatternLayout");
			logProperties.put("log4j.appender.stdout.layout.ConversionPattern",
					"%d{ISO8601} %-5p - %m%n");
			logProperties.put("log4j.appender.stdout.Threshold", "DEBUG");

		} else {
			logProperties.put("log4j.rootLogger", "ALL, AInfo, AError");
		}

		// AInfo takes INFO and above, so errors appear in access.log as well as error.log; it
		// rolls daily and renames old files with a .yyyy-MM-dd suffix.
		logProperties.put("log4j.appender.AInfo",
				"org.apache.log4j.DailyRollingFileAppender");
		logProperties.put("log4j.appender.AInfo.layout",
				"org.apache.log4j.PatternLayout");
		logProperties.put("log4j.appender.AInfo.layout.ConversionPattern",
				"%d{ISO8601} %-5p - %m%n");

		logProperties.put("log4j.appender.AInfo.File", adminLogsPath
				+ fileSeparator + accessLogName);
		logProperties.put("log4j.appender.AInfo.DatePattern",
				"'.'yyyy-MM-dd");
		logProperties.put("log4j.appender.AInfo.Threshold", "INFO");

		// AError keeps only ERROR and above, and it rolls by size once error.log grows past
		// 1024KB.
		logProperties.put("log4j.appender.AError",
				"org.apache.log4j.RollingFileAppender");
		logProperties.put("log4j.appender.AError.layout",
				"org.apache.log4j.PatternLayout");
		logProperties.put("log4j.appender.AError.layout.ConversionPattern",
				"%d{ISO8601} %-5p - %m%n");

		logProperties.put("log4j.appender.AError.File", adminLogsPath
				+ fileSeparator + errorLogName);
		logProperties.put("log4j.appender.AError.MaxFileSize", "1024KB");
		logProperties.put("log4j.appender.AError.Threshold",
				"ERROR");

		PropertyConfigurator.configure(logProperties);
	}

	/**
	 * The start banner always prints; the URL part runs only when showTestUrl is true.
	 */
	public static void printStartupInfo() {
		System.out.println("123 Web Messenger Server has been Started!");
		if (showTestUrl) {
			String serverIp = "localhost";
			// A * address falls back to the local host's IP, or to localhost when that can't be
			// resolved.
			if (httpServerIp.equals("*")) {
				try {
					serverIp = InetAddress.getLocalHost().getHostAddress();
				} catch (UnknownHostException e) {
				}
			} else
				serverIp = httpServerIp;
			String os = System.getProperty("os.name");
			// This local flag shadows the isWindows field: the local flag decides whether the URL
			// shows the real address, and the field decides whether the shortcut is written.
			boolean isWindows = os.toLowerCase().substring(0, 3).equals("win");
			// Only Windows gets a concrete address; other systems get a placeholder host and a
			// hint to replace it.
			String url = isWindows ? new StringBuffer("http://").append(
					serverIp).toString()
					: "http://<your_server_ip_address>";
			if (httpServerPort != 80)
				url += new StringBuffer(":").append(httpServerPort).toString();
			if (ServerConfig.isWindows) {
				// When a writable firstrun marker exists, writes ../standard.url as an Internet
				// Shortcut with [InternetShortcut] and URL= lines, overwriting any existing file;
				// write errors are ignored.
				File firstRun = new File("firstrun");
				if (firstRun.exists() && firstRun.canWrite())
					try {
						String str = new StringBuffer(
								"[InternetShortcut]").append(
								lineSeparator).toString();
						str += new StringBuffer("URL=").append(url)
								.toString();
						PrintWriter pw = new PrintWriter(
								new FileOutputStream(new StringBuffer("..")
										.append(fileSeparator).append(
												"standard.url").toString(),
										false));
						pw.println(str);
						pw.close();
					} catch (Exception exc) {
					}
			}
			// Deleting the marker afterwards limits the shortcut to the first start.
			File firstRun = new File("firstrun");
			if (firstRun.exists() && firstRun.canWrite())
				firstRun.delete();
			System.out.println(new StringBuffer(
					"You can open this url to test: ").append(url).toString());
			if (!isWindows)
				System.out.println("Replace <your_server_ip_address> with the real one");
		}
	}
}
