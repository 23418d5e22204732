/*
 * Holds app-wide constants: the shared-preference file name and keys, default country, region and
 * domain for the tunnel server, web addresses, moving-average and signal-bar thresholds, timing
 * values and negative tunnel error codes.
 */
package com.syneren.tunneling.util;

public class Constants {

    /**
     * Preference key; the stored string, not the constant name, is what saved values are found by,
     * so changing the string orphans them.
     */
    public static final String LAST_SUCCESSFUL_MOVING_AVERAGE = "las_success_moving_avg_pref_key";
    // Default tunnel server country
    public static final String DEFAULT_VALUE_COUNTRY = "North America";
    // Default tunnel server region
    public static final String DEFAULT_VALUE_REGION = "West";
    // Default tunnel server domain
    public static final String DEFAULT_VALUE_DOMAIN = "us-west-1.tunnelvendor.example";
    /**
     * Preference key for the selected domain; keep the string stable, since saved values are
     * looked up by it.
     */
    public static final String SELECTED_DOMAIN_KEY = "selected_domain_pref_key";
    // Licensing URL
    public static final String LICENSING_URL = "http://licensing.tunnelvendor.example/";

    // -- News feed web service path --
    public static final String NEWS_FEED_WS_SOURCE = "wp-json/wp/v2/posts";
    public static final String SYNEREN_WEBSITE_URL = "https://tunnelvendor.example/";
    public static final String PRIVACY_POLICY_URL = "https://tunnelvendor.example/wp-content/uploads/privacy-policy.pdf";
    public static final String NEWS_FEED_POST_KEY = "SPECIFIC_POST";

    // Shared preferences file name
    public static final String TUNNEL_SHAREDPREF_FILE = "tunnel_pref";

    /**
     * Preference keys for the client address, server address and ping round-trip time.
     */
    public static final String TUNNEL_CLIENT_IP = "tunnel_client_ip";
    public static final String TUNNEL_SERVER_IP = "tunnel_server_ip";
    public static final String TUNNEL_PING_RTT = "tunnel_ping_rtt";

    /**
     * Read by ExpandableListDataPump from TUNNEL_SHAREDPREF_FILE with an empty-string default to
     * find the currently selected server by country and display region.
     */
    public static final String SELECTED_COUNTRY_KEY = "selected_country_pref_key";
    public static final String SELECTED_REGION_KEY = "selected_region_pref_key";

    // Moving average ranges for the signal strength
    public static final double MOVING_AVERAGE_POSITION_0_RANGE = 0;
    /**
     * Thresholds rise from position 0 to 3: the first step is 0.005, the next two 0.0025 each.
     */
    public static final double MOVING_AVERAGE_POSITION_1_RANGE = 0.005;
    public static final double MOVING_AVERAGE_POSITION_2_RANGE = 0.0075;
    public static final double MOVING_AVERAGE_POSITION_3_RANGE = 0.01;

    // -- Signal strength bar ranges --
    public static final float SIGNAL_STRENGTH1_START_RANGE = 0.00f;
    /**
     * Bands 1 to 3 each end 0.01 below the next band's start; band 4 has only a start, so it is
     * open-ended from 1.00 upward.
     */
    public static final float SIGNAL_STRENGTH1_END_RANGE = 0.49f;
    public static final float SIGNAL_STRENGTH2_START_RANGE = 0.50f;
    public static final float SIGNAL_STRENGTH2_END_RANGE = 0.74f;
    public static final float SIGNAL_STRENGTH3_START_RANGE = 0.75f;
    public static final float SIGNAL_STRENGTH3_END_RANGE = 0.99f;
    public static final float SIGNAL_STRENGTH4_START_RANGE = 1.00f;

    /**
     * Zero means no error; every tunnel error code below is negative.
     */
    public static final int no_error = 0;
    public static final int WEBVIEW_WAITING_TIME_BEFORE_RELOAD = 15;
    public static final int BOOST_STRENGTH_UPDATE_DURATION = 10;

    public static final String VER_NAME = "Release";
    //	-------------------------------- TUNNEL ERRORS -------------------------------------------
    public static final int error_initfailed = -1;
    public static final int error_invalidserverip = -2;
    public static final int error_connectfailed = -3;
    public static final int error_getipfailed = -4;
    public static final int error_createtunfailed = -5;
    public static final int error_startclient = -6;
    public static final int error_connectionIdle = -7;
    /**
     * Closes the sequence at -8; codes -1 to -7 each name one tunnel failure and all stay distinct
     * from no_error at 0.
     */
    public static final int UNKNOWN_ERROR = -8;

}
