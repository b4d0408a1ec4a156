// Stand-in for the FIPS framework's base handler: the installation's settings, the persistence connection and the PostgreSQL password changes.
package com.zoho.mickey.fips;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;

import java.io.File;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Properties;

public class DefaultFIPSHandler {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The server home, the parent of the working directory. */
    protected String serverHome;
    /** database_params.conf with the application password decrypted. */
    protected Properties dbProps;

    /** Reads the installation's database settings and opens the persistence connection. */
    public void init(final boolean isColdStart) throws Exception {
        serverHome = new File(System.getProperty("user.dir")).getParent();
        dbProps = PersistenceInitializer.loadDBConf();
        final String storedPassword = dbProps.getProperty("password");
        dbProps.setProperty("password", PersistenceUtil.getDBPasswordProvider(dbProps.getProperty("DBName")).getPassword(storedPassword));
        RelationalAPI.getInstance().getConnection();
    }

    /** The framework's own pre-handling: nothing to do for this installation. */
    public void preHandle() {
    }

    /** Moves the application's PostgreSQL user to a SCRAM-SHA-256 password. */
    public void configureDB() {
        if ("postgres".equals(dbProps.getProperty("DBName"))) {
            try {
                modifyPostgresUserAlgorithm(dbProps.getProperty("username"), dbProps.getProperty("password"));
            } catch (Exception e) {
                throw new RuntimeException("Error while changing the password algorithm of the database user", e);
            }
        }
    }

    /** The framework's own JRE changes: nothing to do for this installation. */
    public void configureJRE() {
    }

    /** The framework's own post-handling: nothing to do for this installation. */
    public void postHandle() {
    }

    /** A new random password of 20 characters for the user; the caller sets it in the database. */
    protected String changePasswordForUser(final String userType, final String oldPassword, final PostgresDBAdapter dbAdapter) {
        final byte[] random = new byte[15];
        RANDOM.nextBytes(random);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }

    /** Sets the user's password stored as SCRAM-SHA-256; the server quotes the bound name and password. */
    protected void modifyPostgresUserAlgorithm(final String userName, final String password) throws Exception {
        final Connection connection = RelationalAPI.getInstance().getConnection();
        try (Statement statement = connection.createStatement();
             PreparedStatement alterRole = connection.prepareStatement("SELECT format('ALTER ROLE %I PASSWORD %L', ?, ?)")) {
            statement.execute("SET password_encryption = 'scram-sha-256'");
            alterRole.setString(1, userName);
            alterRole.setString(2, password);
            try (ResultSet statementText = alterRole.executeQuery()) {
                statementText.next();
                statement.execute(statementText.getString(1));
            }
        }
    }
}
