/*
 * Stand-in for the connection handler interface of the log4j JDBCAppender-plus, which no registry
 * serves: only the methods that the library's handler implements.
 */
package org.apache.log4j.jdbcplus;

import java.sql.Connection;

public interface JDBCPoolConnectionHandler {
    Connection getConnection() throws Exception;

    Connection getConnection(String url, String user, String password) throws Exception;

    void freeConnection(Connection connection) throws Exception;
}
