/*
 * Fills a DatabaseAuthenticator's connection and user-table settings from an XML file, then asks
 * the authenticator to initialize against that table. The file path is the authenticator's
 * database path followed by a kind name and ".xml". Subclasses only choose the kind; the public
 * constructor uses "odbc".
 */
package unnamed;

import java.io.File;

import org.jdom.Element;

import com.alsara.core.util.XmlFiles;

/**
 * Reads the group's database file etc/database/&lt;group&gt;_&lt;kind&gt;.xml
 * into its DatabaseAuthenticator and connects it; ODBC by default
 * 
 */
public class DbConfigLoader {

	private DatabaseAuthenticator authenticator;

	private String kind;

	public DbConfigLoader(DatabaseAuthenticator authenticator) {
		this(authenticator, "odbc");
	}

	protected DbConfigLoader(DatabaseAuthenticator authenticator, String kind) {
		this.authenticator = authenticator;
		this.kind = kind;
	}

	/**
	 * Loads the settings and connects; throws when the group can't use the database
	 */
	public final void connect() throws ServiceException {
		// For example, a database path of etc/database/default_ with kind mysql reads
		// etc/database/default_mysql.xml.
		String path = new StringBuffer(authenticator.getDatabasePath()).append(kind).append(".xml").toString();
		Element root = XmlFiles.loadDocument(new File(path)).getRootElement();
		authenticator.driverClass = root.getChildText("driver");
		authenticator.dbUrl = root.getChildText("url");
		authenticator.dbUser = root.getChildText("user");
		authenticator.dbPassword = root.getChildText("password");
		Element userTable = root.getChild("user-table");
		authenticator.tableName = userTable.getChildText("table-name");
		authenticator.userColumn = userTable.getChildText("username-field");
		authenticator.passwordColumn = userTable.getChildText("password-field");
		// The user-table element must carry an md5 attribute; any value other than "on", in any
		// case, turns hashing off.
		authenticator.md5 = userTable.getAttributeValue("md5").equalsIgnoreCase("on");
		if (!authenticator.initialize(userTable)) {
			throw new ServiceException();
		}
	}
}
