/*
 * Wraps a string-keyed map of string maps around one given key and inner map: the constructor
 * keeps both in fields and puts that pair into the map itself.
 */
package com.lanvenor.autoupdater.cache;

import java.util.HashMap;

final class CacheEntryMap extends HashMap<String, HashMap<String, String>> {
    final HashMap entryValue;
    final String entryKey;

    CacheEntryMap(String key, HashMap value) {
        this.entryKey = key;
        this.entryValue = value;
        put(this.entryKey, this.entryValue);
    }
}
