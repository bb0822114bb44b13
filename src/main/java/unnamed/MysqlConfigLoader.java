package unnamed;

/**
 * Reads and connects the group's mysql database file
 * 
 */
public final class MysqlConfigLoader extends DbConfigLoader {

	public MysqlConfigLoader(DatabaseAuthenticator authenticator) {
		// Reads the file ending in "mysql.xml"; everything else works as in DbConfigLoader.
		super(authenticator, "mysql");
	}
}
