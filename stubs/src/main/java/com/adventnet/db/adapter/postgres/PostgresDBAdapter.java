// Stand-in for the persistence framework's PostgreSQL adapter: bundled or not as database_params.conf says.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.persistence.PersistenceInitializer;

public class PostgresDBAdapter extends DBAdapter {

    @Override
    public boolean isBundledDB() {
        return Boolean.parseBoolean(PersistenceInitializer.getConfigurationValue("bundledDB"));
    }
}
