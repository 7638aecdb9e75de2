/*
 * Stores an event name, its attributes and an integration mask as entries of the base payload,
 * with the attributes given either as a string map or as a JSONObject. The integrations read the
 * map first and fall back to the JSONObject when properties() is null.
 */
package com.lanvenor.analyticsone.payloads;

import java.util.Map;

import org.json.JSONObject;

/**
 * Defines that a user has performed a certain event, along with properties that describe it
 * for the integrations.
 */
public class EventPayload extends BasePayload {
    private static final String EVENT_KEY = "event";

    /**
     * properties
     */
    private static final String PROPERTIES_KEY = "properties";
    /**
     * Keys the Google Analytics integration reads as event category, label and numeric value; the
     * Dot Analytics integration reads "prior" as an integer priority and the others drop it.
     */
    public static final String PROPERTIES_CATEGORY = "category";
    public static final String PROPERTIES_LABEL = "label";
    public static final String PROPERTIES_VALUE = "value";
    public static final String PRIORITY_VALUE = "prior";

    /**
     * org.json.JSONObject
     */
    private static final String JSON_KEY = "json";

    public static final String INTEGRATION_MASK = "mask";

    public EventPayload(String event) {
        super(Type.event);
        put(EVENT_KEY, event);
        put(PROPERTIES_KEY, null);
        // 7 has bits 1, 2 and 4 set, the mask() values of the Dot, Umeng and Google integrations;
        // the overloads taking a mask store the caller's value instead.
        put(INTEGRATION_MASK, 7);
    }

    public EventPayload(String event, int mask) {
        super(Type.event);
        put(EVENT_KEY, event);
        put(PROPERTIES_KEY, null);
        put(INTEGRATION_MASK, mask);
    }

    public EventPayload(String event, Map<String, String> properties) {
        super(Type.event);
        put(EVENT_KEY, event);
        put(PROPERTIES_KEY, properties);
        put(INTEGRATION_MASK, 7);
    }

    public EventPayload(String event, Map<String, String> properties, int mask) {
        super(Type.event);
        put(EVENT_KEY, event);
        put(PROPERTIES_KEY, properties);
        put(INTEGRATION_MASK, mask);
    }

    public EventPayload(String event, JSONObject jsonObject) {
        super(Type.event);
        put(EVENT_KEY, event);
        // The JSON constructors put no properties entry, only the JSONObject.
        put(JSON_KEY, jsonObject);
        put(INTEGRATION_MASK, 7);
    }

    public EventPayload(String event, JSONObject jsonObject, int mask) {
        super(Type.event);
        put(EVENT_KEY, event);
        put(JSON_KEY, jsonObject);
        put(INTEGRATION_MASK, mask);
    }

    /**
     * Get the identifier of the event.
     */
    public String eventId() {
        // String.valueOf turns a null event name into the text "null", so toString then gives
        // EventPayload{"null}.
        return String.valueOf(get(EVENT_KEY));
    }

    /**
     * Get the properties of the event.
     */
    public Map<String, String> properties() {
        return (Map<String, String>) get(PROPERTIES_KEY);
    }

    public JSONObject jsonObject() {
        return (JSONObject) get(JSON_KEY);
    }

    @Override
    public String toString() {
        return "EventPayload{\"" + eventId() + "}";
    }
}
