// Stand-in for the persistence framework's PersistenceUtil: the database password provider and edits of database_params.conf.
package com.adventnet.persistence;

import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.FileWriter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Properties;
import java.util.function.Consumer;

public final class PersistenceUtil {

    /** Turns a password as database_params.conf stores it into the plain one. */
    public interface DBPasswordProvider {
        String getPassword(String storedPassword) throws GeneralSecurityException;
    }

    private PersistenceUtil() {
    }

    /** Every database type stores its passwords encrypted with CryptoUtil. */
    public static DBPasswordProvider getDBPasswordProvider(final String dbType) {
        return CryptoUtil::decrypt;
    }

    public static void addKeyInDBConf(final String key, final String value) throws IOException {
        updateDBConf(properties -> properties.setProperty(key, value));
    }

    public static void removeKeyInDBConf(final String key) throws IOException {
        updateDBConf(properties -> properties.remove(key));
    }

    private static void updateDBConf(final Consumer<Properties> change) throws IOException {
        final Properties properties = PersistenceInitializer.loadDBConf();
        change.accept(properties);
        try (FileWriter writer = new FileWriter(PersistenceInitializer.getDBConfFile())) {
            properties.store(writer, null);
        }
    }
}
