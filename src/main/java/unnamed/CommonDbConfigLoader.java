package unnamed;

/**
 * Reads and connects the group's common database file
 * 
 */
public final class CommonDbConfigLoader extends DbConfigLoader {

	public CommonDbConfigLoader(DatabaseAuthenticator authenticator) {
		super(authenticator, "common");
	}
}
