package unnamed;

import org.apache.log4j.Logger;

public class GroupSupport extends StringReplacer {
	
	private static Logger logger = Logger.getLogger(GroupSupport.class);
	
	public GroupSupport(ChatGroup server) {}
}
