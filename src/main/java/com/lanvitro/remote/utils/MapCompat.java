package com.lanvitro.remote.utils;

import java.util.Map;

/**
 * Implement basic Map functions introduced in Java 8 to support older Android versions.
 */
public class MapCompat {

    /**
     * Shorthand to getOrDefault introduced in Java 8 - works on older Android versions
     * @param map The map
     * @param key The key value
     * @param defaultValue If value doesn't exist, this will be returned
     * @param <K> The Key
     * @param <V> The Value
     * @return Either the initiated value or default
     */
    public static <K, V> V getOrDefault (final Map<K,V> map,
                                         final K key,
                                         final V defaultValue){
        V value = map.get(key);
        // A key that is present but mapped to null returns null, not the default. containsKey is
        // only checked when get returns null.
        return (value != null || map.containsKey(key)) ? value : defaultValue;
    }
}
