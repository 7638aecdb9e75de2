package com.lanvenor.autoupdater.version;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The version a server publishes, read from its JSON: the keys are the member names
 * (versionCode, versionName and downloadUrl are required).
 */
public class VersionProfile {
    private final int versionCode;
    private final String versionName;
    private final String downloadUrl;
    private final String releaseNotes;
    private final long packageSize;
    private final List<String> marketArray = new ArrayList<String>();
    private final boolean marketRelay;
    private final boolean breakpointSupport;

    public VersionProfile(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // getInt and getString throw when the key is missing, so the whole profile fails.
        versionCode = object.getInt("versionCode");
        versionName = object.getString("versionName");
        downloadUrl = object.getString("downloadUrl");
        // Missing optional keys give "", 0 and false.
        releaseNotes = object.optString("releaseNotes");
        packageSize = object.optLong("packageSize");
        JSONArray markets = object.optJSONArray("marketArray");
        // A missing or non-array marketArray leaves the list empty.
        for (int i = 0; markets != null && i < markets.length(); i++) {
            marketArray.add(markets.getString(i));
        }
        // With no marketArray, marketRelay has nothing to pass on.
        marketRelay = object.optBoolean("marketRelay");
        breakpointSupport = object.optBoolean("breakpointSupport");
    }

    public int versionCode() {
        return versionCode;
    }

    public String versionName() {
        return versionName;
    }

    public String downloadUrl() {
        return downloadUrl;
    }

    public String releaseNotes() {
        return releaseNotes;
    }

    /** In bytes. */
    public long packageSize() {
        return packageSize;
    }

    /** The package names of the app markets that may carry the update, in the order to try them. */
    public List<String> marketArray() {
        // The list itself, not a copy; changes to it change this profile.
        return marketArray;
    }

    public boolean marketRelay() {
        return marketRelay;
    }

    public boolean breakpointSupport() {
        return breakpointSupport;
    }
}
