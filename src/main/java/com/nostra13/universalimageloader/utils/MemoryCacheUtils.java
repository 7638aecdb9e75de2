/*
 * Supplies a comparator for string keys; each call returns a new E0ScQOu instance.
 */
package com.nostra13.universalimageloader.utils;

import java.util.Comparator;

/**
 * 字符串比较
 */
public final class MemoryCacheUtils {

    public static Comparator<String> createFuzzyKeyComparator() {
        return new E0ScQOu();
    }
}
