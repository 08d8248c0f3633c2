/*
 * Keeps team crest images as <id>.png files in a cache directory, downloads missing ones on a
 * background worker, and draws a striped badge with the team's abbreviation until a file is ready.
 * exists() and getTeam() add a team to queueteam when its file is missing, and start the worker if
 * queuestarted is false. The worker takes one item at a time, saves it to the directory and marks
 * the item ready. With the "tigms" setting off, both lookups return false or the badge and queue
 * nothing. Player images go through the same worker but are cropped to a circle before saving.
 */
package dalrilix.goles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.util.ByteArrayBuffer;

public class Fotos {

    /**
     * Pending downloads; next() drains queueteam before it touches queue, so teams are fetched
     * first.
     */
    public ArrayList<Goleador> queue = new ArrayList<>();
    public ArrayList<Equipo> queueteam = new ArrayList<>();

    /**
     * True while a worker thread is running or being started; it keeps exists() and getTeam() from
     * starting a second worker.
     */
    boolean queuestarted = false;
    File directory;
    /**
     * The application object, read for its settings; Goles must already be constructed when this
     * constructor runs.
     */
    Goles gv;

    public Fotos(File cacheDir) {
        this.directory = cacheDir;
        gv = (Goles) Goles.getContext();
    }

    /**
     * Returns a square bitmap as wide as the input, with everything outside the inscribed circle
     * transparent.
     */
    public static Bitmap getCroppedBitmap(Bitmap bmp) {

        int radius = bmp.getWidth();

        Bitmap sbmp;

        // Since radius is the width, only a differing height leads to scaling: a 60x40 image has
        // smallest 40 and factor 0.667, so it is scaled to 90x60 before the top-left 60x60 is
        // used.
        if (bmp.getWidth() != radius || bmp.getHeight() != radius) {
            float smallest = Math.min(bmp.getWidth(), bmp.getHeight());
            float factor = smallest / radius;
            sbmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() / factor), (int) (bmp.getHeight() / factor), false);
        } else {
            sbmp = bmp;
        }

        Bitmap output = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, radius, radius);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawARGB(0, 0, 0, 0);
        // Integer division first: a width of 60 gives a circle centred at 30.7 with radius 30.1.
        // SRC_IN then keeps bitmap pixels only where this circle was painted.
        canvas.drawCircle((radius / 2) + 0.7f, (radius / 2) + 0.7f,
                (radius / 2) + 0.1f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The same rect is used as source and destination, so the top-left radius-by-radius part
        // of sbmp is copied unscaled.
        canvas.drawBitmap(sbmp, rect, rect, paint);

        return output;
    }

    /**
     * Returns null if the URL is malformed or the connection fails, since every exception is
     * dropped; the caller owns the returned stream.
     */
    public static InputStream getFile(String uri) {
        InputStream stream = null;
        try {
            URL url = new URL(uri);
            URLConnection ucon = url.openConnection();
            stream = ucon.getInputStream();
        } catch (Exception e) {

        }

        return stream;
    }

    public boolean exists(Goleador goleador) {
        return false;
    }

    /**
     * Downloads nothing itself: a missing file only queues the team, and only once, so repeated
     * calls while it waits add no duplicates. The result stays false until the file is written.
     */
    public synchronized boolean exists(Equipo team) {

        if (gv.settings.getBoolean("tigms", false)) {
            File file = new File(directory, team.id + ".png");

            if (file.exists()) {
                return true;
            } else {
                if (!queueteam.contains(team)) {
                    queueteam.add(team);
                    if (!queuestarted) startQueue();
                }

                return false;
            }
        } else {
            return false;
        }
    }

    public Drawable getPlayer(Goleador player) {
        return null;
    }

    /**
     * Centres the measured glyph box rather than the advance width; subtracting r.left and
     * r.bottom moves the baseline so the box sits in the middle of the clip bounds.
     */
    private void drawCenter(Canvas canvas, Paint paint, String text) {
        int cHeight = canvas.getClipBounds().height();
        int cWidth = canvas.getClipBounds().width();
        Rect r = new Rect();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.getTextBounds(text, 0, text.length(), r);
        float x = cWidth / 2f - r.width() / 2f - r.left;
        float y = cHeight / 2f + r.height() / 2f - r.bottom;
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Draws the text four times, one pixel off diagonally each way, which leaves a halo once the
     * plain text is drawn over it.
     */
    private void drawCenterplus(Canvas canvas, Paint paint, String text) {
        int cHeight = canvas.getClipBounds().height();
        int cWidth = canvas.getClipBounds().width();
        Rect r = new Rect();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.getTextBounds(text, 0, text.length(), r);
        float x = cWidth / 2f - r.width() / 2f - r.left;
        float y = cHeight / 2f + r.height() / 2f - r.bottom;
        canvas.drawText(text, x + 1, y + 1, paint);
        canvas.drawText(text, x - 1, y - 1, paint);
        canvas.drawText(text, x + 1, y - 1, paint);
        canvas.drawText(text, x - 1, y + 1, paint);
    }

    /**
     * Builds a 60x60 badge: vertical colour stripes from y 10 to 50, the text with a light grey
     * halo and a black face, and a 1px frame.
     */
    public Drawable createTeamAbbr(String text, String colors) {

        int w = 60, h = 60;
        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
        Bitmap bm = Bitmap.createBitmap(w, h, conf);

        Paint paint = new Paint();
        String[] stripeColors = colors.split(",");

        paint.setStyle(Paint.Style.FILL);

        Canvas canvas = new Canvas(bm);

        int x;
        for (int i = 0; i < stripeColors.length; i++) {

            // Stripe width is w / n with integer division, shifted one pixel right: 3 colours give
            // 20-wide stripes at x 1, 21 and 41, while 7 colours give 8-wide stripes ending at x
            // 57.
            x = (w / stripeColors.length) * i + 1;

            // Keeps at most seven characters, the length of a #RRGGBB value, so anything after it
            // is ignored.
            stripeColors[i] = stripeColors[i].substring(0, Math.min(stripeColors[i].length(), 7));

            try {
                // A colour that fails to parse leaves the paint's current colour, so that stripe
                // repeats the one before it, or the paint's default on the first stripe.
                paint.setColor(Color.parseColor(stripeColors[i]));
            } catch (Exception e) {

            }

            canvas.drawRect(x, 10, w / stripeColors.length + x, h - 10, paint);
        }

        paint.setAntiAlias(true);

        paint.setColor(Color.rgb(200, 200, 200));
        paint.setTextSize(26);
        drawCenterplus(canvas, paint, text);

        paint.setColor(Color.BLACK);
        drawCenter(canvas, paint, text);

        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
        // The frame matches the stripe band from y 10 to 50; the colour is still the black set for
        // the text.
        canvas.drawRect(1, 10, 59, 50, paint);

        return new BitmapDrawable(bm);
    }

    /**
     * For callers that don't need to know whether the cached file was used.
     */
    public Drawable getTeam(Equipo team) {

        return getTeam(team, new AtomicBoolean(true));
    }

    /**
     * orig is set to false each time the badge is returned and left untouched when the file loads,
     * so callers pass it in as true. A queued team gets the badge without a disk check, and a file
     * that exists but decodes to null falls through and is queued.
     */
    public synchronized Drawable getTeam(Equipo team, AtomicBoolean orig) {

        Drawable drawable;

        if (gv.settings.getBoolean("tigms", false)) {

            if (queueteam.contains(team)) {
                orig.set(false);
                return createTeamAbbr(team.abbr, team.colores);
            }

            File file = new File(directory, team.id + ".png");

            if (file.exists()) {
                try {
                    drawable = Drawable.createFromPath(file.getAbsolutePath());
                    if (drawable != null) return drawable;
                } catch (Exception e) {
                    // A file that throws while loading also clears imgready before the team is
                    // queued for a fresh download.
                    queueteam.add(team);
                    team.imgready = false;
                    if (!queuestarted) startQueue();
                    orig.set(false);
                    return createTeamAbbr(team.abbr, team.colores);
                }
            }

            // contains() was checked above while holding the lock, so this adds no duplicate.
            queueteam.add(team);
            if (!queuestarted) startQueue();
        }

        orig.set(false);

        return createTeamAbbr(team.abbr, team.colores);
    }

    /**
     * Runs next() on a new thread, marking the worker started before it runs. If it throws,
     * queuestarted is cleared so a later call can start a new worker.
     */
    public synchronized void startQueue() {
        // Set before start() so the next exists() or getTeam() call won't start a second worker.
        queuestarted = true;
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    next();
                } catch (Exception e) {
                    queuestarted = false;
                }
            }
        };
        thread.start();
    }

    /**
     * Handles one item per call and then recurses, so stack depth grows with the number of queued
     * items. Clears queuestarted once both lists are empty. Taking a team and that clearing
     * happen while this object is locked, as exists() and getTeam() lock it.
     */
    private void next() {

        // This check runs without the lock; the locked block below checks queueteam again.
        if (queueteam.size() == 0 && queue.size() == 0) {
            synchronized (this) {
                queuestarted = false;
                // A team queued after the check above gets a worker of its own.
                if (queueteam.size() > 0) startQueue();
            }
        } else {
            if (queueteam.size() > 0) {
                Equipo team;
                synchronized (this) {
                    team = queueteam.remove(0);
                }
                // Teams are saved exactly as downloaded. On failure the team is dropped from the
                // queue and not retried here; a later exists() or getTeam() call queues it again
                // because the file is still missing.
                if (DownloadFromUrl("http://thumb.resfu.com/img_data/escudos/medium/" + String.valueOf(team.id) + ".jpg?size=60x&ext=png&lossy=1&1", String.valueOf(team.id) + ".png", false)) {
                    team.imgready = true;
                    team.update();
                }
            } else {
                // Player images are saved cropped to a circle.
                Goleador player = queue.remove(0);
                if (DownloadFromUrl("http://thumb.resfu.com/img_data/players/medium/" + String.valueOf(player.id) + ".jpg?size=60x&ext=png&lossy=1&1", String.valueOf(player.id) + ".png", true)) {
                    player.imgready = true;
                    player.update();
                }
            }

            // Recursing keeps the worker on this thread for the next item, with queuestarted still
            // true.
            try {
                queuestarted = true;
                next();
            } catch (Exception e) {
                queuestarted = false;
            }
        }
    }

    /**
     * Reads the whole response into memory, then writes fileName in the cache directory, either
     * raw or decoded, cropped and re-encoded as PNG. Only an IOException gives false; any other
     * exception propagates to next().
     */
    private boolean DownloadFromUrl(String imageURL, String fileName, boolean round) {

        try {

            URL url = new URL(imageURL);
            // mkdir creates only the last level, so the parent of directory must already exist.
            if (!directory.exists()) directory.mkdir();

            File file = new File(directory, fileName);

            URLConnection ucon = url.openConnection();
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            // 50 is only the starting capacity; the buffer grows as bytes are appended.
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;
            try {
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }
            } finally {
                bis.close();
            }

            FileOutputStream fos = new FileOutputStream(file);

            try {
                if (!round) {
                    fos.write(baf.toByteArray());
                } else {
                    Bitmap bmp = BitmapFactory.decodeByteArray(baf.toByteArray(), 0, baf.length());
                    bmp = getCroppedBitmap(bmp);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
            } finally {
                fos.close();
            }

            return true;
        } catch (IOException e) {
            Log.d("ImageManager", "Error: " + e);
        }

        return false;
    }

}
