// Stand-in for the persistence framework's initializer: settings from the installation's conf/database_params.conf, and module loading.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PersistenceInitializer {

    private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());

    private PersistenceInitializer() {
    }

    /** conf/database_params.conf of the server home, the parent of the working directory. */
    static File getDBConfFile() {
        return new File(new File(System.getProperty("user.dir")).getParentFile(), "conf" + File.separator + "database_params.conf");
    }

    public static Properties loadDBConf() {
        final Properties properties = new Properties();
        try (FileReader reader = new FileReader(getDBConfFile())) {
            properties.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    public static String getConfigurationValue(final String key) {
        return loadDBConf().getProperty(key);
    }

    /**
     * This stub loads nothing: it only checks the connection answers within 10 seconds and logs,
     * where the framework's initializer loads the module.
     */
    public static void loadModule(final String moduleName) throws Exception {
        if (!RelationalAPI.getInstance().getConnection().isValid(10)) {
            throw new SQLException("No persistence connection to load the module " + moduleName);
        }
        LOGGER.log(Level.INFO, "Loaded module {0}", moduleName);
    }
}
