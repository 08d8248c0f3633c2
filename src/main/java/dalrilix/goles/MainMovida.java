/*
 * Builds the home list from the shared Goles application state and keeps it in step with that
 * state. onCreate registers the activity with Goles and draws the list if the data is already
 * loaded. onResume shows any messages Goles held while the screen was hidden. loadUI rebuilds
 * every row from scratch under three headers, and each row's long press flips the follow flag
 * through Goles and then redraws, so the star matches the new state.
 */
package dalrilix.goles;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The launcher screen: the current round's matches, the scorers and the teams, a row each. A tap
 * opens the row in SubMovida; a long press follows or unfollows it (marked with a star).
 */
public class MainMovida extends ActionBarActivity {

    /**
     * True only between onResume and onPause, the span in which this screen is in front.
     */
    public boolean active = false;
    Goles gv;
    LinearLayout lista;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_movida);
        lista = (LinearLayout) findViewById(R.id.lista);
        gv = (Goles) Goles.getContext();
        // Registers this screen with the application so that the end of the load can reach loadUI.
        gv.mainMovida = this;
        // Otherwise Goles.updateDb calls loadUI when the load ends.
        if (gv.dataLoaded) loadUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        // Messages queued while the screen was not in front are shown now, one dialog each, then
        // cleared so they are not shown twice.
        for (Goles.smsg m : gv.msgs) msgbox(m.title, m.text);
        gv.msgs.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    public void msgbox(String title, String text) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton("OK", null).show();
    }

    public void loadUI() {
        lista.removeAllViews();
        // Sorts the current round's matches before they are listed.
        gv.sortFecha(gv.lastfecha);
        // lastfecha is zero-based, so index 1 is shown as Fecha 2.
        addRow("Fecha " + (gv.lastfecha + 1));
        for (final Partido p : gv.fechas.get(gv.lastfecha)) {
            String estado;
            // A negative status means unplayed and 1 means final; any other value shows the
            // running clock from getClock.
            if (p.status < 0) estado = "No jug" + '\u00f3';
            else if (p.status == 1) estado = "Resultado Final";
            else estado = p.getClock();
            row(p.teamA.abbr + " " + p.goles1 + " - " + p.goles2 + " " + p.teamB.abbr + "  " + estado, "match", p.id, p.notification, new Runnable() {
                public void run() {
                    gv.setNotification(p, !p.notification);
                }
            });
        }
        addRow("Goleadores");
        for (final Goleador g : gv.goleadores) {
            row(g.name + " (" + g.goles.size() + ")", "player", g.id, g.notification, new Runnable() {
                public void run() {
                    gv.setNotification(g, !g.notification);
                }
            });
        }
        addRow("Equipos");
        for (final Equipo e : gv.equipos) {
            row(e.name, "team", e.id, e.notification, new Runnable() {
                public void run() {
                    gv.setNotification(e, !e.notification);
                }
            });
        }
    }

    TextView addRow(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setPadding(16, 16, 16, 16);
        lista.addView(t);
        return t;
    }

    /**
     * A row that opens SubMovida with extra and id, and whose long press runs follow and redraws
     * the list.
     */
    void row(String text, final String extra, final int id, boolean followed, final Runnable follow) {
        // A followed row starts with a star, U+2605.
        TextView t = addRow(followed ? "\u2605 " + text : text);
        t.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainMovida.this, SubMovida.class);
                intent.putExtra(extra, id);
                startActivity(intent);
            }
        });
        t.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                follow.run();
                // Redraws the whole list so the toggled star shows.
                loadUI();
                // Returning true consumes the long press, so the click listener does not also open
                // SubMovida.
                return true;
            }
        });
    }
}
