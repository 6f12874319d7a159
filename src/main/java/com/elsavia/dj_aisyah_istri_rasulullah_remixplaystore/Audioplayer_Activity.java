package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

/**
 * The second player screen: the same playlist as {@link Audioplayer_PlaylistActivity}, whose track
 * info dialog shows the year and the file path of a track instead of its genre and description.
 */
public class Audioplayer_Activity extends Audioplayer_PlaylistActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    boolean infoReady;

    @Override
    TrackLoader createTrackLoader(AudioItem item) {
        return new TrackLoader(new Audioplayer_Activity$16(this, item), new Audioplayer_Activity$19(this));
    }

    @Override
    void onTrackLoaded(AudioItem item, TrackResult trackResult) {
        if (trackResult.details != null) {
            new Audioplayer_Activity$17(this, item).onTrackInfo(trackResult.details);
        } else {
            new Audioplayer_Activity$18(this, item).run();
        }
    }

    @Override
    void updateTrackInfoViews() {
        setTrackInfoTexts(this.infoTitle, this.infoArtist, this.infoAlbum, this.infoYear, this.infoComment, this.infoPath);
    }
}
