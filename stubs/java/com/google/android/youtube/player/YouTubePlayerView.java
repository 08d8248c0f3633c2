/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerView (never published to a registry).
 * It shows no video: initialize() hands the listener, on the main thread, a player that keeps a
 * position moving on with the clock while it plays; loadVideo() reports loading, then loaded.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * The developer key is ignored and initialization always succeeds, unlike the library, which can
 * report failures such as SERVICE_MISSING. The player's duration is fixed at 0, and style and
 * fullscreen settings are ignored. It never calls onVideoStarted, onVideoEnded or onAdStarted, so
 * a loaded video never ends.
 */
public class YouTubePlayerView extends View implements YouTubePlayer.Provider {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
            }
        });
    }

    private class Player implements YouTubePlayer {
        private PlayerStateChangeListener stateListener;
        private PlaybackEventListener playbackListener;
        private boolean playing = false;
        private int position = 0;
        private long startedAt = 0;

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setShowFullscreenButton(boolean show) {
        }

        @Override
        public void loadVideo(final String videoId, int timeMillis) {
            position = timeMillis;
            if (stateListener != null) stateListener.onLoading();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null) stateListener.onLoaded(videoId);
                    play();
                }
            });
        }

        @Override
        public void play() {
            if (playing) return;
            startedAt = SystemClock.uptimeMillis();
            playing = true;
            if (playbackListener != null) playbackListener.onPlaying();
        }

        @Override
        public void pause() {
            position = getCurrentTimeMillis();
            playing = false;
            if (playbackListener != null) playbackListener.onPaused();
        }

        @Override
        public void seekToMillis(int milliSeconds) {
            position = milliSeconds;
            startedAt = SystemClock.uptimeMillis();
            if (playbackListener != null) playbackListener.onSeekTo(milliSeconds);
        }

        @Override
        public int getCurrentTimeMillis() {
            return playing ? position + (int) (SystemClock.uptimeMillis() - startedAt) : position;
        }

        @Override
        public int getDurationMillis() {
            return 0;
        }

        @Override
        public void release() {
            playing = false;
            stateListener = null;
            playbackListener = null;
        }
    }
}
