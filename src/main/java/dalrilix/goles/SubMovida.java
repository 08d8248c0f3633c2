/*
 * A detail screen for one match, scorer or team, chosen by the "match", "player" or "team" intent
 * extra. It shows a header panel above or inside a list of that subject's goals. onCreate builds
 * the header through one of the inner updater classes and fills the list with doGolList. onResume
 * starts a one-second timer that calls update() on the header updater and on every goal row. Each
 * updater compares counts, flags and utime stamps it has cached against the model objects, and
 * posts only the changed view work through runOnUiThread. The shared exit flag is set on pause,
 * back, up and destroy. It ends the timer chain and turns every update() into a no-op. Tapping a
 * goal row that has secs > 0 opens a player activity for that goal.
 */
package dalrilix.goles;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SubMovida extends ActionBarActivity {

    /**
     * Set true in onResume and false in onPause.
     */
    public boolean active = false;
    /**
     * After onCreate this points at the model object's own goal list, not a copy, so goals added
     * to the model later are seen by doGolList.
     */
    public ArrayList<Gol> goles = new ArrayList<Gol>();
    /**
     * Holds one updater per row already added. Its size is the index of the first goal not yet
     * shown.
     */
    public ArrayList<GolUpdate> goleslist = new ArrayList<GolUpdate>();
    public PartidoUpdate partidoView = null;
    public EquipoUpdate equipoView = null;
    public GoleadorUpdate goleadorView = null;
    ViewGroup gL;
    ViewGroup golList;
    Goles gv;
    /**
     * Shared stop flag. While it is true, timer() returns at once, a pending tick does not
     * reschedule, and every update() exits without touching views.
     */
    boolean exit = false;
    boolean paused = false;
    /**
     * Stops a second tap from starting another player before this screen resumes. onResume sets it
     * back to true.
     */
    boolean canpass = true;
    /**
     * Created with no looper argument, so it runs its ticks on the thread that constructs the
     * activity.
     */
    final Handler timerHandler = new Handler();

    /**
     * Ticks every 1000 ms on this activity's Handler until exit is set; onPause sets exit, onResume
     * clears it and calls this again, dropping a tick still pending from before the pause.
     */
    void timer(){
        if(exit) return;
        timerHandler.removeCallbacksAndMessages(null);

        Runnable timerRunnable = new Runnable() {
            @Override
            public void run() {
                // Covers exit being set after this tick was posted; the chain ends without another
                // post.
                if(exit) timerHandler.removeCallbacks(this);
                else {
                    if(partidoView!=null) partidoView.update();
                    if(equipoView!=null) equipoView.update();
                    if(goleadorView!=null) goleadorView.update();
                    // Every row is refreshed on each tick, including rows added by doGolList since
                    // the last tick.
                    if(goleslist!=null) for(int i=0;i<goleslist.size();i++) goleslist.get(i).update();
                    timerHandler.postDelayed(this, 1000);
                }
            }
        };
        timerHandler.postDelayed(timerRunnable, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar acb = getSupportActionBar();
        acb.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_sub_movida);
        Log.d("S","create");
        // The launching intent must carry extras; the three key checks below read from them
        // directly.
        Bundle extras = getIntent().getExtras();

        gv = (Goles)Goles.getContext();
        final ViewGroup submovida = (ViewGroup)findViewById(R.id.submovida);

        View headerV = null;

        int orientation = getResources().getConfiguration().orientation;

        // The three checks are independent. If several keys are present, later blocks overwrite
        // the title, goles and headerV, but every updater already built stays set and keeps
        // receiving ticks.
        if (extras.containsKey("match")) {
            int matchid = extras.getInt("match");
            Partido tpdo = gv.getPartido(matchid);
            // An unknown id closes the screen. Setting exit keeps any timer work or update from
            // running on a half-built layout.
            if (tpdo == null) {
                finish();
                exit = true;
                return;
            }
            acb.setTitle(tpdo.teamA.abbr + " - " + tpdo.teamB.abbr);
            acb.setSubtitle("Fecha "+String.valueOf(tpdo.ronda));
            goles = tpdo.goles;
            // The panel is inflated with submovida only to get layout params, not attached. The
            // orientation check below decides where it goes.
            partidoView = new PartidoUpdate(tpdo,getLayoutInflater().inflate(R.layout.partidopanel, submovida, false));
            headerV = partidoView.parent;
        }
        if (extras.containsKey("player")) {
            int playerid = extras.getInt("player");
            Goleador tgol = gv.getGoleador(playerid);
            if (tgol == null) {
                finish();
                exit = true;
                return;
            }
            acb.setTitle(tgol.name);
            goleadorView = new GoleadorUpdate(tgol,getLayoutInflater().inflate(R.layout.goleadorpanel, submovida, false));
            goles = tgol.goles;
            headerV = goleadorView.parent;
        }

        if (extras.containsKey("team")) {
            int teamid = extras.getInt("team");
            Equipo teq = gv.getEquipo(teamid);
            if (teq == null) {
                finish();
                exit = true;
                return;
            }
            acb.setTitle(teq.name);
            equipoView = new EquipoUpdate(teq,getLayoutInflater().inflate(R.layout.equipopanel, submovida, false));
            goles = teq.goles;
            headerV = equipoView.parent;
        }

        // The list layout wraps the golesScroll ScrollView, and gollist is the container that rows
        // are appended to.
        gL = (ViewGroup)getLayoutInflater().inflate(R.layout.gol_list, submovida, false);
        golList = (ViewGroup)gL.findViewById(R.id.gollist);

        // Portrait: header above the list; landscape: header scrolls with the goals
        if(orientation == Configuration.ORIENTATION_PORTRAIT) submovida.addView(headerV);
        else golList.addView(headerV);

        submovida.addView(gL);
        // The header is already placed, so in landscape the goal rows come after it inside
        // gollist.
        doGolList();
    }

    /**
     * ACTION_DOWN must return true, or the view would not receive the matching ACTION_UP. The
     * player opens on the up event.
     */
    View.OnTouchListener linkme(final int id){
        return new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:
                        if(canpass) {
                            canpass = false;
                            v.playSoundEffect(SoundEffectConstants.CLICK);
                            Intent myIntent;
                            // The YouTube player is used only when the youtube_player preference
                            // is on and the goal's syncstring is empty. Every other case opens
                            // Experimental.
                            if(gv.defaultsettings.getBoolean("youtube_player",false) && gv.getGol(id).syncstring.length()<=0) myIntent = new Intent(SubMovida.this, Goles_YT.class);
                            else myIntent = new Intent(SubMovida.this, Experimental.class);
                            myIntent.putExtra("gol", id);
                            startActivity(myIntent);
                            return true;
                        }
                    // While canpass is false, an ACTION_UP falls through to here and returns
                    // false, so the tap is ignored.
                    default:
                        return false;
                }
            }
        };
    }

    /**
     * Appends rows only for goals past the ones already shown. For example, with 3 rows shown and
     * 5 goals, it inflates rows for indices 3 and 4. A repeated call with nothing new adds no
     * rows.
     */
    void doGolList(){
        int start = goleslist.size();
        LayoutInflater inf = getLayoutInflater();
        for(int i=start;i<goles.size();i++){
            View gol = inf.inflate(R.layout.gol_list_item,golList,false);
            goleslist.add(new GolUpdate(goles.get(i),gol));
            golList.addView(gol);
        }
        final ScrollView sv = (ScrollView) gL.findViewById(R.id.golesScroll);
        // Posting to gL puts the scroll after the new rows are laid out, so the list ends at its
        // newest goal.
        gL.post(new Runnable() {
            @Override
            public void run() {
                sv.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The match menu is used only for a match whose yt string is exactly 11 characters. Scorer
        // and team screens, and matches with other yt lengths, get the plain menu.
        if(partidoView!=null && partidoView.partido.yt.length()==11) {
            getMenuInflater().inflate(R.menu.menu_sub_movida_partido, menu);
        }
        else {
            getMenuInflater().inflate(R.menu.menu_sub_movida, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens Goles_YT with the match id whenever the match has a non-empty yt string and this
        // item was chosen.
        if (id == R.id.ver && partidoView!=null && partidoView.partido.yt.length()>0) {
            Intent myIntent = new Intent(SubMovida.this, Goles_YT.class);
            myIntent.putExtra("partido", partidoView.partido.id);
            startActivity(myIntent);
        }
        // The up arrow ends the screen the same way as back: it stops the timer first, then
        // finishes.
        if(id == android.R.id.home) {
            exit = true;
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        exit = true;
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        canpass = true;
        active = true;
        // exit must be cleared before timer(), because timer() returns right away while exit is
        // true.
        exit = false;
        timer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        exit = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
        // Stops the tick chain while the screen is hidden. onResume restarts it.
        exit = true;
    }

    /**
     * Header updater for a match. ft1 and ft2 are false while a crest is still missing. cantgoles
     * and laststatus remember what was last shown, so each tick posts only the changes.
     */
    class PartidoUpdate{
        public Partido partido;
        public View parent;
        long utime = 0;
        ImageView eq1;
        ImageView eq2;
        TextView res1;
        TextView res2;
        TextView reloj;

        int cantgoles = 0;

        boolean ft1 = true;
        boolean ft2 = true;

        public PartidoUpdate(Partido p,View t){
            partido = p;
            parent = t;
            utime = partido.utime;

            eq1 = (ImageView)t.findViewById(R.id.escudo1);
            eq2 = (ImageView)t.findViewById(R.id.escudo2);

            Drawable deq1 = gv.fotos.getTeam(partido.teamA);
            Drawable deq2 = gv.fotos.getTeam(partido.teamB);
            if(deq1!=null) eq1.setImageDrawable(deq1); else ft1 = false;
            if(deq2!=null) eq2.setImageDrawable(deq2); else ft2 = false;

            res1 = (TextView)t.findViewById(R.id.team1);
            res2 = (TextView)t.findViewById(R.id.team2);
            res1.setText(String.valueOf(partido.goles1));
            res2.setText(String.valueOf(partido.goles2));

            reloj = (TextView)t.findViewById(R.id.reloj);
            if(partido.status<0) reloj.setText("No jug"+String.valueOf('\u00f3'));
            else if(partido.status==1) reloj.setText("Resultado Final");
            else reloj.setText(partido.getClock());

            cantgoles = partido.goles.size();
            // Starting from the current status means a match that is already final does not set
            // the final text again on the first tick.
            laststatus = partido.status;
        }

        public void update(){
            if(exit) return;
            // A missing crest is retried only once the team reports imgready. If the drawable is
            // still null, ft1 goes back to false so the next tick tries again.
            if(!ft1 && partido.teamA.imgready){
                ft1 = true;
                final Drawable deq1 = gv.fotos.getTeam(partido.teamA);
                if(deq1!=null) runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        eq1.setImageDrawable(deq1);
                    }
                });
                else ft1 = false;
            }

            if(!ft2 && partido.teamB.imgready){
                ft2 = true;
                final Drawable deq2 = gv.fotos.getTeam(partido.teamB);
                if(deq2!=null) runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        eq2.setImageDrawable(deq2);
                    }
                });
                else ft2 = false;
            }

            // cantgoles is updated now, not inside the posted runnable. Even if two posts ran,
            // doGolList would find nothing new on the second one.
            if(partido.goles.size() > cantgoles){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doGolList();
                    }
                });
                cantgoles = partido.goles.size();
            }

            // Any status other than -1 and 1 counts as live. The clock and score are rewritten on
            // every tick.
            if(partido.status!=-1 && partido.status != 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloj.setText(partido.getClock());
                        res1.setText(String.valueOf(partido.goles1));
                        res2.setText(String.valueOf(partido.goles2));
                    }
                });
            }
            // laststatus lets the final text be written once, on the tick where status changes to
            // 1.
            if(laststatus!=partido.status && partido.status==1){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloj.setText("Resultado Final");
                    }
                });
            }
            if(utime!=partido.utime){

            }
            laststatus = partido.status;
        }
        /**
         * Instance initializers run before the constructor body wherever they are declared, so the
         * value the constructor sets is the one that stays.
         */
        int laststatus = 0;
    }

    /**
     * Header updater for a scorer. img turns true once a photo is shown. queued marks that the
     * first attempt has been made.
     */
    class GoleadorUpdate{
        public Goleador goleador;
        public View parent;
        long utime = 0;

        boolean img = false;
        boolean queued = false;

        int cantgoles = 0;

        public GoleadorUpdate(Goleador goleador, View parent) {
            this.goleador = goleador;
            this.parent = parent;
            TextView t = (TextView)parent.findViewById(R.id.nombre);
            t.setText(goleador.name);
            t = (TextView)parent.findViewById(R.id.team);
            t.setText(goleador.equipo.name);

            utime = goleador.utime;
            cantgoles = goleador.goles.size();

            // exit is still false here, so the first photo attempt happens while the panel is
            // being built.
            update();
        }

        public void update(){
            if(exit) return;
            if(goleador.goles.size() > cantgoles){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doGolList();
                    }
                });
                cantgoles = goleador.goles.size();
            }
            // The first attempt always runs. After it fails, the photo is fetched again on each
            // tick only while goleador.imgready is true and no photo has been shown yet.
            if(!img && (!queued || goleador.imgready)){
                queued = true;
                final Drawable tmp = gv.fotos.getPlayer(goleador);
                if(tmp!=null){
                    img = true;
                    final ImageView foto = (ImageView)parent.findViewById(R.id.foto);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            foto.setImageDrawable(tmp);
                        }
                    });
                }
            }
            if(utime!=goleador.utime){

            }
        }
    }

    /**
     * Header updater for a team. It shows the crest and appends new goals to the list.
     */
    class EquipoUpdate{
        public Equipo equipo;
        public View parent;
        long utime = 0;
        ImageView escudo;

        public EquipoUpdate(Equipo equipo, View parent) {
            this.equipo = equipo;
            this.parent = parent;
            TextView t = (TextView)parent.findViewById(R.id.team);
            t.setText(equipo.name);

            escudo = (ImageView)parent.findViewById(R.id.escudo);

            // imgloaded is already true from its initializer when this runs. Whatever getTeam
            // leaves in the flag becomes imgloaded, and false makes update() retry once the team
            // reports imgready.
            AtomicBoolean aft = new AtomicBoolean(imgloaded);
            Drawable imgteam = gv.fotos.getTeam(equipo, aft);
            if (imgteam != null) escudo.setImageDrawable(imgteam);
            imgloaded = aft.get();

            cantgoles = equipo.goles.size();
            utime = equipo.utime;
        }

        int cantgoles = 0;

        public void update(){
            if(exit) return;

            if(!imgloaded && equipo.imgready){
                imgloaded = true;
                final Drawable imgteam = gv.fotos.getTeam(equipo);
                if (imgteam != null) runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        escudo.setImageDrawable(imgteam);
                    }
                });
                else imgloaded = false;
            }

            if(utime!=equipo.utime){

            }
            // New team goals are handled the same way as in the match header: the count is updated
            // now, and the rows are added on the UI thread.
            if(equipo.goles.size() > cantgoles){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doGolList();
                    }
                });
                cantgoles = equipo.goles.size();
            }
        }

        boolean imgloaded = true;
    }

    /**
     * One goal row. eq1 shows the scoring team's crest and eq2 shows the opponent's crest (t2),
     * each retried like the header crests until it loads.
     */
    class GolUpdate {
        public Gol gol;
        public View parent;
        RatingBar rate;
        long utime = 0;

        boolean ft1 = true;
        boolean ft2 = true;

        ImageView eq1;
        ImageView eq2;
        Equipo t2;

        public GolUpdate(final Gol gol, View parent) {
            this.gol = gol;
            this.parent = parent;
            rate = (RatingBar)parent.findViewById(R.id.golRating);
            rate.setRating(gol.rate);
            // Rating is display-only: undo any change not coming from the goal itself
            rate.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    if(rating!=gol.rate) ratingBar.setRating(gol.rate);
                }
            });

            eq1 = (ImageView)parent.findViewById(R.id.escudo);
            eq2 = (ImageView)parent.findViewById(R.id.escudo2);

            // The opponent is found by comparing the goal's team id with the match's team1 id. A
            // match means teamB conceded; anything else means teamA did.
            if(gol.team == gol.partido.team1){
                t2 = gol.partido.teamB;
            }
            else {
                t2 = gol.partido.teamA;
            }

            // Each AtomicBoolean lets getTeam report back whether the crest is settled. The result
            // goes into ft1 and ft2 for the retries in update().
            AtomicBoolean aft1 = new AtomicBoolean(ft1);
            AtomicBoolean aft2 = new AtomicBoolean(ft2);
            Drawable deq1 = gv.fotos.getTeam(gol.equipo, aft1);
            Drawable deq2 = gv.fotos.getTeam(t2, aft2);
            if(deq1!=null) eq1.setImageDrawable(deq1);
            ft1 = aft1.get();
            if(deq2!=null) eq2.setImageDrawable(deq2);
            ft2 = aft2.get();

            if(gol.goleador !=null) ((TextView)parent.findViewById(R.id.goleador)).setText(gol.goleador.name);
            ((TextView)parent.findViewById(R.id.tiempo)).setText(gol.getTime());

            // Only goals with secs > 0 can be tapped to open a player.
            if(gol.secs>0) parent.setOnTouchListener(linkme(gol.id));
        }

        public void update(){
            if(exit) return;

            if(!ft1 && gol.equipo.imgready){
                ft1 = true;
                final Drawable deq1 = gv.fotos.getTeam(gol.equipo);
                if(deq1!=null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            eq1.setImageDrawable(deq1);
                        }
                    });
                }
                else ft1 = false;
            }

            if(!ft2 && t2.imgready){
                ft2 = true;
                final Drawable deq2 = gv.fotos.getTeam(t2);
                if(deq2!=null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            eq2.setImageDrawable(deq2);
                        }
                    });
                }
                else ft2 = false;
            }

            // utime starts at 0, so the first tick refreshes the row unless gol.utime is also 0.
            // Because utime is copied inside the posted runnable, a tick that runs before it may
            // post the same refresh again, which does no harm.
            if(utime!=gol.utime){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rate.setRating(gol.rate);
                        if(gol.goleador != null) ((TextView)parent.findViewById(R.id.goleador)).setText(gol.goleador.name);
                        ((TextView)parent.findViewById(R.id.tiempo)).setText(gol.getTime());
                        utime = gol.utime;
                    }
                });
            }
        }
    }
}
