package com.lanvenor.analyticsone.payloads;

/**
 * identify the user.
 */
public class IdentifyPayload extends BasePayload {

    /**
     * appid to identify the user.
     */
    private static final String APPID_KEY = "appId";

    public IdentifyPayload(String appId) {
        super(Type.identify);
        put(APPID_KEY, appId);
    }

    /**
     * Get the identifier of user.
     */
    public String appId() {
        // A null appId comes back as the text "null", not as null.
        return String.valueOf(get(APPID_KEY));
    }

    @Override
    public String toString() {
        return "IdentifyPayload{\"userId=\"" + appId() + "}";
    }

}
