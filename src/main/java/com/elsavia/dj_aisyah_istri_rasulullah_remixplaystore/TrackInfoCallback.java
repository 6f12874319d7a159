package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

/**
 * Receives the details of a track, or null when the track has none.
 */
interface TrackInfoCallback {
    /**
     * details may be null, so it must be checked before its fields are read.
     */
    void onTrackInfo(TrackDetails details);
}
