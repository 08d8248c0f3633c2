/*
 * Tests the Experimental clip screen against the league fixture. A goal with no stream hands over
 * to the YouTube screen. A goal whose match has an HLS address plays a playlist written to local
 * files, then accepts a rating only once. A local HTTP server serves the master and 360p
 * playlists, and the tests poll the main looper until background work posts its results.
 */
package dalrilix.goles;

import static dalrilix.goles.SubMovidaTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

public class ExperimentalTest extends League {

    /**
     * Starts Experimental for a goal id through setup, which runs create, start and resume.
     */
    static Experimental play(int golid) {
        Intent intent = new Intent(Goles.getContext(), Experimental.class).putExtra("gol", golid);
        return Robolectric.buildActivity(Experimental.class, intent).setup().get();
    }

    /**
     * Each request to the path gets status 200 and the body as UTF-8, with its exact length set
     * before writing.
     */
    static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @Test
    public void goalWithoutStreamWhosePageCannotBeHadHandsOverToYouTubeAndFreesTheWakeLock() throws Exception {
        Experimental exp = play(1);
        Intent next = null;
        // Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper so that results
        // posted by background threads run.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            idle();
            next = shadowOf(exp).getNextStartedActivity();
        }
        // The handover keeps the same goal id and finishes this screen.
        assertEquals(Goles_YT.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("gol", 0));
        assertTrue(exp.isFinishing());
        // Leaving must also release the screen wake lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void anHttpsFetchThatFindsNoServerReturnsNull() throws Exception {
        int port;
        // Binding port 0 takes a free port, and closing it leaves nothing listening there, so the
        // fetch cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        assertNull(new Yt(gv).get_res("https://127.0.0.1:" + port + "/watch"));
    }

    @Test
    public void goalWithSyncstringPlaysTheLocalPlaylistAndRatesOnceFromTheMenu() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for base.
        HttpServer hls = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + hls.getAddress().getPort();
        String variant = "#EXT-X-STREAM-INF:BANDWIDTH=700000,CODECS=\"avc1.4d401e,mp4a.40.2\",RESOLUTION=";
        // The master lists a 240p and a 360p variant; only the 360p playlist is served.
        serve(hls, "/master.m3u8", "#EXTM3U\n" + variant + "426x240,CLOSED-CAPTIONS=NONE\n" + base + "/240.m3u8\n"
                + variant + "640x360,CLOSED-CAPTIONS=NONE\n" + base + "/360.m3u8\n");
        serve(hls, "/360.m3u8", "#EXTM3U\n#EXTINF:5.0,\n" + base + "/vp/id/x/sq/100/file/seg.ts?k=1&lmt=1&clen=2\n");
        hls.start();
        try {
            // Pointing match 3 at the local master gives goal 5 a stream to play.
            gv.getPartido(3).hlsvp = base + "/master.m3u8";
            Experimental exp = play(5);
            // Waits up to about 5 s for the video to be ready.
            for (int i = 0; i < 100 && !exp.videoready; i++) {
                Thread.sleep(50);
                idle();
            }
            assertTrue(exp.soystream);
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            Yt info = gv.getGol(5).streaminfo;
            assertEquals(info.streamPath, exp.videopath);
            // The written master keeps only the 360p variant, and its address is replaced by the
            // local media playlist path.
            assertEquals("#EXTM3U\n#EXT-X-INDEPENDENT-SEGMENTS\n" + variant + "640x360,CLOSED-CAPTIONS=NONE\n" + info.plPath + "\n",
                    new String(Files.readAllBytes(Paths.get(exp.videopath)), StandardCharsets.UTF_8));
            // The sync entries are read from the end; each takes its 360p clen.
            String segment = base + "/vp/id/x/sq/";
            // Segments 102 and 101 last 5 and 5.005 s, 10.005 s in all, and carry the lmt and clen
            // from the sync entries instead of the served values.
            assertEquals("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:5\n#EXT-X-MEDIA-SEQUENCE:0\n"
                    + "#EXTINF:5.000000,\n" + segment + "102/file/seg.ts?k=1&lmt=1765000000&clen=251000&dur=5.\n"
                    + "#EXTINF:5.005000,\n" + segment + "101/file/seg.ts?k=1&lmt=1765000000&clen=250000&dur=5.005\n"
                    + "#EXT-X-ENDLIST\n", new String(Files.readAllBytes(Paths.get(info.plPath)), StandardCharsets.UTF_8));

            // The clip plays to its end, 10.005 s, and onCompletion shows the rate menu.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            // At completion the menu hides its play and next buttons.
            View menu = exp.ratemenu;
            assertEquals(View.VISIBLE, menu.getVisibility());
            assertEquals(View.GONE, menu.findViewById(R.id.pplay).getVisibility());
            assertEquals(View.GONE, menu.findViewById(R.id.pnext).getVisibility());
            RatingBar bar = (RatingBar) menu.findViewById(R.id.ratingBar2);
            // Gives the goal a rating of 4 as a user would; replay then hides the menu.
            bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4f, true);
            tap(menu.findViewById(R.id.replay));
            assertEquals(View.GONE, menu.getVisibility());
            // The rating is stored under gol plus the goal id and is sent once as an event 1
            // message.
            assertEquals(4f, gv.settings.getFloat("gol5", 0), 0);
            assertEquals(1, sent("\"event\": 1, \"gol\": 5, \"rate\": 4.0}"));

            exp.onBackPressed();
            // Once the goal is rated, the menu opened by back hides the rating bar.
            assertEquals(View.GONE, bar.getVisibility());
            // A second rating for the same goal neither replaces the stored 4 nor sends another
            // message.
            gv.setRate(5, 2f);
            assertEquals(4f, gv.settings.getFloat("gol5", 0), 0);
            assertEquals(1, sent("\"event\": 1, \"gol\": 5"));
            tap(menu.findViewById(R.id.exit));
            assertTrue(exp.isFinishing());
            // Exit finishes the screen and releases the wake lock.
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        } finally {
            hls.stop(0);
        }
    }
}
