package dalrilix.goles;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Runs the league server's stand-in (stubs/league/serve.sh) around each test class that extends
 * it, and has each test start once the app has loaded the downloaded data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class League {

    static Process server;
    Goles gv;

    @BeforeClass
    public static void start() throws Exception {
        server = new ProcessBuilder("bash", "stubs/league/serve.sh").redirectErrorStream(true)
                .redirectOutput(new File("target/league.log")).start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", 8080)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the league server did not start");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.destroy();
        server.waitFor();
    }

    @Before
    public void waitForData() throws Exception {
        gv = loaded();
    }

    /**
     * Waits for Goles' background load, then runs what it posted to the main thread.
     */
    static Goles loaded() throws Exception {
        Goles gv = (Goles) Goles.getContext();
        for (int i = 0; i < 200 && !gv.dataLoaded; i++) Thread.sleep(50);
        idle();
        return gv;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * How many upstream GCM messages hold the text, waiting a little for the sending threads.
     */
    static int sent(String text) throws InterruptedException {
        int n = 0;
        for (int i = 0; i < 20 && n == 0; i++) {
            Thread.sleep(50);
            n = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GCM")) if (item.msg.contains(text)) n++;
        }
        return n;
    }
}
