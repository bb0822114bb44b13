/*
 * Stores per-user block lists as XML files in the group's data folder. Each file is named by the
 * first nine characters of md5Hex of the blocking user's name. Each user element holds the target
 * in u, the start time in ms in st, and the duration in ms in t.
 */
package unnamed;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.XmlFiles;
import com.alsara.jchat.ServerConfig;

public class UserBlockManager {
	
	private static Logger logger = Logger.getLogger(UserBlockManager.class);
	private ChatGroup server;
	
	public UserBlockManager(ChatGroup server) {
		this.server = server;
	}

	/**
	 * Re-blocking a target whose name matches case-insensitively resets its start and duration
	 * instead of adding a second entry. Two hours gives a duration of 2 × 60 × 60 × 1000 =
	 * 7,200,000 ms. Hours of 0 stores 0, which isBlocked treats as permanent. Errors are logged,
	 * not thrown.
	 */
	public final void blockUser(String userName, String target, long hours) {
		try {
			Document blockDoc = null;
			long now = System.currentTimeMillis();
			long duration = hours * 60 * 60 * 1000;
			String userCode = ServerConfig.serverUtil.md5Hex(userName).substring(0, 9);
			String blockPath = server.getDataPath() + ServerConfig.fileSeparator + userCode + ".xml";
			File blockFile = new File(blockPath);
			
			if (blockFile.exists()) {
				blockDoc = XmlFiles.loadDocument(blockFile);
				Element rootEl = blockDoc.getRootElement();
				List users = rootEl.getChildren();
				boolean exists = false;
				
				Element user;
				for (Iterator itr = users.iterator(); itr.hasNext();) {
					user = (Element) itr.next();
					
					if (user.getAttribute("u").getValue().equalsIgnoreCase(target)) {
						user.setAttribute("st", String.valueOf(now));
						user.setAttribute("t", String.valueOf(duration));
						exists = true;
						break;
					}
				}
				
				if (!exists) {
					user = new Element("user");
					user.setAttribute("u", target);
					user.setAttribute("st", String.valueOf(now));
					user.setAttribute("t", String.valueOf(duration));
					rootEl.addContent(user);
				}
			} else {
				Element blockEl = new Element("block");
				
				Element user = new Element("user");
				user.setAttribute("u", target);
				user.setAttribute("st", String.valueOf(now));
				user.setAttribute("t", String.valueOf(duration));
				blockEl.addContent(user);
				
				blockDoc = new Document(blockEl);
			}
			
			XmlFiles.saveToFile(blockDoc, blockPath);
		} catch (Exception e) {
			logger.error(new StringBuffer("block user error -- ").append(userName).append(" -- ").append(e).toString());
		}
	}
	
	/**
	 * Looks in the file keyed by target for an entry naming userName, so it answers whether target
	 * has blocked userName. A duration of 0 means blocked forever. Otherwise the entry stays valid
	 * while now - st <= t.
	 */
	public final boolean isBlocked(String userName, String target) {
		try {
			Document blockDoc = null;
			Element rootEl = null;
			List users = null;
			long now = System.currentTimeMillis();
			long startTime = 0;
			long duration = 0;
			String userCode = ServerConfig.serverUtil.md5Hex(target).substring(0, 9);
			String blockPath = server.getDataPath() + ServerConfig.fileSeparator + userCode + ".xml";
			File blockFile = new File(blockPath);
			
			if (blockFile.exists()) {
				blockDoc = XmlFiles.loadDocument(blockFile);
				rootEl = blockDoc.getRootElement();
				users = rootEl.getChildren();
				
				Element user;
				for (Iterator itr = users.iterator(); itr.hasNext();) {
					user = (Element) itr.next();
					
					if (user.getAttribute("u").getValue().equalsIgnoreCase(userName)) {
						startTime = Long.parseLong(user.getAttribute("st").getValue());
						duration = Long.parseLong(user.getAttribute("t").getValue());
						if (duration == 0) return true;
						if (now - startTime <= duration) return true;
						
						// An expired entry is removed and the file is saved, so later checks skip
						// it. Any exception, such as a missing attribute, yields false.
						rootEl.removeContent(user);
						XmlFiles.saveToFile(blockDoc, blockPath);
						return false;
					}
				}
			}
			
			return false;
		} catch (Exception e) {
			return false;
		}
	}
}
