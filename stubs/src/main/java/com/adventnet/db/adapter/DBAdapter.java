// Stand-in for the persistence framework's DBAdapter: the adapter of a database that is not bundled.
package com.adventnet.db.adapter;

public class DBAdapter {

    public boolean isBundledDB() {
        return false;
    }
}
