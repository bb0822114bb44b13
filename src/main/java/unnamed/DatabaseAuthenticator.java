/*
 * Checks chat logins against a configurable SQL table through a connection pool. dbUrl, the table
 * and column names and driverClass must be set before initialize; the constructor also hands this
 * instance to four loader objects. initialize reads optional pool sizes, loads the driver, builds
 * and primes the pool, then runs a probe query to prove the table and columns exist. checkLogin
 * and userExists need a successful initialize, run the same select by user name, and always return
 * their connection through closeConnection.
 */
package unnamed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.jchat.ServerConfig;

import snaq.db.ConnectionPool;

/**
 * SQL Database table
 * 
 */
public class DatabaseAuthenticator {
    /**
     * Stays null until initialize gets past pool creation.
     */
    private ConnectionPool connectionPool;

    /**
     * poolSize, maxSize, initNum and expiryTime keep these defaults when the configuration has no
     * connection-pool element.
     */
    private int poolSize = 1;

    private int maxSize = 5;

    private int initNum = 1;

    private long expiryTime = 0;

    public String dbUrl;

    public String dbUser = "";

    public String dbPassword = "";

    public String tableName;

    public String userColumn;

    public String passwordColumn;

    /**
     * When true, the password column holds an MD5 hex string, and both sides are put into upper
     * case before comparing.
     */
    public boolean md5;

    public String driverClass;

    private static Logger LOG = Logger.getLogger(DatabaseAuthenticator.class);

    private ChatGroup group;

    public OracleConfigLoader oracleLoader;

    public MysqlConfigLoader mysqlLoader;

    public CommonDbConfigLoader commonLoader;

    public DbConfigLoader odbcLoader;

    public DatabaseAuthenticator(ChatGroup group) {
        this.group = group;
        odbcLoader = new DbConfigLoader(this);
        commonLoader = new CommonDbConfigLoader(this);
        mysqlLoader = new MysqlConfigLoader(this);
        oracleLoader = new OracleConfigLoader(this);
    }

