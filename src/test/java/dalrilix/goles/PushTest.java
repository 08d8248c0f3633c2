/*
 * Exercises the app's push handling from end to end. push() starts MyGcmListenerService with a
 * JSON payload in the "message" extra. Each test then reads the league state on gv or the
 * notifications Robolectric recorded. The tests cover msg types 0 to 6 and a queued batch. They
 * also cover a message held back while gv.dataLoaded is false, and which streamed goals post a
 * notification.
 */
package dalrilix.goles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends League {

    static void push(String json) {
        // The GcmListenerService in stubs/ hands this Intent's extras, with "message" among them,
        // to onMessageReceived from onStartCommand.
        Intent intent = new Intent(Goles.getContext(), MyGcmListenerService.class).putExtra("from", "SENDER_ID").putExtra("message", json);
        // create() followed by startCommand(0, 1) runs the service's onStartCommand once, so each
        // call delivers exactly one push.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Builds a msg 3 goal payload with minute 20 and secs 1260 fixed. Its syncstring is a JSON
     * string nested inside the JSON, hence the doubled escapes.
     */
    static String goal(int id, int match, int team, int player) {
        return "{\"msg\":3,\"gol\":" + id + ",\"match\":" + match + ",\"team\":" + team + ",\"player\":" + player
                + ",\"minute\":20,\"secs\":1260,\"syncstring\":\"{\\\"videoid\\\":\\\"Xy12ab34Cd5\\\",\\\"sync\\\":[]}\"}";
    }

    @Test
    public void everyMessageTypeAndABatchUpdateTheLeague() {
        // A "queue" array carries two messages in one push: a match update (msg 0) and a rates
        // update (msg 2). Both must be applied.
        push("{\"queue\":[{\"msg\":0,\"match\":4,\"status\":0,\"pts\":30,\"goles1\":1},{\"msg\":2,\"rates\":[{\"id\":1,\"rate\":3.5}]}]}");
        Partido match = gv.getPartido(4);
        assertEquals(0, match.status);
        assertEquals(30, match.pts);
        assertEquals(1, match.goles1);
        assertEquals(3.5f, gv.getGol(1).rate, 0);

        push("{\"msg\":1,\"title\":\"Aviso\",\"text\":\"Hola\"}");
        assertEquals("Hola", gv.msgs.get(0).text);

        push("{\"msg\":3,\"gol\":6,\"match\":4,\"team\":2,\"player\":2,\"minute\":5}");
        Gol added = gv.getGol(6);
        // One goal message links the new Gol into three lists at once: its match's, its team's and
        // its scorer's.
        assertTrue(match.goles.contains(added));
        assertTrue(gv.getEquipo(2).goles.contains(added));
        assertTrue(gv.getGoleador(2).goles.contains(added));

        // A player first seen in a PLAYERUPDATE scores in a later goal.
        push("{\"msg\":4,\"id\":9,\"team\":4,\"name\":\"Nuevo Jugador\"}");
        push("{\"msg\":3,\"gol\":7,\"match\":4,\"team\":4,\"player\":9,\"minute\":8}");
        assertEquals("Nuevo Jugador", gv.getGol(7).goleador.name);

        push("{\"msg\":5,\"gol\":6}");
        // msg 5 removes the goal from the id lookup and also from each of the three lists the add
        // put it in.
        assertNull(gv.getGol(6));
        assertFalse(match.goles.contains(added));
        assertFalse(gv.getEquipo(2).goles.contains(added));
        assertFalse(gv.getGoleador(2).goles.contains(added));

        push("{\"msg\":6}");
        // msg 6 only sets the "tigms" flag in the app's settings.
        assertTrue(gv.settings.getBoolean("tigms", false));
    }

    @Test
    public void aMessageBeforeTheDataLoadsIsHeldUntilItHas() throws Exception {
        // Goles.updateDb drains the held messages once the load ends, with the main screen shown.
        Robolectric.buildActivity(MainMovida.class).setup();
        // With the data marked as not loaded, the match update below is held rather than applied,
        // so match 4 keeps status -1.
        gv.dataLoaded = false;
        push("{\"msg\":0,\"match\":4,\"status\":0,\"goles2\":2}");
        assertEquals(-1, gv.getPartido(4).status);

        gv.updateDb();
        loaded();
        // After the reload, the held update lands on the fresh data: status 0 and goles2 2.
        assertEquals(0, gv.getPartido(4).status);
        assertEquals(2, gv.getPartido(4).goles2);
        // The reload replaces the rounds: 30 lists, round 2 with its two matches once.
        assertEquals(30, gv.fechas.size());
        assertEquals(2, gv.fechas.get(1).size());
    }

    @Test
    public void aStreamedGoalOfAFollowedPlayerOrTeamNotifiesOnce() {
        NotificationManager manager = (NotificationManager) gv.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        // Goal 8, by player 1 of team 1, posts a notification whose id is the goal id and whose
        // title names the scorer.
        push(goal(8, 3, 1, 1));
        Notification n = notifications.getNotification(8);
        assertEquals("Gol de Mateo Rojas", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the notification opens Experimental with the goal id in the "gol" extra.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Experimental.class.getName(), open.getComponent().getClassName());
        assertEquals(8, open.getIntExtra("gol", 0));
        manager.cancelAll();
        // The same goal pushed again after cancelAll posts nothing, so a known goal notifies only
        // once.
        push(goal(8, 3, 1, 1));
        assertEquals(0, notifications.size());

        // Tomás Vera is no followed scorer: the goal is his team's.
        push(goal(10, 3, 3, 3));
        Notification second = notifications.getNotification(10);
        assertEquals("Gol de Atl\u00e9tico Costa", second.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(10, shadowOf(second.contentIntent).getSavedIntent().getIntExtra("gol", 0));

        // With both team 2 and player 2 unfollowed, goal 11 posts no notification but is still
        // stored with its scorer.
        gv.setNotification(gv.getEquipo(2), false);
        gv.setNotification(gv.getGoleador(2), false);
        push(goal(11, 4, 2, 2));
        assertNull(notifications.getNotification(11));
        assertSame(gv.getGoleador(2), gv.getGol(11).goleador);
    }
}
