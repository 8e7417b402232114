/*
 * Callback interface receiving a string key and its new cache state.
 */
package com.RalteVik;

public interface StatusListener {
    void statusChanged(String key, CacheItem.CacheState status);
}
