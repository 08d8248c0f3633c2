/*
 * Plays a YouTube video in one of three modes chosen from the launching intent's extras: a single
 * goal ("gol"), a match ("partido") or a bare video id ("yt"). In goal mode, setStartEnd derives a
 * time window around the goal and the player loads the video at starttime. Once onLoaded fires,
 * check() polls the position every second until endtime, then pauses and shows the rate menu. From
 * the menu, replay, next and play move the same player, and replay and next restart polling; each
 * button first stores a user-chosen rating. The flags quit, soygol, handlerended and arranque are
 * shared by the lifecycle callbacks, the back key, the touch listeners and the polling runnable.
 */
package dalrilix.goles;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

public class Goles_YT extends YouTubeFailureRecoveryActivity {
	
	YouTubePlayerView youTubeView;
    YouTubePlayer player;
    
    MyPlayerStateChangeListener playerStateChangeListener = new MyPlayerStateChangeListener();
    MyPlaybackEventListener playbackEventListener = new MyPlaybackEventListener();
	
    /**
     * Both values are in milliseconds, as passed to loadVideo and seekToMillis and compared with
     * getCurrentTimeMillis.
     */
    int starttime=0;
    int endtime=0;
    String videoid = "";
    
    /**
     * Once set, the polling runnable stops at its next tick.
     */
    boolean quit=false;
    /**
     * Stays true only in goal mode; onCreate clears it for the match and bare-video modes, and the
     * menu's play button clears it as well.
     */
    boolean soygol = true;
    boolean rateChanged = false;
    float rateval = 0;
    
    Goles gv;
    
    View ratemenu;
    
    /**
     * Set only when a polling loop stops at endtime, so replay and next start a new loop only then
     * and never run two loops at once.
     */
    boolean handlerended = false;
    /**
     * Set by onLoaded; until then back leaves instead of showing the rate menu.
     */
    boolean arranque = false;
    
    /**
     * Changes when next is pressed, so later ratings and the menu's rating check apply to the new
     * goal.
     */
    int golid;
    
	@Override
	protected YouTubePlayer.Provider getYouTubePlayerProvider() {
		return null;
	}
	@Override
	protected void onPause() {
		super.onPause();
			// Leaving the foreground finishes the activity instead of letting it resume, so
			// exitstuff can run several times in one teardown.
			exitstuff();
	}
	@Override
	protected void onStop() {
		super.onStop();
		exitstuff();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		exitstuff();
	}
	@Override
	  public void onBackPressed() {
		// In goal mode, back first pauses a loaded video and shows the rate menu. A second back,
		// with the menu visible, saves a user rating and leaves. Before onLoaded, or once the
		// player is gone, there is no menu to show, so back leaves directly.
		if (soygol) {
			if (ratemenu.getVisibility() == View.VISIBLE) {
				super.onBackPressed();
				
				if (rateChanged) {
					gv.setRate(golid, rateval);
				}
				
				exitstuff();
		} else {
			if (arranque && player!=null) {
				player.pause();
				
				youTubeView.setVisibility(View.GONE);
				
				showRateMenu();
				
			} else {
				super.onBackPressed();
				exitstuff();
			}
		} 
		
		} else {
			super.onBackPressed();
		}
	  }
	
	void exitstuff() {
		// Set first so a pending polling tick stops instead of touching the player.
		quit=true;
		// Releases the wake lock acquired in onCreate.
		WakeLocker.release();
		if (player!=null)
			player.release();
		finish();
	}
	 
