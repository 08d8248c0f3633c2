/*
 * Stand-in for Vitamio's MediaPlayer (io.vov.vitamio is served by no registry; the real one is a
 * native video renderer). It renders nothing: it keeps its data source and a play position that
 * moves on with the clock while it plays, and prepareAsync() reports prepared and a full buffer on
 * the main thread, after the caller has set its listeners.
 */
package io.vov.vitamio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.IOException;

public class MediaPlayer {

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnBufferingUpdateListener bufferingListener;
    private OnPreparedListener preparedListener;
    private String path;
    private boolean playing = false;
    private boolean released = false;
    private int buffered = 0;
    private long position = 0;
    private long startedAt = 0;

    public MediaPlayer(Context context) {
    }

    public void setDataSource(String path) throws IOException {
        this.path = path;
    }

    public void setDisplay(SurfaceHolder holder) {
    }

    public void prepareAsync() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released || path == null) return;
                if (preparedListener != null) preparedListener.onPrepared(MediaPlayer.this);
                buffered = 100;
                if (bufferingListener != null) bufferingListener.onBufferingUpdate(MediaPlayer.this, buffered);
            }
        });
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
    }

    public void start() {
        if (playing) return;
        startedAt = SystemClock.uptimeMillis();
        playing = true;
    }

    public void pause() {
        position = getCurrentPosition();
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getCurrentPosition() {
        return playing ? position + SystemClock.uptimeMillis() - startedAt : position;
    }

    public void seekTo(long msec) {
        position = Math.max(0, msec);
        startedAt = SystemClock.uptimeMillis();
    }

    public int getBufferProgress() {
        return buffered;
    }

    public void reset() {
        playing = false;
        path = null;
        position = 0;
        buffered = 0;
    }

    public void release() {
        reset();
        released = true;
    }
}
