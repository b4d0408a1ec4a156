/*
 * Opens JDBC connections from the settings that PersistenceInitializer.loadDBConf returns, passing
 * the stored password through the password provider for the named database. Every connection it
 * opens is also kept in a static list, so shutDownDB can later close them all at once.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Connections to the application database for tools that run while the server is stopped,
 * opened from conf/database_params.conf.
 */
public final class ConnectionUtil {

    /**
     * This is false by default, so shutDownDB does nothing until a caller sets it to true.
     */
    public static boolean stopDBServer;

    /**
     * The list is shared by all callers and is not synchronized. A connection that its caller has
     * already closed stays listed until shutDownDB clears the list.
     */
    private static final List<Connection> OPENED = new ArrayList<>();

    private ConnectionUtil() {
    }

    public static Connection getConnection(final String dbName) throws Exception {
        final Properties dbConf = PersistenceInitializer.loadDBConf();
        // The stored password property is not handed to the driver directly: the provider for
        // dbName turns it into the value the driver receives.
        final String password = PersistenceUtil.getDBPasswordProvider(dbName).getPassword(dbConf.getProperty("password"));
        final Connection connection = DriverManager.getConnection(dbConf.getProperty("url"), dbConf.getProperty("username"), password);
        OPENED.add(connection);
        return connection;
    }

    /**
     * Closes the connections opened here when stopDBServer is set. The database server itself is
     * the machine's service, which this tool does not stop.
     */
    public static void shutDownDB() throws SQLException {
        if (stopDBServer) {
            for (Connection connection : OPENED) {
                // Under JDBC, closing a connection that is already closed is a no-op, so
                // connections closed earlier by their callers don't make this loop fail.
                connection.close();
            }
            OPENED.clear();
        }
    }
}
