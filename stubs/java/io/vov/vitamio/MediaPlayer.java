/*
 * Stand-in for Vitamio's MediaPlayer (io.vov.vitamio is served by no registry; the real one is a
 * native video renderer). It renders nothing: it keeps its data source and a play position that
 * moves on with the clock while it plays. prepareAsync() reports prepared and a full buffer on the
 * main thread, after the caller has set its listeners, and seekTo() reports the buffer again. A
 * playlist file that can be read lasts the sum of its segments' #EXTINF: seconds (a master list
 * lasts as long as the local .m3u8 file it names); when the position reaches that length, playback
 * stops and onCompletion is called on the main thread. Any other source (an http URL) never ends.
 */
package io.vov.vitamio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.FileReader;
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
    private OnCompletionListener completionListener;
    private OnPreparedListener preparedListener;
    private String path;
    private boolean playing = false;
    private boolean released = false;
    private int buffered = 0;
    private long position = 0;
    private long startedAt = 0;
    private long length = -1;

    private final Runnable bufferReport = new Runnable() {
        @Override
        public void run() {
            if (released || path == null) return;
            if (bufferingListener != null) bufferingListener.onBufferingUpdate(MediaPlayer.this, buffered);
        }
    };

    private final Runnable ending = new Runnable() {
        @Override
        public void run() {
            if (!playing || length < 0) return;
            long left = length - getCurrentPosition();
            if (left > 0) {
                handler.postDelayed(this, left);
                return;
            }
            playing = false;
            position = length;
            if (completionListener != null) completionListener.onCompletion(MediaPlayer.this);
        }
    };

    /**
     * The playlist's length in milliseconds, or -1 where it can't be read.
     */
    private static long lengthOf(String playlist) {
        double seconds = 0;
        try (BufferedReader in = new BufferedReader(new FileReader(playlist))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("#EXTINF:")) seconds += Double.parseDouble(line.substring(8).split(",")[0]);
                else if (!line.startsWith("#") && line.endsWith(".m3u8")) return lengthOf(line);
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        return Math.round(seconds * 1000);
    }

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
                length = lengthOf(path);
                if (preparedListener != null) preparedListener.onPrepared(MediaPlayer.this);
                buffered = 100;
                bufferReport.run();
            }
        });
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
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
        restartEnding();
    }

    private void restartEnding() {
        handler.removeCallbacks(ending);
        handler.post(ending);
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
        restartEnding();
        handler.post(bufferReport);
    }

    public int getBufferProgress() {
        return buffered;
    }

    public void reset() {
        playing = false;
        path = null;
        position = 0;
        buffered = 0;
        length = -1;
        handler.removeCallbacks(ending);
    }

    public void release() {
        reset();
        released = true;
    }
}
