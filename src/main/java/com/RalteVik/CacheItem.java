package com.RalteVik;

/**
 * What the cache knows of one uri: its download state, whether a finished file is kept, where the
 * file is and how far its download got.
 */
public class CacheItem {

    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    CacheState state = CacheState.READY;
    boolean cached;
    String filePath = "";
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
