/*
 * Gives the installation's folder paths through one shared instance, each ending in a separator.
 * Since every path follows user.dir at the moment of the call, setting that property redirects all
 * callers at once.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;

/**
 * Folders of the installation. Tools run from its bin folder, so the server home is the parent
 * of the working directory, read at each call.
 */
public final class SDDataManager {

    private static final SDDataManager INSTANCE = new SDDataManager();

    private SDDataManager() {
    }

    public static SDDataManager getInstance() {
        return INSTANCE;
    }

    /** The server home, ending with a separator. */
    public String getRootDir() {
        // For example, user.dir /opt/sd/bin has the parent /opt/sd, so on Unix this returns
        // /opt/sd/.
        return new File(System.getProperty("user.dir")).getParent() + File.separator;
    }

    /** The conf folder, ending with a separator. */
    public String getConfDir() {
        return getRootDir() + "conf" + File.separator;
    }
}
