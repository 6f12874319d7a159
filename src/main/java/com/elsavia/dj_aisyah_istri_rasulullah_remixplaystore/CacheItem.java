package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

/**
 * One cached URI: the name of its file in the cache folder, the state of its download, its byte
 * count and whether its file has been downloaded.
 */
public class CacheItem {

    /**
     * Where an item's download stands.
     */
    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Starts as an empty string rather than null, so a new item has a usable file name.
     */
    public String fileName = "";
    public CacheState state = CacheState.READY;
    public int bytes;
    /**
     * Set separately from state, so an item can be downloaded while its state reads READY.
     */
    public boolean downloaded;

    /**
     * A new item with no file: READY, 0 bytes, not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
