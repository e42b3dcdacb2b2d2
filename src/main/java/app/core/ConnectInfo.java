/*
 * Global state held in public static fields that pages and managers read and write directly, with
 * no accessors, so any class may change a value at any time. ServerRepository sets pinging inside
 * its own lock when a ping test starts and ends. ServerSelector sets smartConnectSelected together
 * with its own selection flags, and portOf reads serverPort as its fallback.
 */
package app.core;

import app.account.UserAccount;

/**
 * Connection and user state shared between the pages.
 */
public class ConnectInfo {
    // The user from the init answer (null until it arrives)
    public static UserAccount currentUser = null;
    // Id of the current connection, "<prefix>_<millis>"; set on connect, read by the speed reports
    public static String connectId = "";
    // 1 once a subscribed user is known
    public static int connectState = 0;
    // true when the user picked a server rather than smart connect
    public static boolean manualConnect = false;
    // Set on the first launch; lets the home page open the subscription offer
    public static boolean pushOfferEnabled = false;
    // true once the first ping test has been looked at
    public static boolean pingChecked = false;
    // true while a ping test runs
    public static boolean pinging = false;
    // true when the server list pages should reload their lists
    public static boolean refreshServers = false;
    // Defaults used when a server entry lacks its own port, key or method
    public static String serverPort = "443";
    public static String serverSecret = "fastway-default";
    public static String serverMethod = "aes-256-cfb";
    // true when smart connect was chosen on the server list page
    public static boolean smartConnectSelected = false;
    // 1 after a purchase made the user VIP
    public static int userStatus = 0;
}
