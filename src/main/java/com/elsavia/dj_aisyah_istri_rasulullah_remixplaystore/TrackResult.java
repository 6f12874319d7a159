package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

/**
 * What TrackLoader read from a track: its details, or null when the track has no tags.
 */
public class TrackResult {
    /**
     * Null when the file carries none of the four tags TrackLoader reads.
     */
    public final TrackDetails details;

    TrackResult(TrackDetails details) {
        this.details = details;
    }
}
