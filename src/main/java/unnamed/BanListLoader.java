/*
 * Reads a group's ban files from its data folder and applies each entry to the ChatGroup.
 * Usernames are banned by name, and other lines are resolved to addresses and banned by address.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;

import com.alsara.jchat.ServerConfig;

/**
 * Reads and applies the ban lists of the one ChatGroup passed to the constructor.
 */
public final class BanListLoader {
	
	private ChatGroup server;

	public BanListLoader(ChatGroup server) {
		this.server = server;
	}

	/**
	 * Type 1 reads ban_user.txt, and any other value reads ban_ip.txt. If the file does not exist,
	 * nothing happens.
	 */
	public final void loadBans(int type) throws IOException {
		String file = type == 1 ? "ban_user.txt" : "ban_ip.txt";
		String path = new StringBuffer(server.getDataPath()).
		                   append(ServerConfig.fileSeparator).
		                   append(file).
		                   toString();
		
		File banFile = new File(path);
		if (!banFile.exists()) {
			return;
		}
		
		FileInputStream is = new FileInputStream(path);
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line;
		
		while ((line = reader.readLine()) != null) {
			// Only fully empty lines are skipped. A line of spaces is still treated as an entry.
			if (!line.equals("")) {
				if (type == 1) {
					// Usernames are uppercased before the check and the ban, so bans match
					// regardless of case.
					if (!server.isUserBanned(line.toUpperCase()))
						server.banUser(line.toUpperCase());
				} else {
					// getByName accepts host names as well as literal addresses. An entry that
					// cannot be resolved throws UnknownHostException, which is an IOException, out
					// of this method.
					InetAddress address = InetAddress.getByName(line);
					if (!server.isBanned(address))
						server.banAddress(address);
				}
			}
		}
		
		reader.close();
		is.close();
	}
}
