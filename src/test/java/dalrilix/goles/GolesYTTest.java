/*
 * Tests the Goles_YT player screen. A goal plays from its start time, and the rate menu appears
 * once playback passes the goal's end. A match or a bare video id starts at its own offset.
 * Playback time advances with the main looper's clock, so play(n) stands for n seconds of viewing.
 */
package dalrilix.goles;

import static dalrilix.goles.SubMovidaTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;

import com.google.android.youtube.player.YouTubePlayer;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GolesYTTest extends League {

    /**
     * Points the intent at Goles_YT, builds the activity through setup and idles so the player's
     * startup work runs.
     */
    static Goles_YT watch(Intent intent) {
        Goles_YT yt = Robolectric.buildActivity(Goles_YT.class, intent.setClass(Goles.getContext(), Goles_YT.class)).setup().get();
        idle();
        return yt;
    }

    static void play(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void goalStopsPastItsEndWithTheRateMenuWhoseButtonsWork() {
        Goles_YT yt = watch(new Intent().putExtra("gol", 1));
        // Goal 1 starts at 635000 ms, 10 min 35 s into the video.
        assertEquals(635000, yt.player.getCurrentTimeMillis());
        // No menu at 59 s and a menu at 61 s, so the goal's end lies between them.
        play(59);
        assertEquals(View.GONE, yt.ratemenu.getVisibility());
        play(2);
        assertEquals(View.VISIBLE, yt.ratemenu.getVisibility());
        assertEquals(View.GONE, yt.youTubeView.getVisibility());

        // Next: goal 2 of the same match, from its own start, and its own menu at its end.
        tap(yt.ratemenu.findViewById(R.id.next));
        assertEquals(View.GONE, yt.ratemenu.getVisibility());
        // Goal 2 seeks to 1835000 ms, 30 min 35 s into the video.
        assertEquals(1835000, yt.player.getCurrentTimeMillis());
        play(61);
        assertEquals(View.VISIBLE, yt.ratemenu.getVisibility());

        RatingBar bar = (RatingBar) yt.ratemenu.findViewById(R.id.ratingBar2);
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 5f, true);
        tap(yt.ratemenu.findViewById(R.id.replay));
        // The rating is stored under gol2, and replay seeks back to the goal's start.
        assertEquals(5f, gv.settings.getFloat("gol2", 0), 0);
        assertEquals(1835000, yt.player.getCurrentTimeMillis());
        // Started from the player's own control, the replay stops at the goal's end again.
        yt.player.play();
        play(61);
        assertEquals(View.VISIBLE, yt.ratemenu.getVisibility());

        // Back mid-clip opens the menu, without the rating bar now; play goes on past the goal.
        tap(yt.ratemenu.findViewById(R.id.replay));
        yt.player.play();
        play(10);
        yt.onBackPressed();
        assertEquals(View.VISIBLE, yt.ratemenu.getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        tap(yt.ratemenu.findViewById(R.id.play));
        // Play clears soygol, so playback runs past the goal's end and no menu shows 120 s later.
        assertFalse(yt.soygol);
        play(120);
        assertEquals(View.GONE, yt.ratemenu.getVisibility());
        yt.onBackPressed();
        // With the menu hidden and no goal being watched, back finishes the screen.
        assertTrue(yt.isFinishing());
    }

    @Test
    public void aGoalWhosePlayerServiceDisconnectsNeitherPollsNorPausesIt() {
        Goles_YT yt = watch(new Intent().putExtra("gol", 1));
        ((YouTubePlayer.PlayerStateChangeListener) yt.playerStateChangeListener).onError(YouTubePlayer.ErrorReason.UNEXPECTED_SERVICE_DISCONNECTION);
        play(61);
        assertEquals(View.GONE, yt.ratemenu.getVisibility());
        yt.onBackPressed();
        assertTrue(yt.isFinishing());
    }

    @Test
    public void matchStartsAtItsKickoffAndAVideoIdPlaysFromTheStart() {
        Goles_YT match = watch(new Intent().putExtra("partido", 3));
        assertEquals("Xy12ab34Cd5", match.videoid);
        // Match 3 opens at 60000 ms, one minute in.
        assertEquals(60000, match.player.getCurrentTimeMillis());
        play(120);
        assertEquals(View.GONE, match.ratemenu.getVisibility());

        Goles_YT video = watch(new Intent().putExtra("yt", "abcdefghijk"));
        assertEquals("abcdefghijk", video.videoid);
        // A plain video id plays from 0.
        assertEquals(0, video.player.getCurrentTimeMillis());
    }
}
