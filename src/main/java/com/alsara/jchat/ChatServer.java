/*
 * Starts the server process in a fixed order: configuration and logging, then the data folders,
 * the web settings, the two message dispatch pools, the monitors, and last the listeners. Startup
 * exits with status 1 when the data folders can't be prepared. The TCP listener on the primary
 * address always starts; the secondary and HTTP ones start only when enabled. With HTTP on, the
 * main thread blocks in join until the HTTP thread ends, and only then prints the startup
 * information.
 */
package com.alsara.jchat;

import com.alsara.core.util.ThreadPool;

import unnamed.ChatServerLoader;
import unnamed.ConnectionMonitor;
import unnamed.CrossDomainPolicy;
import unnamed.HttpServerThread;
import unnamed.IdleMonitor;
import unnamed.IpRegionLookup;
import unnamed.LogConfigurator;
import unnamed.Session;
import unnamed.TcpServerStarter;

/**
 * Starts the 123 Web Messenger Server from its folder
 * 
 */
public final class ChatServer {

	public static void main(String[] args) throws InterruptedException {
		ServerConfig.loadConfiguration();
		ServerConfig.initLogging();
		if (!LogConfigurator.ensureDataDirs()) {
			System.out.println("Server Started failed");
			System.exit(1);
		}

		unnamed.ServerConfig.loadDefaults();
		unnamed.ServerConfig.setDocumentRoot(ServerConfig.documentRoot);
		unnamed.ServerConfig.setMaxPostSize(ServerConfig.maxUploadSize);

		ServerConfig.ipRegionLookup = new IpRegionLookup();
		new CrossDomainPolicy();

		// Both pools are put into Session's static fields and started before any listener starts,
		// so sessions opened by the listeners find them already in place.
		Session.dispatcher = new ThreadPool(ServerConfig.messageHandleWorkers);
		Session.dispatcher.start();
		Session.httpDispatcher = new ThreadPool(ServerConfig.httpMessageHandleWorkers);
		Session.httpDispatcher.start();

		ChatServerLoader.startServer();
		new ConnectionMonitor();
		new IdleMonitor();

		new TcpServerStarter(ServerConfig.primaryServerIp, ServerConfig.primaryServerPort,
				ServerConfig.listenWorkers).run();
		if (ServerConfig.secondaryServerEnabled) {
			new TcpServerStarter(ServerConfig.secondaryServerIp, ServerConfig.secondaryServerPort,
					ServerConfig.listenWorkers).run();
		}
		if (ServerConfig.httpServerEnabled) {
			HttpServerThread httpServer = new HttpServerThread(ServerConfig.httpServerIp,
					ServerConfig.httpServerPort, ServerConfig.httpListenWorkers);
			httpServer.start();
			httpServer.join();
			// the tcp server, started first, left the startup lines to the http server
			ServerConfig.printStartupInfo();
		}
	}
}
