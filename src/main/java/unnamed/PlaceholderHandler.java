package unnamed;

import org.apache.log4j.Logger;

public class PlaceholderHandler {

	static {
		Logger.getLogger(PlaceholderHandler.class);
	}

	public PlaceholderHandler(ServerContext serviceContext) {

	}
}
