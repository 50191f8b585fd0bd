/*
 * Hands out JDBC connections for the JdbcPlus appender straight from DriverManager, with no
 * pooling of its own. A static block registers a driver once when the class loads, each
 * getConnection call asks DriverManager for a connection to one fixed URL, and freeConnection
 * simply closes it.
 */
package net.zalnoren.common.logging.log4j.jdbcplus;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;

import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.jdbcplus.JDBCPoolConnectionHandler;

/**
 * <code>DbcpPoolConnectionHandler</code> uses the {@link DriverManager} to get the connections to the 
 * database.
 * 
 */
public class DbcpPoolConnectionHandler implements JDBCPoolConnectionHandler {

    /**
     * Register the driver at start up.
     */
    static {
        try {
            // A failure to load or create the driver is only logged, so class loading still
            // succeeds and the problem shows up later when getConnection fails.
            DriverManager.registerDriver((Driver)Class.forName(decrypt("")).newInstance());
        } catch (Exception e) {
            LogLog.error(decrypt(""), e);
        }
    }

    /* (non-Javadoc)
     * @see org.apache.log4j.jdbcplus.JDBCPoolConnectionHandler#freeConnection(java.sql.Connection)
     */
    public void freeConnection(Connection connection) throws Exception {
        connection.close();
    }

    /* (non-Javadoc)
     * @see org.apache.log4j.jdbcplus.JDBCPoolConnectionHandler#getConnection()
     */
    public Connection getConnection() throws Exception {
        return DriverManager.getConnection(decrypt(""));
    }

    /* (non-Javadoc)
     * @see org.apache.log4j.jdbcplus.JDBCPoolConnectionHandler#getConnection(java.lang.String, java.lang.String, java.lang.String)
     */
    public Connection getConnection(String url, String dbUser, String password) {
        try {
            // The url, dbUser and password arguments are not used; the connection always comes
            // from the fixed URL in the no-argument method.
            return getConnection();
        } catch (Exception e) {
            LogLog.error(decrypt(""), e);
        }
        // On failure the error is logged and null is returned instead of an exception, so callers
        // must check for null.
        return null;
    }

    // Decodes an obfuscated string literal.
    private static String decrypt(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 104;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }

}
