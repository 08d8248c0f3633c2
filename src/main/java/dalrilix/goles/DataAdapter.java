/*
 * Holds the app's SQLite league file and reads its four tables into lists of model objects. The
 * file must exist before open. createDatabase builds an empty one from the bundled schema only
 * when no file is present, and dwDB overwrites it with the downloaded copy, so a download survives
 * later createDatabase calls. open then keeps one read-write handle in mDb. Each get method
 * queries that handle with a fixed column list and maps the columns by position into new objects
 * ordered by id.
 */
package dalrilix.goles;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * The local league database: downloaded from the league server by dwDB, or made empty from
 * assets/schema.sql by createDatabase when there is none.
 */
public class DataAdapter {

    static final String DB_NAME = "goles.db";

    private final Context mContext;
    /**
     * Null until open runs; each get method uses it without a check, so open must come first.
     */
    private SQLiteDatabase mDb;

    public DataAdapter(Context context) {
        mContext = context;
    }

    /**
     * Keeps a database that a download left; otherwise creates one with the schema.
     */
    public void createDatabase() throws IOException {
        File file = mContext.getDatabasePath(DB_NAME);
        // An existing file, such as one dwDB wrote, is left untouched, even if its tables differ
        // from the schema.
        if (file.exists()) return;
        // getDatabasePath names a file whose directory may not exist yet on first run.
        file.getParentFile().mkdirs();
        InputStream in = mContext.getAssets().open("schema.sql");
        // The \A delimiter matches only at the start of the input, so next returns the whole
        // stream as one token.
        String schema = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            // Statements are split on each semicolon and blank pieces, like the one after the
            // final semicolon, are skipped, because execSQL runs a single statement per call.
            for (String sql : schema.split(";")) {
                if (sql.trim().length() > 0) db.execSQL(sql);
            }
        } finally {
            db.close();
        }
    }

    public void open() {
        // Closing any earlier handle first lets open be called again after dwDB replaces the file,
        // so later reads see the new data.
        if (mDb != null) mDb.close();
        // OPEN_READWRITE does not create the file, so this throws unless createDatabase or dwDB
        // made it first.
        mDb = SQLiteDatabase.openDatabase(mContext.getDatabasePath(DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Replaces the local database with the league server's current file.
     */
    public void dwDB() throws IOException {
        File file = mContext.getDatabasePath(DB_NAME);
        // The address comes from the db_url string resource, and the response body is written over
        // the local file as it arrives.
        InputStream in = new URL(mContext.getString(R.string.db_url)).openConnection().getInputStream();
        try {
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            out.close();
        } finally {
            in.close();
        }
    }

    public ArrayList<Equipo> getEquipos() {
        ArrayList<Equipo> list = new ArrayList<>();
        // The column order in each query fixes the indices read below; a column added to a query
        // must be read at its own index.
        Cursor c = mDb.rawQuery("SELECT id, name, abbr, colores FROM equipos ORDER BY id", null);
        while (c.moveToNext()) {
            Equipo e = new Equipo();
            e.id = c.getInt(0);
            e.name = c.getString(1);
            e.abbr = c.getString(2);
            e.colores = c.getString(3);
            list.add(e);
        }
        c.close();
        return list;
    }

    public ArrayList<Goleador> getGoleadores() {
        ArrayList<Goleador> list = new ArrayList<>();
        Cursor c = mDb.rawQuery("SELECT id, name, team FROM jugadores ORDER BY id", null);
        while (c.moveToNext()) {
            Goleador g = new Goleador();
            g.id = c.getInt(0);
            g.name = c.getString(1);
            g.team = c.getInt(2);
            list.add(g);
        }
        c.close();
        return list;
    }

    public ArrayList<Partido> getPartidos() {
        ArrayList<Partido> list = new ArrayList<>();
        Cursor c = mDb.rawQuery("SELECT id, diahora, ronda, team1, team2, goles1, goles2, status, pts, sts, ptsend, stsend, reloj, yt, notif FROM partidos ORDER BY id", null);
        while (c.moveToNext()) {
            Partido p = new Partido();
            p.id = c.getInt(0);
            p.diahora = c.getString(1);
            p.ronda = c.getInt(2);
            p.team1 = c.getInt(3);
            p.team2 = c.getInt(4);
            p.goles1 = c.getInt(5);
            p.goles2 = c.getInt(6);
            p.status = c.getInt(7);
            p.pts = c.getInt(8);
            p.sts = c.getInt(9);
            p.ptsend = c.getInt(10);
            p.stsend = c.getInt(11);
            // reloj is read as a long, the only such column in the query; the others are int or
            // String.
            p.reloj = c.getLong(12);
            p.yt = c.getString(13);
            p.notif = c.getInt(14);
            list.add(p);
        }
        c.close();
        return list;
    }

    public ArrayList<Gol> getGoles() {
        ArrayList<Gol> list = new ArrayList<>();
        Cursor c = mDb.rawQuery("SELECT id, team, match, player, minute, secs, viewed, raters, rate, syncstring FROM goles ORDER BY id", null);
        while (c.moveToNext()) {
            Gol g = new Gol();
            g.id = c.getInt(0);
            g.team = c.getInt(1);
            g.match = c.getInt(2);
            g.player = c.getInt(3);
            g.minute = c.getInt(4);
            g.secs = c.getInt(5);
            g.viewed = c.getInt(6);
            g.raters = c.getInt(7);
            // rate is the only column read as a float.
            g.rate = c.getFloat(8);
            g.syncstring = c.getString(9);
            list.add(g);
        }
        c.close();
        return list;
    }
}
