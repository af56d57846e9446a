/*
 * Stand-in for GeckoView (a browser engine that can't be had here): a page's media session. The
 * controls record what was asked; a host reports the page's media through the session's delegate.
 */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

/**
 * Each control only appends a text entry to requests and affects no media, and seekTo drops its
 * fast flag; GeckoView's MediaSession really plays, pauses, seeks or skips the page's media.
 */
public class MediaSession {
    public static class Feature {
        public static final long NONE = 0;
        public static final long PLAY = 1;
        public static final long PAUSE = 1 << 1;
        public static final long STOP = 1 << 2;
        public static final long SEEK_TO = 1 << 3;
        public static final long SEEK_FORWARD = 1 << 4;
        public static final long SEEK_BACKWARD = 1 << 5;
        public static final long SKIP_AD = 1 << 6;
        public static final long NEXT_TRACK = 1 << 7;
        public static final long PREVIOUS_TRACK = 1 << 8;
        public static final long FOCUS = 1 << 9;
    }

    public static class Metadata {
        public final String title;
        public final String artist;
        public final String album;
        public Metadata(String title, String artist, String album) { this.title = title; this.artist = artist; this.album = album; }
    }

    public static class PositionState {
        public final double duration;
        public final double position;
        public final double playbackRate;
        public PositionState(double duration, double position, double playbackRate) { this.duration = duration; this.position = position; this.playbackRate = playbackRate; }
    }

    public interface Delegate {
        default void onActivated(GeckoSession session, MediaSession mediaSession) {}
        default void onDeactivated(GeckoSession session, MediaSession mediaSession) {}
        default void onMetadata(GeckoSession session, MediaSession mediaSession, Metadata meta) {}
        default void onFeatures(GeckoSession session, MediaSession mediaSession, long features) {}
        default void onPlay(GeckoSession session, MediaSession mediaSession) {}
        default void onPause(GeckoSession session, MediaSession mediaSession) {}
        default void onStop(GeckoSession session, MediaSession mediaSession) {}
        default void onPositionState(GeckoSession session, MediaSession mediaSession, PositionState state) {}
    }

    /** What the app asked of the page's media, in order. */
    public final List<String> requests = new ArrayList<>();

    public void play() { requests.add("play"); }
    public void pause() { requests.add("pause"); }
    public void stop() { requests.add("stop"); }
    public void seekTo(double time, boolean fast) { requests.add("seekTo " + time); }
    public void nextTrack() { requests.add("nextTrack"); }
    public void previousTrack() { requests.add("previousTrack"); }
    public void notifySystemAudioFocusChange(int change) { requests.add("focus " + change); }
}
