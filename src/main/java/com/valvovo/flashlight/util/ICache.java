/*
 * Key-value cache contract with string keys and arbitrary object values.
 */
package com.valvovo.flashlight.util;

/**
 * 缓存接口
 */
public interface ICache {
    void put(String key, Object value);

    Object get(String key);

    void remove(String key);

    boolean contains(String key);

    void clear();
}
