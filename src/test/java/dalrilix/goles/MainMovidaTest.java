/*
 * Tests the home list against the league fixture. It checks the headers and rows, opening a row,
 * and unfollowing by long press. It also checks that a message shows in a dialog whether it was
 * set before the screen opened or pushed while the screen is in front.
 */
package dalrilix.goles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainMovidaTest extends League {

    /**
     * Returns the text of the i-th child of the list.
     */
    static String row(MainMovida main, int i) {
        return ((TextView) main.lista.getChildAt(i)).getText().toString();
    }

    @Test
    public void showsTheRoundScorersAndTeamsOpensRowsAndFollows() {
        MainMovida main = Robolectric.buildActivity(MainMovida.class).setup().get();
        // Index 1 is the current round, shown as Fecha 2.
        assertEquals("Fecha 2", row(main, 0));
        // The live match sorts before the unplayed one; round one's matches are not listed.
        assertTrue(row(main, 1).startsWith("NOR 1 - 0 COS  "));
        // The live match row ends with its clock text, here ending in PT.
        assertTrue(row(main, 1).endsWith(" PT"));
        assertEquals("SUR 0 - 0 COR  No jug\u00f3", row(main, 2));
        assertEquals("Goleadores", row(main, 3));
        // On the first run the top five teams and scorers are followed.
        assertEquals("\u2605 Mateo Rojas (2)", row(main, 4));
        assertEquals("Equipos", row(main, 7));
        // Twelve rows: three headers, two matches, three scorers and four teams.
        assertEquals(12, main.lista.getChildCount());

        main.lista.getChildAt(1).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SubMovida.class.getName(), open.getComponent().getClassName());
        // A match row opens SubMovida with its id under the match extra.
        assertEquals(3, open.getIntExtra("match", 0));

        main.lista.getChildAt(4).performLongClick();
        // The long press drops the star and stores player1 as false.
        assertEquals("Mateo Rojas (2)", row(main, 4));
        assertFalse(gv.settings.getBoolean("player1", true));
    }

    @Test
    public void messagesShowInADialogPushedOrHeld() {
        // Set before the screen exists, the message is held and then shown on resume, which
        // empties the list.
        gv.setMsg("Aviso", "Guardado");
        ActivityController<MainMovida> c = Robolectric.buildActivity(MainMovida.class).setup();
        assertEquals("Guardado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(gv.msgs.isEmpty());

        Intent push = new Intent(gv, MyGcmListenerService.class).putExtra("message", "{\"msg\":1,\"title\":\"Gol\",\"text\":\"Empate\"}");
        // A GCM message with msg 1 is shown at once while the screen is in front.
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Gol", shadowOf(dialog).getTitle().toString());
        assertEquals("Empate", shadowOf(dialog).getMessage().toString());
        c.pause();
    }
}
