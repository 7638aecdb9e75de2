/*
 * Names of events the library raises itself. ActivityManager sends APPUP_EVENT at most once per
 * UTC day on resume, plus PAGE_RESUME and PAGE_PAUSE, and DotAnalytics sends SESSION_EVENT when a
 * session completes. Caller events passed to DotAnalytics.trackEvent are not checked against these
 * names.
 */
package com.lanvenor.analytics;

public class InnerEvent {
    public static final String INNER_EVENT_APPUP = "APPUP_EVENT";

    public static final String INNER_EVENT_SESSION = "SESSION_EVENT";

    public static final String INNER_EVENT_PAGE_RESUME = "PAGE_RESUME";

    public static final String INNER_EVENT_PAGE_PAUSE = "PAGE_PAUSE";

    public static final String INNER_EVENT_UNCAUGHT_EXCEPTION = "UNCAUGHT_EXCEPTION";
    /**
     * Constant names and string values differ in places: INNER_EVENT_BE_KILLED is sent as
     * PREVIOUS_KILLED, and the string value is what gets recorded.
     */
    public static final String INNER_EVENT_BE_KILLED = "PREVIOUS_KILLED";
    public static final String INNER_EVENT_ALIVE = "ALIVE_EVENT";
    public static final String INNER_EVENT_WEBVIEW = "WEBVIEW_EVENT";
    public static final String INNER_EVENT_PACKAGE_ADDED = "PACKAGE_ADDED";
    public static final String INNER_EVENT_PACKAGE_REPLACED = "PACKAGE_REPLACED";
    public static final String INNER_EVENT_PACKAGE_REMOVED = "PACKAGE_REMOVED";
    public static final String INNER_EVENT_USER_INCREASE = "USER_INCREASE";
    public static final String INNER_EVENT_USER_RECALL = "USER_RECALL";
    public static final String INNER_EVENT_INNER_ERROR = "INTERNAL_ERROR";
    public static final String INNER_EVENT_SYSTEM_ERROR = "SYSTEM_ERROR";
}
