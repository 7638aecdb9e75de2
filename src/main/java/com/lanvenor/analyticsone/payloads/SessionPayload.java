package com.lanvenor.analyticsone.payloads;

import android.app.Activity;

/**
 * The SessionPayload is used to instrument time spent device
 */

public class SessionPayload extends BasePayload {

    private static final String ACTIVITY_KEY = "activity";
    private static final String STATE_KEY = "state";


    public SessionPayload(Activity activity, SessionState state) {
        super(Type.session);
        put(ACTIVITY_KEY, activity);
        put(STATE_KEY, state);
    }

    /**
     * activity
     */
    public Activity activity() {
        // May be null; integrations pass it on without checking.
        return (Activity) get(ACTIVITY_KEY);
    }

    /**
     * SessionState
     */
    public SessionState state() {
        return (SessionState) get(STATE_KEY);
    }


    /**
     * Integrations treat everything other than resume, including null, as pause.
     */
    public enum SessionState {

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
        return "SessionPayload{\"" + state() + "}";
    }
}
