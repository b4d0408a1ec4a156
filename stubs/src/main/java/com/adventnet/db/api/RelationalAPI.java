// Stand-in for the persistence framework's RelationalAPI: the database adapter and the persistence connection.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

public final class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private Connection connection;

    private RelationalAPI() {
    }

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public DBAdapter getDBAdapter() {
        return "postgres".equals(PersistenceInitializer.getConfigurationValue("DBName")) ? new PostgresDBAdapter() : new DBAdapter();
    }

    /** The one persistence connection, opened from database_params.conf when none is open. */
    public Connection getConnection() throws Exception {
        // This stub shares one connection among callers and reopens it only once closed; the
        // framework's RelationalAPI gives each call a pooled connection.
        if (connection == null || connection.isClosed()) {
            final Properties dbConf = PersistenceInitializer.loadDBConf();
            final String password = PersistenceUtil.getDBPasswordProvider(dbConf.getProperty("DBName")).getPassword(dbConf.getProperty("password"));
            connection = DriverManager.getConnection(dbConf.getProperty("url"), dbConf.getProperty("username"), password);
        }
        return connection;
    }
}