    /**
     * init database authenticator
     * 
     * @param userTable
     */
    public final boolean initialize(Element userTable) {
        if (!readPoolConfig(userTable)) {
            return false;
        }

        // Load the class
        try {
            // Loading the class runs its static initializer. A missing or failing class makes
            // initialize return false.
            Class.forName(driverClass).newInstance();
        } catch (Exception e) {
            System.out.println(driverClass + " Driver error : " + e.getMessage());
            return false;
        }

        // init connection
        try {
            // The pool name comes from the group's logger prefix, so each group gets its own pool.
            ConnectionPool pool = new ConnectionPool("dbpool_" + this.group.getLoggerPrefix(), this.poolSize,
                    this.maxSize, this.expiryTime, this.dbUrl, this.dbUser, this.dbPassword);

            this.connectionPool = pool;

            // Opens initNum connections up front.
            this.connectionPool.init(this.initNum);
            this.logPoolStatus();

        } catch (Exception e) {
            System.out.println(dbUrl + " connection error : " + e.getMessage());
            return false;
        }

        // check user and password field
        try {

            String sql;

            // The probe binds the user value "test" and ignores the result. It only checks that
            // the concatenated table and column names form a query that runs.
            sql = "select " + this.passwordColumn + " from " + this.tableName + " where "
                    + this.userColumn + "=?";
            Connection conn = connectionPool.getConnection();
            PreparedStatement pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, "test");
            ResultSet result = pstmt.executeQuery();
            result.close();
            pstmt.close();
            conn.close();
            this.logPoolStatus();

            return true;
        } catch (Exception e) {
            System.out
                    .println("You database setting error , please check your user-table, username-field, password-field :"
                            + e.getMessage());
            return false;
        }
    }

    /**
     * Checks the password of a user.
     * 
     * @return 0 match, 1 wrong password, 4 no such user, 3 database error
     */
    public final int checkLogin(String userName, String password, boolean passwordHashed) {
        // Status codes: 0 means the passwords match, 1 means they differ, 4 means no row was
        // found, and 3 means any exception was thrown.
        int status;
        Connection connection = null;

        try {
            String userPassword;

            connection = connectionPool.getConnection();
            this.logPoolStatus();
            PreparedStatement statement = connection.prepareStatement("select "
                    + this.passwordColumn + " from " + this.tableName + " where " + this.userColumn
                    + "=?");
            statement.setString(1, userName);
            ResultSet result = statement.executeQuery();

            if (result.next()) {
                userPassword = result.getString(1);

                // Four cases. md5 on and a plain client password: the client value is hashed. md5
                // on and an already hashed client value: it is upper-cased. md5 off and a hashed
                // client value: the stored plain password is hashed and the client value is
                // upper-cased. md5 off and plain: the values are compared as they are.
                if (this.md5) {
                    if (!passwordHashed)
                        password = ServerConfig.serverUtil.md5Hex(password);
                    else
                        password = password.toUpperCase();
                    userPassword = userPassword.toUpperCase();
                } else {
                    if (passwordHashed) {
                        userPassword = ServerConfig.serverUtil.md5Hex(userPassword);

                        password = password.toUpperCase();
                    }
                }

                // String.equals is case-sensitive, so case only matches where a branch above
                // normalized it.
                status = password.equals(userPassword) ? 0 : 1;
            } else {
                status = 4;
            }
            result.close();
            statement.close();
        } catch (Exception e) {
            LOG.error("login falied, database error -- " + e.getMessage());
            // A null stored password in an md5 branch throws on toUpperCase and ends up here as
            // status 3.
            status = 3;
        } finally {
            closeConnection(connection);
        }
        return status;
    }

    /**
     * Returns true only if a row exists. A SQLException also gives false, the same as a missing
     * user; other runtime exceptions propagate after the connection is returned.
     */
    public final boolean userExists(String userName) {
        Connection connection = null;
        try {
            boolean userExists = false;
            connection = this.connectionPool.getConnection();
            this.logPoolStatus();

            PreparedStatement statement = connection.prepareStatement("select "
                    + this.passwordColumn + " from " + this.tableName + " where " + this.userColumn
                    + "=?");
            statement.setString(1, userName);
            ResultSet result = statement.executeQuery();

            if (result.next()) {
                userExists = true;
            }
            result.close();
            statement.close();
            return userExists;
        } catch (SQLException e) {
            LOG.error("check user infomation falied, database error -- " + e.getMessage());
            return false;
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * give a connection back to the pool and log its status
     */
    private void closeConnection(Connection connection) {
        // Accepts null so finally blocks can call it even when getConnection failed. Close errors
        // are ignored, and the pool status is logged either way.
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
        }
        this.logPoolStatus();
    }

    /**
     * get the path prefix of the group's database config files
     * 
     * @return path
     */
    public final String getDatabasePath() {
        // With separator "/" and prefix "g1", this returns "etc/database/g1_", and callers append
        // a file name to it.
        return "etc" + ServerConfig.fileSeparator + "database" + ServerConfig.fileSeparator + this.group.getLoggerPrefix()
                + "_";
    }

    /**
     * log database connection status
     */
    private void logPoolStatus() {
        LOG.debug("dbPool checkedOut: " + this.connectionPool.getCheckedOut() + " freeCount: "
                + this.connectionPool.getFreeCount() + " poolsize:"
                + this.connectionPool.getPoolSize() + " maxsize:" + this.connectionPool.getMaxSize());
    }

    private boolean readPoolConfig(Element userTable) {
        // If the element is absent, the defaults are kept and the method returns true. If it is
        // present but any child is missing or not a number, it returns false and initialize stops.
        // Fields parsed before the failure keep their new values.
        Element pool = userTable.getChild("connection-pool");
        // no config
        if (pool == null) {
            return true;
        }

        try {

            this.poolSize = Integer.parseInt(pool.getChild("pool-size").getText());
            this.maxSize = Integer.parseInt(pool.getChild("max-size").getText());
            this.initNum = Integer.parseInt(pool.getChild("init-num").getText());
            this.expiryTime = Long.parseLong(pool.getChild("expiry-time").getText());

        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
