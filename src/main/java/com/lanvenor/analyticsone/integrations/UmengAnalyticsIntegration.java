/*
 * Reports lifecycle, screen, session and event callbacks to Umeng through static MobclickAgent
 * calls, passing the application context saved in initialize, which must run before the other
 * methods. Automatic activity page tracking is switched off at start-up, so page start and end are
 * reported here from activity start and stop and from screen payloads, paired with onResume and
 * onPause for session timing. Events are sent with their string properties, minus the routing mask
 * and priority.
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
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONObject;

/**
 * Umeng Analytics integration
 */

public class UmengAnalyticsIntegration extends AbstractIntegration {

    /**
     * umeng analytics key
     */
    static final String UMENG_ANALYTICS_KEY = "Umeng Analytics";

    /**
     * Application context from initialize, reused for every onResume, onPause and onEvent call.
     */
    private Context mContext;

    @Override
    public void initialize(AnalyticsOne analytics) throws IllegalStateException {
        mContext = analytics.getApplication();
        // Turning off activity duration tracking leaves page timing to the onPageStart and
        // onPageEnd calls in this class; uncaught exceptions are reported as well.
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.setCatchUncaughtExceptions(true);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ComponentName componentName = activity.getComponentName();
        MobclickAgent.onPageStart(componentName.toShortString());
        MobclickAgent.onResume(mContext);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ComponentName componentName = activity.getComponentName();
        // The page is ended before onPause, the reverse of the start order.
        MobclickAgent.onPageEnd(componentName.toShortString());
        MobclickAgent.onPause(mContext);
    }

    @Override
    public void screen(ScreenPayload screen) {
        Activity activity = screen.activity();
        String pagename = screen.pagename();
        ScreenPayload.ScreenState state = screen.state();
        // An empty page name falls back to the activity's ComponentName.toShortString(), the same
        // name the lifecycle callbacks use.
        if (Utils.isNullOrEmpty(pagename)) {
            ComponentName componentName = activity.getComponentName();
            pagename = componentName.toShortString();
        }
        if (state == ScreenPayload.ScreenState.resume)
            MobclickAgent.onPageStart(pagename);
        else
            MobclickAgent.onPageEnd(pagename);
    }


    @Override
    public void identify(IdentifyPayload identifyPayload) {
        super.identify(identifyPayload);
    }


    @Override
    public void event(EventPayload eventPayload) {
        String eventId = eventPayload.eventId();
        Map<String, String> properties = eventPayload.properties();
        if (properties == null) {
            JSONObject json = eventPayload.jsonObject();
            properties = Utils.toHashMap(json);
        }
        if (properties != null) {
            // These removals act on the map returned by properties() when the payload has one, and
            // on a map built from the JSONObject otherwise; if Utils.toHashMap yields null, the
            // event is sent without attributes.
            properties.remove(EventPayload.INTEGRATION_MASK);
            properties.remove(EventPayload.PRIORITY_VALUE);
            MobclickAgent.onEvent(mContext, eventId, properties);
        } else {
            MobclickAgent.onEvent(mContext, eventId);
        }
    }

    @Override
    public void session(SessionPayload sessionPayload) {
        SessionPayload.SessionState state = sessionPayload.state();
        if (state == SessionPayload.SessionState.resume)
            MobclickAgent.onResume(mContext);
        else
            MobclickAgent.onPause(mContext);
    }

    @Override
    public void flush() {
        super.flush();
    }
    @Override
    public Object getUnderlyingInstance() {
        return super.getUnderlyingInstance();
    }

    @Override
    public String key() {
        return UMENG_ANALYTICS_KEY;
    }

    @Override
    public int mask() {
        return 2;
    }
}
