package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

/**
 * One track of a playlist: where its audio is, its title and description, and its media type.
 */
public class AudioItem {
    /**
     * The path is also the track's key in the audio cache.
     */
    public final String path;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