	void showRateMenu() {
		// Resets the rating state so a rating from an earlier showing of the menu is not saved
		// again.
		rateChanged = false;
		rateval = 0;
		TextView replay = (TextView) ratemenu.findViewById(R.id.replay);
		TextView play = (TextView) ratemenu.findViewById(R.id.play);
		TextView next = (TextView) ratemenu.findViewById(R.id.next);
		TextView exit = (TextView) ratemenu.findViewById(R.id.exit);
		
		RatingBar ratingBar = (RatingBar) ratemenu.findViewById(R.id.ratingBar2);
		
		TextView ratingTitle = (TextView) ratemenu.findViewById(R.id.ratingTitle);
		
		final Gol tg = gv.getGol(golid);
		
		// The rating bar appears only when settings holds no "gol" + id key; for golid 42 the key
		// checked is "gol42".
		if (!gv.settings.contains("gol" + String.valueOf(golid))) {
			rateChanged = false;
			ratingBar.setVisibility(View.VISIBLE);
			ratingTitle.setVisibility(View.VISIBLE);
		} else {
			ratingBar.setVisibility(View.GONE);
			ratingTitle.setVisibility(View.GONE);
		}
		
		ratingBar.setRating(0.0f);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
		    @Override
		    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		    	// Only a change made by the user counts, so programmatic calls such as setRating
		    	// do not mark a rating to save.
		    	rateChanged = fromUser;
		    	rateval = rating;
		    }
		});
		
	    // Consumes every touch on the menu so it does not reach the hidden player beneath.
	    ratemenu.setOnTouchListener(new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
	            return true;
	        }
	    });
		
	    // ACTION_DOWN must return true or the view never receives the ACTION_UP that runs the
	    // action; the same pattern is used by next, replay and exit.
	    play.setOnTouchListener(new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
	            switch(event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	                return true;
	            case MotionEvent.ACTION_UP:
	            	if (rateChanged) {
						gv.setRate(golid, rateval);
						rateChanged = false;
	            	}
					ratemenu.setVisibility(View.GONE);
					youTubeView.setVisibility(View.VISIBLE);
					player.play();
					player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
					// Playback now runs past endtime with full controls. Because soygol is false,
					// back no longer brings up the menu and a running polling loop stops.
					soygol = false;
	                return true;
	            }
	            return false;
	        }
	    });
	    
	    // Next is offered only when this goal is not the last in its match's list; at index 2 of 4
	    // goals it is shown, at index 3 it is hidden.
	    if (tg.partido.goles.indexOf(tg)<tg.partido.goles.size()-1) {
	    next.setOnTouchListener(new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
	            switch(event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	                return true;
	            case MotionEvent.ACTION_UP:
	            	if (rateChanged) {
						gv.setRate(golid, rateval);
						rateChanged = false;
					}
	            	// Takes the following goal of the same match; the player stays on the current
	            	// video and only seeks to the new window.
	            	Gol ng = tg.partido.goles.get(tg.partido.goles.indexOf(tg)+1);
	            	golid = ng.id;
	            	// Recomputes starttime and endtime before the seek uses them.
	            	setStartEnd(ng);
	            	ratemenu.setVisibility(View.GONE);
					youTubeView.setVisibility(View.VISIBLE);
					player.seekToMillis(starttime);
					player.play();
					if (handlerended)
						check();
	                return true;
	            }
	            return false;
	        }
	    });
	    } else {
	    	// Hides the next button together with its surrounding pnext view.
	    	next.setVisibility(View.GONE);
	    	ratemenu.findViewById(R.id.pnext).setVisibility(View.GONE);
	    }
	    
	    replay.setOnTouchListener(new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
	            switch(event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	                return true;
	            case MotionEvent.ACTION_UP:
	            	if (rateChanged) {
						gv.setRate(golid, rateval);
						rateChanged = false;
	            	}
	            	ratemenu.setVisibility(View.GONE);
					youTubeView.setVisibility(View.VISIBLE);
					player.seekToMillis(starttime);
					// As with next, a loop that has ended is started again.
					if (handlerended)
						check();
	                return true;
	            }
	            return false;
	        }
	    });
	    
	    exit.setOnTouchListener(new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
	            switch(event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	                return true;
	            case MotionEvent.ACTION_UP:
	            	if (rateChanged) {
						gv.setRate(golid, rateval);
						rateChanged = false;
					}
	            	// Saves a pending rating first because exitstuff finishes the activity.
	            	exitstuff();
	                return true;
	            }
	            return false;
	        }
	    });
	    
	    youTubeView.setVisibility(View.GONE);
		ratemenu.setVisibility(View.VISIBLE);
	}
	
	void setStartEnd(Gol tg) {
		// Opens the window secsbefore seconds before the goal and closes it secsafter seconds
		// after. With secs 600 and the defaults 25 and 35, starttime is 575000 and endtime is
		// 635000.
		starttime = (tg.secs - gv.settings.getInt("secsbefore", 25))*1000;
		endtime = (tg.secs+ gv.settings.getInt("secsafter", 35))*1000;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        	setContentView(R.layout.goles__yt);
        	log("Create");
        	
    		Bundle extras = getIntent().getExtras();
    		
    		// Held until exitstuff releases it.
    		WakeLocker.acquire(getApplicationContext());
    		
    		gv = (Goles) Goles.getContext();
    		
    		 ratemenu = findViewById(R.id.ratemenu);
                    
            // The extras are checked in order gol, then partido, then yt; if a goal id is not
            // found, videoid stays as initialized.
            if (extras.containsKey("gol")) {
            	golid = extras.getInt("gol");
            	Gol tg = gv.getGol(golid);
                if (tg!=null) {
                	setStartEnd(tg);
                	videoid = tg.partido.yt;
                }
        	} else {
        		if (extras.containsKey("partido")) {
        			soygol = false;
        			int partidoid = extras.getInt("partido");
        			Partido pt = gv.getPartido(partidoid);
        			if (pt!=null) {
        				// Match mode starts at pts seconds when positive; pts 90 gives 90000 ms.
        				// Otherwise the video starts at its beginning.
        				if (pt.pts>0)
        					starttime = pt.pts*1000;
        				else
        					starttime = 0;
        				videoid = pt.yt;
        			}
        		} else {
        			if (extras.containsKey("yt")) {
        				soygol = false;
        				videoid = extras.getString("yt");
        			}
        		}
        	}
            
            youTubeView = (YouTubePlayerView) findViewById(R.id.player);
            // On success the library calls onInitializationSuccess with this activity as listener.
            youTubeView.initialize("YOUR_YOUTUBE_API_KEY", this);
            
            // Kept invisible until onLoaded shows it.
            youTubeView.setVisibility(View.INVISIBLE);
            
            // Below Jelly Bean fullscreen is set through a window flag; newer versions hide the
            // status bar through the decor view's system UI flags.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				getWindow().setFlags(    
						  WindowManager.LayoutParams.FLAG_FULLSCREEN,    
						  WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            else {
                View decorView = getWindow().getDecorView();
                // Hide the status bar.
                int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
                decorView.setSystemUiVisibility(uiOptions);
            }
        	
        	
        	
    }
    
    /**
     * Polls the position once a second. After endtime it pauses and shows the rate menu, and it
     * stops for good once quit is set, soygol is cleared or the player is gone. Errors while
     * stopping are swallowed.
     */
    void check() {
        // Cleared at the start so replay and next treat this new loop as running.
        handlerended = false;
        // A Handler created here posts to the looper of the calling thread, so the runnable runs
        // on that thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
              @Override
              public void run() {
	            if (quit || !soygol || player==null)
					handler.removeCallbacks(this);
	        	else {
	        	  // Only a position strictly past endtime ends the loop; otherwise the runnable
	        	  // posts itself again one second later.
	        	  if (player.getCurrentTimeMillis()>endtime) {
	        		try {
	        			handlerended = true;
						handler.removeCallbacks(this);
						log(" Reached " + endtime);
						player.pause();
						
						youTubeView.setVisibility(View.GONE);
						
						showRateMenu();
						
					} catch (Exception e) {}  
				
	        	  } else {
	        		  handler.postDelayed(this, 1000);
	        	  }
	        	}
	          	   }}, 1000);
    }
	@Override
  	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Listeners are attached before the player is stored; they read the player field for logging
	 * and position.
	 */
	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer tplayer,
			boolean wasRestored) {
		 tplayer.setPlayerStateChangeListener(playerStateChangeListener);
	     tplayer.setPlaybackEventListener(playbackEventListener);
	     player = tplayer;

	        // A restored player keeps its state, so the style and load are applied only on a fresh
	        // start.
	        if (!wasRestored) {
	        	if (soygol) {
	        		// Goal mode uses the minimal style; other modes keep the default controls
	        		// without the fullscreen button.
	        		tplayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
	        	} else {
	        		tplayer.setShowFullscreenButton(false);
	        	}
	        	 
	    		tplayer.loadVideo(videoid, starttime);
	        }
	}
	
	/**
	 * The state strings are kept only to build log messages.
	 */
	private final class MyPlaybackEventListener implements YouTubePlayer.PlaybackEventListener {

        String playbackState = "NOT_PLAYING";
        String bufferingState = "";

        @Override
        public void onPlaying() {
            playbackState = "PLAYING";
            log("\tPLAYING " + getTimesText());
        }

        @Override
        public void onBuffering(boolean isBuffering) {
            bufferingState = isBuffering ? "(BUFFERING)" : "";
            log("\t\t"+(isBuffering ? "BUFFERING " : "NOT BUFFERING ") + getTimesText());
        }

        @Override
        public void onStopped() {
            playbackState = "STOPPED";
            log("\tSTOPPED");
        }

        @Override
        public void onPaused() {
            playbackState = "PAUSED";
            log("\tPAUSED " + getTimesText());
        }

        @Override
        public void onSeekTo(int endPositionMillis) {
            // Reads the duration from the player field, so the player must be set when a seek is
            // reported.
            log(String.format("\tSEEKTO: (%s/%s)",
                    formatTime(endPositionMillis),
                    formatTime(player.getDurationMillis())));
        }
    }
	
    private final class MyPlayerStateChangeListener implements YouTubePlayer.PlayerStateChangeListener {

        String playerState = "UNINITIALIZED";

        @Override
        public void onLoading() {
            playerState = "LOADING";
            log(playerState);
        }

        @Override
        public void onLoaded(String videoId) {
            playerState = String.format("LOADED %s", videoId);
            // Enables the back key's pause-and-rate path.
            arranque = true;
            youTubeView.setVisibility(View.VISIBLE);
            // Polling starts only in goal mode; the match and bare-video modes play freely.
            if (soygol)
            	check();
            log(playerState);
        }

        @Override
        public void onAdStarted() {
            playerState = "AD_STARTED";
            log(playerState);
        }

        @Override
        public void onVideoStarted() {
            playerState = "VIDEO_STARTED";
            log(playerState);
        }

        @Override
        public void onVideoEnded() {
            playerState = "VIDEO_ENDED";
            log(playerState);
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason reason) {
            playerState = "ERROR ("+reason+")";
            if (reason == YouTubePlayer.ErrorReason.UNEXPECTED_SERVICE_DISCONNECTION) {
                // When this error occurs the player is released and can no longer be used.
                player = null;
            }
            log(playerState);
        }
    }
    
    /**
     * Hours are shown only when nonzero: 3725000 ms gives 3725 s, 62 min and 1 h, so "1:02:05";
     * 65000 ms gives "01:05".
     */
    private String formatTime(int millis) {
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        int hours = minutes / 60;

        return (hours == 0 ? "" : hours+":") + String.format("%02d:%02d", minutes%60, seconds%60);
    }

    /**
     * Requires the player field to be set.
     */
    private String getTimesText() {
        int currentTimeMillis = player.getCurrentTimeMillis();
        int durationMillis = player.getDurationMillis();
        return String.format("(%s/%s)", formatTime(currentTimeMillis), formatTime(durationMillis));
    }
    
    void log(String msg) {
	}
    
	protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
	
}
