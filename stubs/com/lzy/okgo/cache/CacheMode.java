// Stand-in for OkGo's CacheMode (com.lzy.okgo, not served): DEFAULT follows HTTP caching (the
// platform's ResponseCache, if one is installed), NO_CACHE never uses it.
package com.lzy.okgo.cache;

/**
 * Only two of OkGo's modes; its cache-fallback modes are absent.
 */
public enum CacheMode { DEFAULT, NO_CACHE }
