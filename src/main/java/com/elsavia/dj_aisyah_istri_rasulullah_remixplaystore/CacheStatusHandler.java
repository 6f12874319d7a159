package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

/**
 * Implemented by the owner of an AudioCacheMap (AudioCacheService). Its StatusListener is what
 * the map tells when an item's state changes.
 */
public interface CacheStatusHandler {

    interface StatusListener {
        /**
         * Called with the URI whose item changed and that item's new state.
         */
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
