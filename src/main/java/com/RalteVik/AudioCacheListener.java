package com.RalteVik;

/**
 * Marks the component that owns the audio cache. It declares nothing: the cache reports to its
 * owner through StatusListener and AudioCacheMap.CacheCallback.
 */
public interface AudioCacheListener {
}
