// Stand-in for the FIPS framework's start: creates the handler and calls its phases in order.
package com.zoho.mickey.fips;

import com.adventnet.mfw.ConsoleOut;
import com.calvodex.servicedesk.tools.CommonFIPSHandler;

public final class ConfigureFIPS {

    private ConfigureFIPS() {
    }

    public static void run(final boolean isColdStart) throws Exception {
        final CommonFIPSHandler handler = new CommonFIPSHandler();
        handler.init(isColdStart);
        handler.preHandle();
        handler.configureDB();
        handler.configureJRE();
        handler.postHandle();
    }

    /** The optional first argument is isColdStart; a failure prints its message and exits 1. */
    public static void main(final String[] args) {
        try {
            run(args.length > 0 && Boolean.parseBoolean(args[0]));
        } catch (Exception e) {
            ConsoleOut.println("FIPS configuration failed: " + e.getMessage());
            System.exit(1);
        }
        ConsoleOut.println("FIPS configuration completed.");
    }
}
