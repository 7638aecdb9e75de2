package com.lanvenor.autoupdater.cache;

import java.util.HashMap;

final class CacheEntryMap extends HashMap<String, HashMap<String, String>> {
    final HashMap entryValue;
    final String entryKey;

    CacheEntryMap(String str, HashMap hashMap) {
        this.entryKey = str;
        this.entryValue = hashMap;
        put(this.entryKey, this.entryValue != null ? hashMap : null);
    }
}
