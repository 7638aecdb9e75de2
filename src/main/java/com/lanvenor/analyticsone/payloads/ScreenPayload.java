/*
 * Carries the activity, an optional page name and a resume or pause state for a screen transition,
 * stored as base payload entries and read back through casts. Integrations use the state to start
 * or end page tracking and the page name to label it.
 */
package com.lanvenor.analyticsone.payloads;

import android.app.Activity;

/**
 * The ScreenPayload{Activity or Fragment} is used to instrument time spent screen
 */
public class ScreenPayload extends BasePayload {

    private static final String ACTIVITY_KEY = "activity";
    private static final String PAGENAME_KEY = "pagename";
    private static final String STATE_KEY = "state";


    public ScreenPayload(Activity activity, String pagename, ScreenState state) {
        super(Type.screen);
        put(ACTIVITY_KEY, activity);
        put(PAGENAME_KEY, pagename);
        put(STATE_KEY, state);
    }

    /**
     * activity
     */
    public Activity activity() {
        return (Activity) get(ACTIVITY_KEY);
    }

    /**
     * pagename
     */
    public String pagename() {
        // A null page name comes back as the text "null", not as a null reference.
        return String.valueOf(get(PAGENAME_KEY));
    }

    /**
     * state
     */
    public ScreenState state() {
        return (ScreenState) get(STATE_KEY);
    }


    public enum ScreenState {

        /**
         * call on activity resume
         */
        resume,

        /**
         * call when activity pause
         */
        pause
    }

    @Override
    public String toString() {
        return "ScreenPayload{\"" + pagename() + "}";
    }
}
