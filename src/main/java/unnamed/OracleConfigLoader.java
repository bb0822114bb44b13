package unnamed;

/**
 * Reads and connects the group's oracle database file
 * 
 */
public final class OracleConfigLoader extends DbConfigLoader {

	public OracleConfigLoader(DatabaseAuthenticator authenticator) {
		// Reads the file ending in "oracle.xml"; everything else works as in DbConfigLoader.
		super(authenticator, "oracle");
	}
}
