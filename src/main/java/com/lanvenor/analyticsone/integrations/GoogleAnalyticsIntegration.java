/*
 * Translates the shared lifecycle, screen, session, identify and event callbacks into Google
 * Analytics hits sent through one Tracker, created in initialize from the app's tracker_config XML
 * resource together with the GoogleAnalytics singleton. Initialize must run first because both
 * fields are set only there. Screen views are sent by setting the tracker's screen name, sending a
 * hit and clearing the name again. Events map their properties onto the event category, label and
 * value, and send the remaining entries as extra hit fields; flush pushes queued hits out
 * immediately.
 */
package com.lanvenor.analyticsone.integrations;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;

import com.lanvenor.analyticsone.AbstractIntegration;
import com.lanvenor.analyticsone.AnalyticsOne;
import com.lanvenor.analyticsone.Utils;
import com.lanvenor.analyticsone.payloads.EventPayload;
import com.lanvenor.analyticsone.payloads.IdentifyPayload;
import com.lanvenor.analyticsone.payloads.ScreenPayload;
import com.lanvenor.analyticsone.payloads.SessionPayload;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Google Analytics integration
 */
public class GoogleAnalyticsIntegration extends AbstractIntegration<Tracker> {

    /**
     * google analytics key
     */
    static final String GOOGLE_ANALYTICS_KEY = "Google Analytics";

    /**
     * Category used when an event has no properties at all or no non-empty "category" entry.
     */
    static final String DEFAULT_CATEGORY = "All";

    Tracker tracker;

    public GoogleAnalyticsIntegration() {
    }

    GoogleAnalytics googleAnalyticsInstance;

    @Override
    public void initialize(AnalyticsOne analytics) throws IllegalStateException {
        Context context = analytics.getApplication();
        googleAnalyticsInstance = GoogleAnalytics.getInstance(context);
        // getIdentifier looks up the xml resource tracker_config by name at run time and returns 0
        // when the app defines no such resource.
        tracker = googleAnalyticsInstance.newTracker(context.getResources().getIdentifier("tracker_config", "xml", context.getPackageName()));
        // Automatic screen tracking is off, so screen hits come only from onActivityStarted and
        // screen().
        tracker.enableAutoActivityTracking(false);
        AnalyticsOne.LogLevel logLevel = analytics.getLogLevel();
        if (logLevel == AnalyticsOne.LogLevel.INFO) {
            // In the Google Analytics logger 0 is verbose and 1 is info; any other log level
            // leaves the logger's default in place.
            googleAnalyticsInstance.getLogger().setLogLevel(1);
        } else if (logLevel == AnalyticsOne.LogLevel.VERBOSE) {
            googleAnalyticsInstance.getLogger().setLogLevel(0);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        tracker.setScreenName(activity.getComponentName().toShortString());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Clearing the name keeps it from being attached to later hits sent through the same
        // tracker.
        tracker.setScreenName(null);
        googleAnalyticsInstance.reportActivityStart(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        googleAnalyticsInstance.reportActivityStop(activity);
    }

    @Override
    public void screen(ScreenPayload screen) {
        ScreenPayload.ScreenState state = screen.state();
        // Only non-pause states send a hit; a pause payload is ignored here.
        if (state != ScreenPayload.ScreenState.pause) {
            Activity activity = screen.activity();
            String screenName = screen.pagename();
            if (Utils.isNullOrEmpty(screenName)) {
                ComponentName componentName = activity.getComponentName();
                screenName = componentName.toShortString();
            }
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
            tracker.setScreenName(null);
        }
    }

    @Override
    public void identify(IdentifyPayload identifyPayload) {
        tracker.setAppId(identifyPayload.appId());
    }

    @Override
    public void event(EventPayload eventPayload) {
        String eventId = eventPayload.eventId();
        // A map taken from properties() is shared with the other integrations, so the removals
        // below work on a copy.
        Map<String, String> properties = eventPayload.properties() == null ? null : new HashMap<>(eventPayload.properties());
        if (properties == null) {
            JSONObject json = eventPayload.jsonObject();
            properties = Utils.toHashMap(json);
        }
        if (properties != null) {
            properties.remove(EventPayload.INTEGRATION_MASK);
            properties.remove(EventPayload.PRIORITY_VALUE);
            // Reserved keys are removed before setAll so only the remaining entries become extra
            // hit fields. For {"category":"", "label":"cart", "value":"3", "color":"red"} the hit
            // has category "All", action eventId, label "cart", value 3 and an extra field under
            // key color. A non-numeric value makes Long.parseLong throw NumberFormatException.
            String category = properties.remove(EventPayload.PROPERTIES_CATEGORY);
            if (Utils.isNullOrEmpty(category)) {
                category = DEFAULT_CATEGORY;
            }
            String label = properties.remove(EventPayload.PROPERTIES_LABEL);
            String valueString = properties.remove(EventPayload.PROPERTIES_VALUE);
            long value = 0;
            if (valueString != null) {
                value = Long.parseLong(valueString);
            }
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(eventId).setLabel(label).setValue(value).setAll(properties).build());
        } else {
            tracker.send(new HitBuilders.EventBuilder().setCategory(DEFAULT_CATEGORY).setAction(eventId).build());
        }
    }

    @Override
    public void session(SessionPayload sessionPayload) {
        Activity activity = sessionPayload.activity();
        SessionPayload.SessionState state = sessionPayload.state();
        if (state == SessionPayload.SessionState.resume) {
            googleAnalyticsInstance.reportActivityStart(activity);
        } else {
            googleAnalyticsInstance.reportActivityStop(activity);
        }
    }

    @Override
    public void flush() {
        googleAnalyticsInstance.dispatchLocalHits();
    }

    @Override
    public Tracker getUnderlyingInstance() {
        return tracker;
    }

    @Override
    public String key() {
        return GOOGLE_ANALYTICS_KEY;
    }

    @Override
    public int mask() {
        return 4;
    }
}
