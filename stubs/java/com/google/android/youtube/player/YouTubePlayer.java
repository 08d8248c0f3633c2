/*
 * Stand-in for the YouTube Android Player API's YouTubePlayer (never published to a registry):
 * the player's interface and the nested types that the app uses. YouTubePlayerView makes one.
 */
package com.google.android.youtube.player;

/**
 * Declares only the player members the app uses. ErrorReason here holds only
 * UNEXPECTED_SERVICE_DISCONNECTION, where the library's enum lists many more reasons.
 */
public interface YouTubePlayer {

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
    }

    enum PlayerStyle {
        DEFAULT, MINIMAL, CHROMELESS
    }

    enum ErrorReason {
        UNEXPECTED_SERVICE_DISCONNECTION
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setPlayerStyle(PlayerStyle style);

    void setShowFullscreenButton(boolean show);

    void loadVideo(String videoId, int timeMillis);

    void play();

    void pause();

    void seekToMillis(int milliSeconds);

    int getCurrentTimeMillis();

    int getDurationMillis();

    void release();
}
