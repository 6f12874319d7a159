package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

/**
 * The hooks through which the playlist managers tell the audio side about playlists. It plays
 * nothing: no line of the app plays audio; it only keeps the playlist that audio would play from.
 */
public class AudioService {
    /**
     * The last playlist passed to either hook; null until one is passed.
     */
    static Playlist playlist;

    /**
     * Records the playlist just read from a file as the one audio plays from.
     */
    static void onPlaylistLoaded(Playlist p) {
        playlist = p;
    }

    /**
     * Records the playlist just expanded, with its added tracks, as the one audio plays from.
     */
    static void onPlaylistExpanded(Playlist p) {
        playlist = p;
    }
}
