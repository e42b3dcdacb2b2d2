/*
 * Builds the API server's URLs from one host string and the fixed V1 paths. setApiHost normalizes
 * and pins the host. Until it is called, getApiHost falls back on the api.host property or
 * DEFAULT_HOST on every call, so each endpoint getter reflects the latest host. getAccountId reads
 * the uid from UserStore.
 */
package app.account;

import account.service.UserStore;

/**
 * The API server's address and its endpoints. The host comes from the Java system property
 * api.host (so runs and tests can point it at this machine), else the first API host; the
 * host check (HostSpeedChecker) replaces it with the fastest host that answers.
 */
public class AccountManager {
    public static final String DEFAULT_HOST = "https://api01.example";

    public static final String INIT_PATH = "/V1/init";
    public static final String SESSION_PATH = "/V1/session";
    public static final String JSON_REPORT_PATH = "/V1/report/json";
    public static final String EVENT_REPORT_PATH = "/V1/report/event";
    public static final String PAYLOAD_REPORT_PATH = "/V1/report/payload";
    public static final String LOG_REPORT_PATH = "/V1/report/log";
    public static final String SPEED_REPORT_PATH = "/V1/report/speed";
    public static final String FEEDBACK_PATH = "/V1/feedback";
    public static final String RATING_PATH = "/V1/rating";
    public static final String QUESTIONNAIRE_PATH = "/V1/questionnaire";

    // Name of the server-click report sent through ConfigManager.uploadJson
    private static final String REPORT_KEY = "server_click";

    private static AccountManager instance;
    /**
     * Volatile, so a host set on one thread is seen by the endpoint getters on others; null means
     * none was set yet.
     */
    private volatile String apiHost;

    private AccountManager() {
    }

    /**
     * Synchronized, so two threads asking at the same moment share one instance.
     */
    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * hostWithScheme, e.g. "https://api01.example"; a trailing "/" is dropped.
     */
    public void setApiHost(String hostWithScheme) {
        // A null or blank value keeps the current host rather than clearing it.
        if (hostWithScheme == null || "".equals(hostWithScheme.trim())) {
            return;
        }
        String host = hostWithScheme.trim();
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        apiHost = host;
    }

    /**
     * Until setApiHost is called, the api.host setting is read on each use.
     */
    public String getApiHost() {
        // With no property and no host set this yields DEFAULT_HOST, so getInitEndpoint returns
        // DEFAULT_HOST followed by "/V1/init".
        return apiHost != null ? apiHost : System.getProperty("api.host", DEFAULT_HOST);
    }

    /**
     * Each getter concatenates at call time, so a host set later changes the URLs handed out
     * afterwards but not strings callers already hold.
     */
    public String getInitEndpoint() {
        return getApiHost() + INIT_PATH;
    }

    public String getSessionEndpoint() {
        return getApiHost() + SESSION_PATH;
    }

    public String getJsonReportUrl() {
        return getApiHost() + JSON_REPORT_PATH;
    }

    public String getEventReportUrl() {
        return getApiHost() + EVENT_REPORT_PATH;
    }

    public String getPayloadReportUrl() {
        return getApiHost() + PAYLOAD_REPORT_PATH;
    }

    public String getLogReportUrl() {
        return getApiHost() + LOG_REPORT_PATH;
    }

    public String getSpeedReportUrl() {
        return getApiHost() + SPEED_REPORT_PATH;
    }

    public String getFeedbackUrl() {
        return getApiHost() + FEEDBACK_PATH;
    }

    public String getRatingUrl() {
        return getApiHost() + RATING_PATH;
    }

    public String getQuestionnaireUrl() {
        return getApiHost() + QUESTIONNAIRE_PATH;
    }

    public String getReportKey() {
        return REPORT_KEY;
    }

    /**
     * The current user's uid, "" if none.
     */
    public String getAccountId() {
        String uid = UserStore.getInstance().getCurrentUid();
        // Guards a null uid, although UserStore turns a null uid into "" when one is set.
        return uid == null ? "" : uid;
    }
}
