/*
 * Forwards the shared lifecycle, screen, session and event callbacks to a single DotAnalytics
 * instance obtained in initialize, which must therefore run before any other method. Activity
 * start and stop drive both page resume/pause and session start/end, while screen and session
 * payloads drive each of these separately. Events are flattened into one JSONObject, with the
 * routing mask and an optional numeric priority taken out before tracking. Identify and flush do
 * nothing beyond the base class.
 */
package com.lanvenor.analyticsone.integrations;

import android.app.Activity;
import android.content.Context;

import com.lanvenor.analytics.DotAnalytics;
import com.lanvenor.analyticsone.AbstractIntegration;
import com.lanvenor.analyticsone.AnalyticsOne;
import com.lanvenor.analyticsone.Utils;
import com.lanvenor.analyticsone.payloads.EventPayload;
import com.lanvenor.analyticsone.payloads.IdentifyPayload;
import com.lanvenor.analyticsone.payloads.ScreenPayload;
import com.lanvenor.analyticsone.payloads.SessionPayload;

import java.util.Map;

import org.json.JSONObject;

/**
 * DotAnalytics integration
 */
public class DotAnalyticsIntegration extends AbstractIntegration<DotAnalytics> {

    /**
     * DotAnalytics KEY
     */
    static final String DOT_ANALYTICS_KEY = "Dot Analytics";

    /**
     * Null until initialize runs; every callback dereferences it without a check.
     */
    DotAnalytics dotAnalyticsInstance;

    @Override
    public void initialize(AnalyticsOne analytics) throws IllegalStateException {
        Context context = analytics.getApplication();
        dotAnalyticsInstance = DotAnalytics.getInstance(context);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Resume is reported before the session starts, and the stop path reverses this order by
        // pausing before ending the session.
        dotAnalyticsInstance.activityResume(activity);
        dotAnalyticsInstance.sessionStart();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        dotAnalyticsInstance.activityPause(activity);
        dotAnalyticsInstance.sessionEnd();
    }

    @Override
    public void screen(ScreenPayload screen) {
        Activity activity = screen.activity();
        String pagename = screen.pagename();
        ScreenPayload.ScreenState state = screen.state();
        if (state == ScreenPayload.ScreenState.resume) {
            // The page name is passed unchanged; unlike the other integrations there is no
            // fallback to the activity's component name.
            dotAnalyticsInstance.activityResume(activity, pagename);
        } else {
            dotAnalyticsInstance.activityPause(activity, pagename);
        }
    }

    @Override
    public void identify(IdentifyPayload identifyPayload) {
        super.identify(identifyPayload);
    }

    @Override
    public void event(EventPayload eventPayload) {
        String eventId = eventPayload.eventId();
        Map<String, String> properties = eventPayload.properties();
        JSONObject jsonObject = eventPayload.jsonObject();
        if (properties != null) {
            // A non-null string map wins: it is converted to a new JSONObject and any JSONObject
            // carried by the payload is ignored.
            jsonObject = new JSONObject(properties);
        }
        if (jsonObject != null) {
            jsonObject.remove(EventPayload.INTEGRATION_MASK);
            // The priority is removed so it is not sent as an attribute; for example "prior" = "2"
            // gives trackEvent(eventId, json, 2), while a missing or empty value uses the
            // two-argument call. A non-numeric value makes Integer.valueOf throw
            // NumberFormatException.
            String prioString = (String) jsonObject.remove(EventPayload.PRIORITY_VALUE);
            if (Utils.isNullOrEmpty(prioString)) {
                dotAnalyticsInstance.trackEvent(eventId, jsonObject);
            } else {
                int prio = Integer.valueOf(prioString);
                dotAnalyticsInstance.trackEvent(eventId, jsonObject, prio);
            }
        } else {
            dotAnalyticsInstance.trackEvent(eventId);
        }
    }

    @Override
    public void session(SessionPayload sessionPayload) {
        SessionPayload.SessionState state = sessionPayload.state();
        if (state == SessionPayload.SessionState.resume) {
            dotAnalyticsInstance.sessionStart();
        } else {
            dotAnalyticsInstance.sessionEnd();
        }
    }

    @Override
    public void flush() {
        super.flush();
    }

    @Override
    public DotAnalytics getUnderlyingInstance() {
        return dotAnalyticsInstance;
    }

    @Override
    public String key() {
        return DOT_ANALYTICS_KEY;
    }

    @Override
    public int mask() {
        return 1;
    }
}
