/*
 * Holds one constant for the UEM integration; the private constructor keeps the class from being
 * instantiated.
 */
package com.calvodex.servicedesk.asset.util;

/** Settings shared with the bundled UEM integration. */
public final class DCBundlingUtil {

    /** The User-Agent sent with calls to the UEM server's API. */
    public static final String DC_USER_AGENT = "CalvoDex-ServiceDesk-UEM-Integration";

    private DCBundlingUtil() {
    }
}
