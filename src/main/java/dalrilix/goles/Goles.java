/*
 * Application singleton that holds the loaded match data, the settings stores and the image cache,
 * and sends events upstream as JSON over GCM. onCreate starts a time sync, opens the preferences,
 * starts registration and builds DataAdapter and Fotos. It then loads data after a background
 * database download when a network is up, or from the local database at once. loadData links goals
 * to their teams, matches and players, groups matches into 30 rounds, restores notification flags
 * from the "GOLES" preferences (keys team<id>, match<id>, player<id>) and sorts the lists.
 */
package dalrilix.goles;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Goles extends Application {

    /**
     * Set by the constructor, so the static helpers work only after the system has created the
     * application.
     */
    private static Goles instance;

    public ArrayList<Equipo> equipos;
    public ArrayList<Goleador> goleadores;
    public ArrayList<Goleador> jugadores;
    public ArrayList<Partido> partidos;
    /**
     * Indexed by round minus one; loadData rebuilds it with 30 lists.
     */
    public ArrayList<ArrayList<Partido>> fechas = new ArrayList<>(30);
    public ArrayList<Gol> goles;
    public Yt yt;
    public SharedPreferences settings, defaultsettings;
    public SharedPreferences.Editor editsettings;
    public DataAdapter mDB;
    public MainMovida mainMovida;
    public MyGcmListenerService gcmListenerService;
    public Fotos fotos;
    public boolean dataLoaded = false;
    /**
     * Zero-based index of the highest round holding a match with status 0 or more; it never
     * decreases across loads.
     */
    public int lastfecha = 0;

    public SntpClient time = null;

    public Goles() {
        instance = this;
    }

    /**
     * Returns 2 for connected Wi-Fi, 1 for another active connected network that isn't roaming,
     * and 0 otherwise; onCreate treats anything above 0 as online.
     */
    public static int isConnected() {
        ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = null;
        if (cm != null) ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (ni != null && ni.isConnected()) {
            return 2;
        } else {
            ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnected() && !ni.isRoaming()) return 1;
        }
        return 0;
    }

    public static Context getContext() {
        return instance;
    }

    public void gc() {
        System.gc();
    }

    public String token = "";

    /**
     * The token is saved first because requestUpdate and sendinstall put it into their messages.
     */
    void regToken(String token) {
        this.token = token;
        editsettings.putString("token", token);
        editsettings.apply();
        requestUpdate();
        sendinstall();
    }

    /**
     * A message held in msgs while no main screen is active.
     */
    public class smsg {
        public String title, text;

        public smsg(String title, String text) {
            this.title = title;
            this.text = text;
        }
    }

    public ArrayList<smsg> msgs = new ArrayList<>();


    /**
     * Sends on a new thread so the caller never blocks. The message id is the current Unix second,
     * so two sends in the same second share an id, and an IOException drops the message without
     * notice.
     */
    public void sendMsg(final String message) {
        Thread thread = new Thread() {
            @Override
            public void run() {

                long unixTime = System.currentTimeMillis() / 1000;

                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getContext());
                try {
                    Bundle data = new Bundle();
                    data.putString("message", message);
                    String id = String.valueOf(unixTime);

                    gcm.send("SENDER_ID@gcm.googleapis.com", id, data);

                } catch (IOException ex) {
                }
            }
        };
        thread.start();
    }

    /**
     * Works like sendMsg but targets the ping address and repeats the id inside the body.
     */
    public void pingGCM() {
        Thread thread = new Thread() {
            @Override
            public void run() {

                long unixTime = System.currentTimeMillis() / 1000;

                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getContext());
                try {
                    Bundle data = new Bundle();

                    String id = String.valueOf(unixTime);

                    data.putString("message", "{ t:" + id + " }");

                    gcm.send("PING_SENDER_ID@gcm.googleapis.com", id, data);

                } catch (IOException ex) {
                }
            }
        };
        thread.start();
    }

    public void updateTime() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // onCreate already creates the client, so this only matters if time has been
                    // set back to null.
                    if (time == null) time = new SntpClient();
                    // Three-second timeout. A failure is only logged, so time may stay unsynced.
                    // The system property goles.ntp points the request at another host.
                    time.requestTime(System.getProperty("goles.ntp", "129.6.15.30"), 3000);
                } catch (Exception e) {
                    Log.d("Time", "Not synced");
                }
            }
        };
        thread.start();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The sync runs on its own thread, so the rest of onCreate does not wait for it.
        time = new SntpClient();
        updateTime();

        // Settings must be ready before loadData runs and before Fotos reads the tigms flag.
        settings = getSharedPreferences("GOLES", 0);

        editsettings = settings.edit();
        defaultsettings = PreferenceManager.getDefaultSharedPreferences(this);

        token = settings.getString("token", "");

        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);

        mDB = new DataAdapter(instance);
        // Both mDB and fotos must exist before either branch below, as loadData uses both.
        fotos = new Fotos(getExternalCacheDir());

        // Online, the download and load run on a background thread. Offline, createDatabase errors
        // are ignored and the local database is opened and loaded on this thread.
        if (isConnected() > 0) {
            updateDb();
        } else {
            try {
                mDB.createDatabase();
            } catch (Exception e) {

            }
            mDB.open();
            loadData();
            // Queued GCM messages are parsed only after loadData, and only if gcmListenerService
            // has been set.
            if (gcmListenerService != null) gcmListenerService.parseQueue();
        }

    }

    /**
     * Shows the message at once on the UI thread if the main screen is active; otherwise it waits
     * in msgs.
     */
    public void setMsg(final String title, final String text) {
        if (mainMovida != null && mainMovida.active) {
            mainMovida.runOnUiThread(new Runnable() {
                public void run() {
                    mainMovida.msgbox(title, text);
                }
            });
        } else {
            msgs.add(new smsg(title, text));
        }
    }

    /**
     * Runs on a worker thread, so loadData fills the lists off the UI thread and the UI is
     * refreshed through runOnUiThread afterwards. If the download, open or load throws, it falls
     * back to createDatabase and loads that, and if this fails too nothing happens. The first path
     * refreshes whenever mainMovida is set; the fallback refreshes only when it is also active.
     */
    public void updateDb() {

        Thread thread = new Thread() {
            @Override
            public void run() {

                try {
                    mDB.dwDB();
                    mDB.open();

                    loadData();

                    if (mainMovida != null) {
                        mainMovida.runOnUiThread(new Runnable() {
                            public void run() {
                                if (gcmListenerService != null) gcmListenerService.parseQueue();
                                mainMovida.loadUI();
                            }
                        });
                    }

                } catch (Exception e) {

                    try {
                        mDB.createDatabase();
                        mDB.open();

                        loadData();

                        if (mainMovida != null && mainMovida.active) {
                            mainMovida.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (gcmListenerService != null) gcmListenerService.parseQueue();
                                    mainMovida.loadUI();
                                }
                            });
                        }
                    } catch (Exception e1) {

                    }

                }

            }
        };
        thread.start();
    }

    /**
     * Each setter writes the key loadData reads back, updates the object and applies at once.
     */
    public void setNotification(Equipo equipo, boolean val) {
        editsettings.putBoolean("team" + String.valueOf(equipo.id), val);
        equipo.notification = val;
        editsettings.apply();
    }

    public void setNotification(Partido partido, boolean val) {
        editsettings.putBoolean("match" + String.valueOf(partido.id), val);
        partido.notification = val;
        editsettings.apply();
    }

    public void setNotification(Goleador goleador, boolean val) {
        editsettings.putBoolean("player" + String.valueOf(goleador.id), val);
        goleador.notification = val;
        editsettings.apply();
    }

    /**
     * Calling exists on each team queues every missing crest for download when tigms is on; the
     * result is true if all were present or if the setting is off.
     */
    private boolean checkImgs() {
        boolean todas = true;
        if (settings.getBoolean("tigms", false)) {
            for (int i = 0; i < equipos.size(); i++) {
                if (!fotos.exists(equipos.get(i))) todas = false;
            }
        }
        return todas;
    }

    private void loadData() {
        equipos = mDB.getEquipos();

        // Called for its queueing side effect, which needs equipos loaded first.
        checkImgs();

        jugadores = mDB.getGoleadores();
        partidos = mDB.getPartidos();
        goles = mDB.getGoles();
        goleadores = new ArrayList<>();

        // Replaces the round lists with 30 new ones. ronda must be between 1 and 30, or
        // fechas.get(ronda - 1) fails.
        fechas.clear();
        for (int i = 0; i < 30; i++) {
            fechas.add(new ArrayList<Partido>());
        }

        for (int i = 0; i < partidos.size(); i++) {
            Partido tpd = partidos.get(i);
            tpd.notification = settings.getBoolean("match" + String.valueOf(tpd.id), false);
            tpd.teamA = getEquipo(tpd.team1);
            tpd.teamB = getEquipo(tpd.team2);
            fechas.get(tpd.ronda - 1).add(tpd);
            // lastfecha holds ronda minus one: rounds 3, 5 and 2 in that order set it to 2, then
            // 4, and leave it at 4.
            if (tpd.status >= 0 && tpd.ronda > lastfecha) lastfecha = tpd.ronda - 1;
        }

        // Every goal's team and match must exist, or the lines below fail on null. A goal without
        // a known player is simply left off every player's list.
        for (int i = 0; i < goles.size(); i++) {
            goles.get(i).equipo = getEquipo(goles.get(i).team);
            goles.get(i).partido = getPartido(goles.get(i).match);
            goles.get(i).goleador = getGoleador(goles.get(i).player);
            goles.get(i).equipo.goles.add(goles.get(i));
            goles.get(i).partido.goles.add(goles.get(i));
            if (goles.get(i).goleador != null) goles.get(i).goleador.goles.add(goles.get(i));
        }

        // Runs after goals are linked, since only players with at least one goal go into
        // goleadores and get their notification flag restored.
        for (int i = 0; i < jugadores.size(); i++) {
            jugadores.get(i).equipo = getEquipo(jugadores.get(i).team);
            if (jugadores.get(i).goles.size() > 0) {
                jugadores.get(i).notification = settings.getBoolean("player" + String.valueOf(jugadores.get(i).id), false);
                goleadores.add(jugadores.get(i));
            }
        }

        for (int i = 0; i < equipos.size(); i++) {
            equipos.get(i).notification = settings.getBoolean("team" + String.valueOf(equipos.get(i).id), false);
        }

        // Sorted before the first-run block, so its first five picks follow SortData's order.
        SortData();

        // On first run, notifications are turned on for the first five teams and scorers, or fewer
        // if a list is shorter, and the install event is sent.
        if (settings.getBoolean("firsttime", true)) {

            editsettings.putBoolean("firsttime", false);
            for (int i = 0; i < 5 && i < equipos.size(); i++) setNotification(equipos.get(i), true);
            for (int i = 0; i < 5 && i < goleadores.size(); i++)
                setNotification(goleadores.get(i), true);
            editsettings.apply();

            sendinstall();
        }

        dataLoaded = true;

        // Without a token the request is skipped here; regToken sends it once a token arrives.
        if (token.length() > 0) requestUpdate();

    }

    /**
     * Both lists put notified items first, then sort by goal count descending; equal items keep
     * their order, as Collections.sort is stable.
     */
    public void SortData() {

        Collections.sort(equipos, new Comparator<Equipo>() {
            public int compare(Equipo a, Equipo b) {
                if (a.notification && !b.notification) return -1;
                if (!a.notification && b.notification) return 1;
                return a.goles.size() > b.goles.size() ? -1 : (a.goles.size() == b.goles.size() ? 0 : 1);
            }
        });

        Collections.sort(goleadores, new Comparator<Goleador>() {
            public int compare(Goleador a, Goleador b) {
                if (a.notification && !b.notification) return -1;
                if (!a.notification && b.notification) return 1;
                return a.goles.size() > b.goles.size() ? -1 : (a.goles.size() == b.goles.size() ? 0 : 1);
            }
        });
    }

    /**
     * Order: status 0 or above 1 first, then higher notif, then match notification, then either
     * team notified, then more goals, then higher status.
     */
    public void sortFecha(int fecha) {
        // fecha is the zero-based round index, 0 to 29. Both teams of every match must be linked,
        // as the comparator reads their flags.
        Collections.sort(fechas.get(fecha), new Comparator<Partido>() {
            public int compare(Partido a, Partido b) {
                if ((a.status == 0 || a.status > 1) && (b.status == 1 || b.status < 0)) return -1;
                if ((b.status == 0 || b.status > 1) && (a.status == 1 || a.status < 0)) return 1;

                if (a.notif > b.notif) return -1;
                if (a.notif < b.notif) return 1;

                if (a.notification && !b.notification) return -1;
                if (!a.notification && b.notification) return 1;

                if ((a.teamA.notification || a.teamB.notification) && !(b.teamA.notification || b.teamB.notification))
                    return -1;
                if (!a.teamA.notification && !a.teamB.notification && (b.teamA.notification || b.teamB.notification))
                    return 1;

                if (a.goles.size() != b.goles.size()) return a.goles.size() > b.goles.size() ? -1 : 1;
                return a.status > b.status ? -1 : (a.status == b.status ? 0 : 1);
            }
        });

    }


    /**
     * Linear search that returns null when no item has the id, as the other lookups below do.
     */
    public Equipo getEquipo(int id) {
        for (int i = 0; i < equipos.size(); i++) {
            if (equipos.get(i).id == id) return equipos.get(i);
        }
        return null;
    }

    public Gol getGol(int id) {
        for (int i = 0; i < goles.size(); i++) {
            if (goles.get(i).id == id) return goles.get(i);
        }
        return null;
    }

    public Goleador getGoleador(int id) {
        for (int i = 0; i < jugadores.size(); i++) {
            if (jugadores.get(i).id == id) return jugadores.get(i);
        }
        return null;
    }

    /**
     * Only the first rating of a goal is stored and sent; an existing gol<id> key returns early.
     * Event 1 carries the goal id and rating.
     */
    public void setRate(int golid, float rate) {
        if (settings.contains("gol" + String.valueOf(golid))) return;
        editsettings.putFloat("gol" + String.valueOf(golid), rate);
        editsettings.apply();

        sendMsg("{\"token\": \"" + token + "\", \"event\": 1, \"gol\": " + String.valueOf(golid) + ", \"rate\": " + String.valueOf(rate) + "}");
    }

    /**
     * Event 5 with the token; loadData sends it on first run and regToken sends it after
     * registration.
     */
    public void sendinstall() {
        sendMsg("{\"token\": \"" + token + "\", \"event\": 5}");
    }

    /**
     * Event 4 with the token.
     */
    public void soyyo() {
        sendMsg("{\"token\": \"" + token + "\", \"event\": 4}");
    }

    /**
     * Event 3 with the token; loadData and regToken both send it.
     */
    public void requestUpdate() {
        sendMsg("{\"token\": \"" + token + "\", \"event\": 3}");
    }

    public Partido getPartido(int id) {
        for (int i = 0; i < partidos.size(); i++) {
            if (partidos.get(i).id == id) return partidos.get(i);
        }
        return null;
    }

    /**
     * The same directory onCreate hands to Fotos.
     */
    public File cacheDir() {
        return getExternalCacheDir();
    }

}
