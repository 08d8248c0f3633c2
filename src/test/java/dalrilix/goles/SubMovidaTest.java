/*
 * Opens SubMovida with Robolectric for a match, a player or a team and reads its views. It checks
 * the header fields and one row per goal with its scorer and time. It also checks the Intents
 * started by tapping a goal or choosing the video menu item. One test pushes a goal while the
 * match screen is open and expects the list to grow.
 */
package dalrilix.goles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class SubMovidaTest extends League {

    /**
     * The extra's name ("match", "player" or "team") picks the screen, and its value the id.
     */
    static SubMovida open(String extra, int id) {
        Intent intent = new Intent(Goles.getContext(), SubMovida.class).putExtra(extra, id);
        return Robolectric.buildActivity(SubMovida.class, intent).setup().get();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Sends a down and then an up at the same instant, so the view sees a click rather than a long
     * press.
     */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void matchScreenShowsTheLiveMatchAppendsPushedGoalsAndOpensClipsAndVideo() {
        SubMovida sub = open("match", 3);
        assertEquals("NOR - COS", sub.getSupportActionBar().getTitle());
        assertEquals("Fecha 2", sub.getSupportActionBar().getSubtitle());
        View header = sub.partidoView.parent;
        assertEquals("1", text(header, R.id.team1));
        assertEquals("0", text(header, R.id.team2));
        assertTrue(text(header, R.id.reloj).endsWith(" PT"));
        assertEquals(1, sub.golList.getChildCount());
        assertEquals("Mateo Rojas", text(sub.golList.getChildAt(0), R.id.goleador));
        assertEquals("12:00 PT", text(sub.golList.getChildAt(0), R.id.tiempo));

        Intent push = new Intent(gv, MyGcmListenerService.class)
                .putExtra("message", "{\"msg\":3,\"gol\":9,\"match\":3,\"team\":3,\"player\":3,\"minute\":30,\"secs\":1860}");
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
        // The new row is added only after queued main-thread work runs, so the looper is advanced
        // by a second first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, sub.golList.getChildCount());
        assertEquals("Tom\u00e1s Vera", text(sub.golList.getChildAt(1), R.id.goleador));
        assertEquals("30:00 PT", text(sub.golList.getChildAt(1), R.id.tiempo));

        // The first row is goal 5, so tapping it opens Experimental with that id.
        tap(sub.golList.getChildAt(0));
        Intent clip = shadowOf(sub).getNextStartedActivity();
        assertEquals(Experimental.class.getName(), clip.getComponent().getClassName());
        assertEquals(5, clip.getIntExtra("gol", 0));

        RoboMenu menu = new RoboMenu(sub);
        sub.onCreateOptionsMenu(menu);
        // The "ver" item opens the video screen with the match id in "partido".
        sub.onOptionsItemSelected(menu.findItem(R.id.ver));
        Intent video = shadowOf(sub).getNextStartedActivity();
        assertEquals(Goles_YT.class.getName(), video.getComponent().getClassName());
        assertEquals(3, video.getIntExtra("partido", 0));
    }

    @Test
    public void playerAndTeamScreensListTheirGoalsWithTheirTimes() {
        SubMovida player = open("player", 1);
        assertEquals("Mateo Rojas", player.getSupportActionBar().getTitle());
        assertEquals("Deportes Norte", text(player.goleadorView.parent, R.id.team));
        assertEquals(2, player.golList.getChildCount());
        // A goal in the first half shows its time since pts, 10:00.
        assertEquals("10:00 PT", text(player.golList.getChildAt(0), R.id.tiempo));

        SubMovida team = open("team", 2);
        assertEquals("Uni\u00f3n Sur", text(team.equipoView.parent, R.id.team));
        assertEquals(1, team.golList.getChildCount());
        // Past the second half's start the time counts from sts.
        assertEquals("20:00 ST", text(team.golList.getChildAt(0), R.id.tiempo));

        // Team 4's goal has no scorer, so the name is blank and the time falls back to the minute,
        // 55'.
        SubMovida scorerless = open("team", 4);
        assertEquals("55'", text(scorerless.golList.getChildAt(0), R.id.tiempo));
        assertEquals("", text(scorerless.golList.getChildAt(0), R.id.goleador));

        // A finished match shows "Resultado Final" in place of a clock, and an unplayed one shows
        // "No jugó".
        assertEquals("Resultado Final", text(open("match", 1).partidoView.parent, R.id.reloj));
        assertEquals("No jug\u00f3", text(open("match", 4).partidoView.parent, R.id.reloj));
    }
}
