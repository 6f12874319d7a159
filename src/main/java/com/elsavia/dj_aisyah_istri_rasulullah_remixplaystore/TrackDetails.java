package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

/**
 * The tags read from a track's file.
 */
public class TrackDetails {
    /**
     * Each field is null when the file has no such tag.
     */
    public String artist;
    public String album;
    public String genre;
    public String year;
}
