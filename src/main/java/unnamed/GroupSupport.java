package unnamed;

import java.io.IOException;

import org.apache.log4j.Logger;

public class GroupSupport extends StringReplacer {
	
	private static Logger logger = Logger.getLogger(GroupSupport.class);
	
	private ChatGroup server;
	
	public GroupSupport(ChatGroup server) {
		this.server = server;
	}
	
	/**
	 * Starts the group's access log, cleans its session files and loads its ban lists
	 */
	public final void init() throws IOException {
		server.logConfigurator.configureAccessLog();
		server.logConfigurator.cleanXmlFiles();
		BanListLoader banLoader = new BanListLoader(server);
		// Type 1 loads banned user names. 2 loads banned addresses, as does any value other than
		// 1.
		banLoader.loadBans(1);
		banLoader.loadBans(2);
		logger.debug(new StringBuffer("Group ").append(server.getLoggerPrefix()).append(" initialized").toString());
	}
	
	/**
	 * Prepares the folder of the message logs
	 */
	public final void initMessageLogs() {
		server.logConfigurator.initMessageDir();
	}
}
