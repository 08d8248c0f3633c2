/*
 * Plays the clip around one goal of a match, chosen by the "gol" extra, and then shows a menu to
 * rate it, replay it, jump to the next goal or leave. playGol picks the source. When the goal's Yt
 * stream info applies, it uses that stream path. Otherwise loadVideo scrapes a direct video URL
 * from the YouTube watch page, and any failure falls back to the Goles_YT activity. playVideo
 * feeds the chosen path to one Vitamio MediaPlayer, whose callbacks start playback once enough is
 * buffered, while check() stops a non-stream clip at endtime. The active flag is shared by all
 * callbacks: it is set in onResume and cleared by exitstuff, after which callbacks release the
 * player instead of touching the UI.
 */
package dalrilix.goles;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class Experimental extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, SurfaceHolder.Callback {
    /**
     * Gates every player callback: while false, a callback releases the player it was given. Only
     * onResume sets it true, and exitstuff clears it.
     */
    public boolean active = false;
    RelativeLayout buffering = null;

    /**
     * YouTube id that loadVideo appends to the watch URL; it is copied from the match's yt field.
     */
    String videoid = "";
    /**
     * Clip bounds in milliseconds, computed by setStartEnd; starttime is the seek target and
     * endtime is the poll's stop point.
     */
    int starttime = 0;
    int endtime = 0;
    int golid = 0;
    boolean videoready = false;
    /**
     * True when playing a stream path from Yt. It decides whether onPrepared seeks or starts,
     * whether the rate menu offers play, and how replay and next reload the clip.
     */
    boolean soystream = false;
    /**
     * Armed by check4new; onCompletion then switches once to streamPath2 before it would show the
     * rate menu.
     */
    boolean check4n = false;
    boolean paused = false;
    /**
     * Pending rating from the rate menu. Any menu action or back press writes it through
     * gv.setRate and then clears the flag.
     */
    boolean rateChanged = false;
    float rateval = 0;
    String videopath = null;
    private MediaPlayer mMediaPlayer = null;
    private SurfaceView mPreview;
    private SurfaceHolder holder;
    Goles gv;
    TextView play;
    TextView buffertext;
    TextView estado;
    View player;
    View ratemenu;


    private Menu menu = null;
    /**
     * Holds a request to hide the reset item that arrived before the options menu existed;
     * onCreateOptionsMenu applies it later.
     */
    private boolean hideReset = false;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Without a "gol" extra there is nothing to play, so the activity closes at once.
        if (!extras.containsKey("gol")) {
            finish();
        } else {

            // If the library check fails, this returns before any layout or listener is set up.
            if (!LibsChecker.checkVitamioLibs(this))
                return;

            setContentView(R.layout.experimental);
            TextView credit = (TextView) findViewById(R.id.fpt);

            credit.setText("Cortes" + String.valueOf((char) 237) + "a de F" + String.valueOf((char) 250) + "tbol para Todos");
            // The wake lock is held for the whole playback and is released in releaseMediaPlayer.
            WakeLocker.acquire(getApplicationContext());


            ratemenu = findViewById(R.id.ratemenu);
            buffering = (RelativeLayout) findViewById(R.id.buffering);
            player = findViewById(R.id.player);
            play = (TextView) findViewById(R.id.play);
            buffertext = (TextView) findViewById(R.id.nuevos);

            estado = (TextView) findViewById(R.id.estado);

            // A tap toggles pause and play. ACTION_DOWN must be consumed so that the matching
            // ACTION_UP reaches this listener, and the null check covers taps made before
            // playVideo runs.
            player.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean res = false;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            res = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            if (mMediaPlayer != null) {
                                playerAction();
                            }
                            res = true;
                            break;
                    }
                    return res;
                }
            });

            mPreview = (SurfaceView) findViewById(R.id.surface);
            holder = mPreview.getHolder();
            // The surface callbacks on this activity are empty; playVideo hands the holder to the
            // player directly.
            holder.addCallback(Experimental.this);
            holder.setFormat(PixelFormat.RGBX_8888);

            // Application-wide Goles object that supplies goals, settings and rating storage.
            gv = (Goles) Goles.getContext();

            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            golid = extras.getInt("gol");
            playGol();

        }
    }

    /**
     * Clip window around the goal second, with settings defaults of 25 s before and 35 s after.
     * For example, secs 100 gives starttime 75000 and endtime 135000.
     */
    void setStartEnd(Gol tg) {
        starttime = (tg.secs - gv.settings.getInt("secsbefore", 25)) * 1000;
        endtime = (tg.secs + gv.settings.getInt("secsafter", 35)) * 1000;
    }

    /**
     * Uses the stream route only when the goal has a syncstring and either notif is 1 or an HLS
     * path exists with timeAfterEnd under 500. Otherwise it scrapes YouTube, and an unknown goal
     * id exits.
     */
    void playGol() {
        final Gol tg = gv.getGol(golid);
        if (tg != null) {
            setStartEnd(tg);
            final String tHLS;
            if ((tg.syncstring != null) && (tg.syncstring.length() > 0)) {
                // Stream clips hide the reset menu item; hideOption defers this if the menu is not
                // built yet.
                hideOption();
                tHLS = tg.partido.findhls();

                if ((tg.partido.notif == 1) || ((tHLS != null) && (tg.partido.timeAfterEnd() < 500))) {
                    // Stream info is cached on the goal, so a second visit can reuse an already
                    // resolved streamPath.
                    if (tg.streaminfo == null) {
                        tg.streaminfo = new Yt(this);
                    }
                    if (tg.streaminfo.streamPath != null) {
                        soystream = true;
                        videopath = tg.streaminfo.streamPath;

                        // A newsegments value of 0 arms onCompletion to try streamPath2
                        // afterwards.
                        if (tg.streaminfo.newsegments == 0) {
                            check4new();
                        }


                        playVideo(videopath);
                        return;
                    }
                    // The match's HLS path seeds hlsvp only when none is set yet, so an earlier
                    // value is kept.
                    if (tg.streaminfo.hlsvp == null) {
                        tg.streaminfo.hlsvp = tHLS;
                    }

                    // Stream resolution runs on a background thread. If it yields no path and
                    // notif is 0, it falls back to the YouTube route; with notif set, nothing
                    // further is started.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            videopath = tg.streaminfo.init(tg.syncstring);
                            soystream = true;
                            if (videopath != null) {
                                if (tg.streaminfo.newsegments == 0) {
                                    check4new();
                                }
                                playVideo(videopath);
                            } else {
                                if (tg.partido.notif == 0) {
                                    hideReset = false;
                                    soystream = false;
                                    videoid = tg.partido.yt;
                                    loadVideo();
                                }
                            }
                        }
                    };
                    thread.setPriority(Thread.MAX_PRIORITY);
                    thread.start();
                    return;
                }
            }
            // Fallback route, reached when there is no syncstring or the stream conditions fail.
            hideReset = false;
            soystream = false;
            videoid = tg.partido.yt;

            loadVideo();
        } else {
            exitstuff();
        }
    }

    public void check4new() {
        check4n = true;
    }

    /**
     * Closes this activity, releasing the player, and opens Goles_YT for the same goal.
     */
    public void verYT() {
        exitstuff();
        Intent myIntent = new Intent(this, Goles_YT.class);
        myIntent.putExtra("gol", golid);
        startActivity(myIntent);
    }

    /**
     * The caller must ensure mMediaPlayer is not null. Pausing shows the buffer percentage in the
     * play label, and resuming hides every overlay.
     */
    public void playerAction() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            paused = true;
            play.setText("Buffer: " + String.valueOf(mMediaPlayer.getBufferProgress()) + "%");
            play.setVisibility(View.VISIBLE);

        } else {
            paused = false;
            playMax();
            play.setVisibility(View.GONE);
            buffering.setVisibility(View.GONE);
            buffering.findViewById(R.id.fpt).setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the page on a background thread; the URL arrives as a side effect in videopath. The
     * UI thread then plays it or, when it is null or an exception occurred, shows a failure status
     * and opens Goles_YT.
     */
    public void loadVideo() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    getStreamingUrisFromYouTubePage("https://www.youtube.com/watch?v=" + videoid);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (videopath != null) {
                                estado.setText("Listo! Cargando...");
                                playVideo(videopath);
                            } else
                                verYT();
                        }
                    });

                } catch (Exception e) {

                    Log.d("EXP", "ERROR" + e.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            estado.setText("Fall" + String.valueOf((char) 243) + " la comunicaci" + String.valueOf((char) 243) + "n.");
                            verYT();
                        }
                    });
                }
            }
        };
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * The "turbo" setting starts the player on a separate max-priority thread. For non-stream
     * clips, the first start also launches the end-time poll, since checkstarted blocks a second
     * one.
     */
    public void playMax() {
        if (gv.settings.getBoolean("turbo", false)) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    mMediaPlayer.start();
                }
            };
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        } else
            mMediaPlayer.start();
        if (!checkstarted && !soystream) {
            check();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_experimental, menu);
        // Applies a hide request that came in before this menu existed.
        if (hideReset) hideOption();
        return true;
    }

    private void hideOption() {
        if (menu == null) hideReset = true;
        else menu.findItem(R.id.reset).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reset hands the goal over to Goles_YT, and the item still falls through to the default
        // handling.
        if (item.getItemId() == R.id.reset)
            verYT();

        // Handle presses on the action bar items
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void surfaceCreated(SurfaceHolder sh) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder sh, int y, int p, int q) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder sh) {
    }


    /**
     * Set by check() and cleared by replay and next on the non-stream route, so that playMax
     * starts exactly one new poll per clip.
     */
    private boolean checkstarted = false;

    // Polls once a second and shows the rate menu once playback passes the end time
    void check() {
        checkstarted = true;
        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                // The poll ends for good once the activity is inactive.
                if (!active) {
                    handler.removeCallbacks(this);
                    return;
                }
                // With no player yet, it keeps polling every second.
                if (mMediaPlayer == null) handler.postDelayed(this, 1000);
                else {
                    // Position and endtime are both in milliseconds. With endtime 135000, the
                    // menu appears once playback passes 135000. Any exception here is swallowed
                    // and ends the poll.
                    if (mMediaPlayer.getCurrentPosition() > endtime) {
                        try {
                            handler.removeCallbacks(this);
                            mMediaPlayer.pause();
                            showRateMenu();
                        } catch (Exception e) {
                        }
                    } else
                        handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * Starts playback when the player is stopped and the buffer is at least 60%, or at least 25%
     * when Goles.isConnected() returns 2. For example, 30% starts only in that case. Playback does
     * not start while the rate menu is visible. A drop to 0% while playing pauses the player and
     * shows the buffering overlay.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (active) {
            if (!paused) {
                if (!mp.isPlaying() && (percent >= 60 || (Goles.isConnected() == 2 && percent >= 25))) {
                    buffering.setVisibility(View.GONE);
                    buffering.findViewById(R.id.fpt).setVisibility(View.GONE);
                    play.setVisibility(View.GONE);
                    if (ratemenu.getVisibility() != View.VISIBLE) playMax();
                } else if (mp.isPlaying() && percent == 0) {
                    buffering.setVisibility(View.VISIBLE);
                    mp.pause();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            buffertext.setText(String.valueOf(mMediaPlayer.getBufferProgress()) + "%");
                            estado.setText("Llenando el buffer...");
                        }
                    });
                } else if (!mp.isPlaying()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            buffertext.setText(String.valueOf(mMediaPlayer.getBufferProgress()) + "%");
                            estado.setText("Llenando el buffer...");
                        }
                    });
                }
            } else {
                play.setText("Buffer: " + String.valueOf(mMediaPlayer.getBufferProgress()) + "%");
            }

            // Hides the buffering overlay as soon as playback runs.
            if (mp.isPlaying() && buffering.getVisibility() == View.VISIBLE) {

                buffering.setVisibility(View.GONE);
            }
        } else
            try {
                mp.release();
            } catch (Exception e) {
                Log.d("Error", e.toString());
            }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (active) {
            // Switches once to streamPath2 when it exists, clearing check4n so that the next
            // completion shows the menu.
            if (check4n) {
                Gol tg = gv.getGol(golid);
                if (tg.streaminfo.streamPath2 != null) {
                    buffering.setVisibility(View.VISIBLE);
                    playVideo(tg.streaminfo.streamPath2);
                    check4n = false;
                    return;
                }
            }
            // Only stream clips end here; non-stream clips are stopped by the check() poll at
            // endtime.
            if (soystream) {
                showRateMenu();
            }
        } else {
            try {
                mp.release();
            } catch (Exception e) {
                Log.d("Error", e.toString());
            }
        }
    }

    /**
     * Rebuilds all menu listeners on each call. The rating bar shows only if settings have no key
     * "gol" plus the id, for example "gol42", so each goal can be rated once.
     */
    void showRateMenu() {
        rateChanged = false;
        rateval = 0;
        final TextView replay = (TextView) ratemenu.findViewById(R.id.replay);
        final TextView play = (TextView) ratemenu.findViewById(R.id.play);
        final TextView next = (TextView) ratemenu.findViewById(R.id.next);
        final TextView exit = (TextView) ratemenu.findViewById(R.id.exit);
        RatingBar ratingBar = (RatingBar) ratemenu.findViewById(R.id.ratingBar2);
        TextView ratingTitle = (TextView) ratemenu.findViewById(R.id.ratingTitle);


        final Gol tg = gv.getGol(golid);
        if (!gv.settings.contains("gol" + String.valueOf(golid))) {
            rateChanged = false;
            ratingBar.setVisibility(View.VISIBLE);
            ratingTitle.setVisibility(View.VISIBLE);
        } else {
            ratingBar.setVisibility(View.GONE);
            ratingTitle.setVisibility(View.GONE);
        }

        ratingBar.setRating(0);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                rateChanged = fromUser;
                rateval = rating;
            }
        });

        // Touches on the menu are consumed so they do not reach the player's tap toggle.
        ratemenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Stream clips have no resume option, so play and its pplay container are hidden.
        if (soystream) {
            play.setVisibility(View.GONE);
            ratemenu.findViewById(R.id.pplay).setVisibility(View.GONE);
        } else {
            play.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean res = false;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            res = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            // With a pending rating, the first tap only saves it; the next tap
                            // closes the menu and resumes.
                            if (rateChanged) {
                                gv.setRate(golid, rateval);
                                rateChanged = false;
                            } else {
                                ratemenu.setVisibility(View.GONE);
                                mMediaPlayer.start();
                            }
                            res = true;
                            break;
                    }
                    return res;
                }
            });

        }
        // Next is offered only when a later goal exists in the match list. With 3 goals, the goal
        // at index 1 leads to index 2, and at index 2 next is hidden.
        if (tg.partido.goles.indexOf(tg) < tg.partido.goles.size() - 1) {
            next.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean res = false;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            res = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            if (rateChanged) {
                                gv.setRate(golid, rateval);
                                rateChanged = false;
                            }
                            Gol ng = tg.partido.goles.get(tg.partido.goles.indexOf(tg) + 1);
                            golid = ng.id;
                            // Stream clips rerun playGol to resolve the new goal's stream.
                            // Non-stream clips reuse the loaded video: they recompute the window
                            // and seek, and onBufferingUpdate resumes playback.
                            if (soystream) {
                                ratemenu.setVisibility(View.GONE);
                                buffering.setVisibility(View.VISIBLE);
                                playGol();
                            } else {
                                checkstarted = false;
                                setStartEnd(ng);
                                ratemenu.setVisibility(View.GONE);
                                buffering.setVisibility(View.VISIBLE);
                                mMediaPlayer.seekTo(starttime);
                            }
                            res = true;
                            break;
                    }
                    return res;
                }
            });
        } else {
            next.setVisibility(View.GONE);
            ratemenu.findViewById(R.id.pnext).setVisibility(View.GONE);
        }

        replay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean res = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        res = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (rateChanged) {
                            gv.setRate(golid, rateval);
                            rateChanged = false;
                        }
                        ratemenu.setVisibility(View.GONE);
                        buffering.setVisibility(View.VISIBLE);
                        // Stream clips reload the same path through playVideo's reset. Non-stream
                        // clips seek back to starttime, and clearing checkstarted lets playMax
                        // restart the poll.
                        if (soystream) playVideo(videopath);
                        else {
                            checkstarted = false;
                            mMediaPlayer.seekTo(starttime);
                        }
                        res = true;
                        break;
                }
                return res;
            }
        });

        exit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean res = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        res = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (rateChanged) {
                            gv.setRate(golid, rateval);
                            rateChanged = false;
                        }
                        exitstuff();
                        res = true;
                        break;
                }
                return res;
            }
        });
        ratemenu.setVisibility(View.VISIBLE);


    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int a, int b) {
    }

    /**
     * Active errors are only logged. Returning true marks the error as handled in every case.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (active) Log.d("YT", "onError called");
        else try {
            mp.release();
        } catch (Exception e) {
            Log.d("Error", e.toString());
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        // Non-stream clips seek to starttime and wait for onBufferingUpdate to start them, while
        // stream clips start immediately.
        if (active) {
            videoready = true;
            if (!soystream) mediaplayer.seekTo(starttime);
            else mediaplayer.start();
        } else try {
            mediaplayer.release();
        } catch (Exception e) {
            Log.d("Error", e.toString());
        }
    }

    /**
     * Clearing the field makes a later playVideo build a fresh player. The wake lock is released
     * here too.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        WakeLocker.release();
    }

    /**
     * The first call creates the player, registers this activity for every callback and binds the
     * volume keys to the music stream; later calls reset and reuse the same instance. Failures are
     * only logged.
     */
    private void playVideo(String vpath) {
        try {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer(this);
                mMediaPlayer.setDataSource(vpath);
                mMediaPlayer.setDisplay(holder);
                mMediaPlayer.prepareAsync();
                mMediaPlayer.setOnBufferingUpdateListener(this);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnErrorListener(this);
                mMediaPlayer.setOnVideoSizeChangedListener(this);
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
            } else {
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(vpath);
                mMediaPlayer.prepareAsync();
            }
        } catch (Exception e) {
            Log.e("player", "error: " + e.getMessage(), e);
        }
    }

    /**
     * Downloads the watch page and returns null on an age-check or captcha marker, or when no
     * stream map is found. Each comma-separated entry is URL-decoded, and the first one containing
     * "vp8" past position 0 yields its url= value, which is also stored in videopath.
     */
    public String getStreamingUrisFromYouTubePage(String ytUrl) throws IOException {
        if (ytUrl == null) {
            return null;
        }

        // Get the HTML response
        String userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:8.0.1)";
        HttpClient client = new DefaultHttpClient();
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
        HttpGet request = new HttpGet(ytUrl);
        HttpResponse response = client.execute(request);
        InputStream in = response.getEntity().getContent();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line);
        }
        in.close();
        String html = out.toString();

        // Parse the HTML response and extract the streaming URIs
        if (html.contains("verify-age-thumb")) {
            return null;
        }

        if (html.contains("das_captcha")) {
            return null;
        }

        String streamingUrisString = null;
        // A result of 0 or -1 counts as not found, so the stream map stays null.
        int startidx = out.indexOf("\"url_encoded_fmt_stream_map\":\"");
        if (startidx > 0) {
            int endidx = out.indexOf("\",", startidx + "\"url_encoded_fmt_stream_map\":\"".length());
            streamingUrisString = out.substring(startidx + "\"url_encoded_fmt_stream_map\":\"".length(), endidx);
        }

        if (streamingUrisString == null) {
            return null;
        }
        String[] uris = streamingUrisString.split(",");
        for (String ppUrl : uris) {
            String url = URLDecoder.decode(ppUrl, "UTF-8");
            if (url.indexOf("vp8") > 0) {

                int astart = url.indexOf("url=");
                if (startidx > 0) {
                    int finalend = 0;

                    // The value ends at the first backslash or semicolon, whichever comes first,
                    // or at the string's end. For example, 50 and 40 give 40; -1 and 40 give 40;
                    // and -1 and -1 give the length.
                    int endidx = url.indexOf("\\", astart + "url=".length());

                    int otroend = url.indexOf(";", astart + "url=".length());
                    if ((endidx < 0) && (otroend > 0)) finalend = otroend;
                    if ((endidx > 0) && (otroend < 0)) finalend = endidx;
                    if ((endidx < 0) && (otroend < 0)) finalend = url.length();
                    if ((finalend == 0) && (endidx > otroend)) finalend = otroend;
                    if ((finalend == 0) && (endidx < otroend)) finalend = endidx;
                    videopath = url.substring(astart + "url=".length(), finalend);

                    return videopath;
                }
            }
        }
        return null;
    }

    /**
     * The first back press pauses and shows the rate menu. A second press, with the menu open,
     * saves any pending rating and exits.
     */
    @Override
    public void onBackPressed() {
        if (this.ratemenu.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
            if (rateChanged) {
                gv.setRate(golid, rateval);
            }
            exitstuff();
        } else {
            if (mMediaPlayer != null)
                if (mMediaPlayer.isPlaying()) mMediaPlayer.pause();
            showRateMenu();
        }
    }

    /**
     * Shared exit path; clearing active first makes late player callbacks release rather than
     * touch views.
     */
    void exitstuff() {
        active = false;
        releaseMediaPlayer();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback callbacks only act while this flag is true, so they can update the UI from here
        // on.
        active = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released again only if it still exists, because releaseMediaPlayer skips a
        // null player.
        exitstuff();
    }

    /**
     * Leaving the screen ends the activity and its playback outright instead of pausing for a
     * later resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        exitstuff();
    }

}
