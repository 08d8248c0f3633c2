/*
 * Checks model rules against fixed data. A match's clock and a goal's time come from the phase
 * marks pts, ptsend, sts and stsend, measured against a fixed server time. A round of matches and
 * the scorer list are sorted by follow and live status. The first run follows the top teams and
 * scorers. Yt.addJson extends the HLS playlists from a sync list.
 */
package dalrilix.goles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class RulesTest extends League {

    /**
     * Builds a match whose clock never moves, so getClock gives the same string each time it is
     * read.
     */
    static Partido match(int status, int notif, boolean followed, Equipo a, Equipo b) {
        Partido p = new Partido();
        p.status = status;
        p.notif = notif;
        p.notification = followed;
        p.teamA = a;
        p.teamB = b;
        p.time = new SntpClient() {
            @Override
            public long getTime() {
                return 1000000L * 1000;
            }
        };
        // reloj sits 3000 s before the fixed time, so the match has run 3000 s. With pts 300 that
        // leaves 2700 s, shown as 45:00 PT.
        p.reloj = 1000000L - 3000;
        return p;
    }

    @Test
    public void clockAndGoalTimesFollowTheMatchPhases() {
        Equipo t = new Equipo();
        Partido p = match(0, 0, false, t, t);
        // With no phase mark set, the clock is blank.
        assertEquals("", p.getClock());
        p.pts = 300;
        assertEquals("45:00 PT", p.getClock());
        p.ptsend = 2900;
        // ptsend 2900 leaves 100 s, so extra time shows 01:40.
        assertEquals("01:40 ET", p.getClock());
        p.sts = 2950;
        // sts 2950 leaves 50 s into the second half.
        assertEquals("00:50 ST", p.getClock());
        p.stsend = 5800;
        // Once stsend is set, the match is over and the clock is blank again.
        assertEquals("", p.getClock());

        Gol g = new Gol();
        g.partido = p;
        g.minute = 12;
        g.secs = 1025;
        // secs 1025 less pts 300 gives 725 s, which is 12:05 in the first half.
        assertEquals("12:05 PT", g.getTime());
        g.secs = 2920;
        // Between the halves neither applies, so the minute is shown.
        assertEquals("12'", g.getTime());
        g.secs = 3075;
        // secs 3075 less sts 2950 gives 125 s, which is 02:05 in the second half.
        assertEquals("02:05 ST", g.getTime());
    }

    @Test
    public void roundsSortLiveThenPushedThenFollowedAndListsSortFollowedThenGoals() {
        Equipo plain = new Equipo(), followed = new Equipo();
        followed.notification = true;
        Partido finished = match(1, 0, false, plain, plain);
        Partido unplayed = match(-1, 0, false, plain, plain);
        Partido live = match(0, 0, false, plain, plain);
        // notif 1 marks this finished match as pushed, which ranks it just after the live one.
        Partido pushed = match(1, 1, false, plain, plain);
        Partido mine = match(1, 0, true, plain, plain);
        Partido myTeams = match(1, 0, false, plain, followed);
        ArrayList<Partido> round = gv.fechas.get(29);
        round.addAll(Arrays.asList(finished, unplayed, myTeams, mine, pushed, live));
        gv.sortFecha(29);
        // Expected order: live, pushed, followed match, match with a followed team, finished, then
        // unplayed last.
        assertEquals(Arrays.asList(live, pushed, mine, myTeams, finished, unplayed), round);

        // Followed first, then more goals: Lucas (1 goal) before Mateo (2) once Mateo is unfollowed.
        gv.setNotification(gv.getGoleador(1), false);
        // SortData re-sorts gv.goleadores after the unfollow, so Mateo drops below a followed
        // scorer and below Lucas.
        gv.SortData();
        assertEquals("Lucas D\u00edaz", gv.goleadores.get(0).name);
        assertEquals("Mateo Rojas", gv.goleadores.get(2).name);
    }

    @Test
    public void firstRunFollowsTheTopTeamsAndScorersOnlyOnce() throws Exception {
        // After the first run the "firsttime" flag is stored as false, and every listed team and
        // scorer has its follow setting.
        assertFalse(gv.settings.getBoolean("firsttime", true));
        for (Equipo e : gv.equipos) assertTrue(gv.settings.getBoolean("team" + e.id, false));
        for (Goleador g : gv.goleadores) assertTrue(gv.settings.getBoolean("player" + g.id, false));
        // Player 4 gets no follow setting, unlike each scorer in gv.goleadores.
        assertFalse(gv.settings.getBoolean("player4", false));

        gv.setNotification(gv.getEquipo(1), false);
        gv.dataLoaded = false;
        // Running onCreate again with firsttime cleared keeps team 1 unfollowed, so the first-run
        // follow is not repeated.
        gv.onCreate();
        loaded();
        assertFalse(gv.getEquipo(1).notification);
        assertTrue(gv.getEquipo(2).notification);
    }

    @Test
    public void addJsonAppendsOnlyNewSegmentsAndPadsTheirDurations() throws Exception {
        Yt yt = new Yt(gv);
        yt.pT = yt.new PlaylistTemplate("http://h/sq/", "/file/f");
        // Segment 1 is already in the template, so of the two sync entries only segment 2 counts
        // as new.
        yt.pT.addSegment(yt.new PlaylistSegment("1", "9", "10", "4.9"));
        yt.myStreamdesc = yt.new StreamDesc();
        yt.myStreamdesc.configline = "#EXT-X-STREAM-INF:RESOLUTION=640x360";
        // Each sync entry gives sq, lmt, dur and a content length per resolution. Segment 2 takes
        // the 360 value, 11, matching the stream's RESOLUTION=640x360.
        String sync = "{\"sync\":[{\"sq\":\"1\",\"lmt\":\"9\",\"dur\":\"4.9\",\"clen\":[{\"res\":360,\"val\":\"10\"}]},"
                + "{\"sq\":\"2\",\"lmt\":\"9\",\"dur\":\"5\",\"clen\":[{\"res\":720,\"val\":\"30\"},{\"res\":360,\"val\":\"11\"}]}]}";
        String path = yt.addJson(sync);
        assertEquals(yt.streamPath, path);
        assertEquals(1, yt.newsegments);
        // TARGETDURATION is 5, the longest segment duration rounded up (4.9 and 5).
        String header = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:5\n#EXT-X-MEDIA-SEQUENCE:0\n";
        // The same duration appears as 5.000000 in EXTINF and as "5." in the segment URL.
        String second = "#EXTINF:5.000000,\nhttp://h/sq/2/file/f&lmt=9&clen=11&dur=5.\n";
        assertEquals(header + "#EXTINF:4.900000,\nhttp://h/sq/1/file/f&lmt=9&clen=10&dur=4.9\n" + second + "#EXT-X-ENDLIST\n",
                read(yt.plPath));
        // The second stream holds only what addJson brought.
        String playlist2 = read(yt.streamPath2).split("\n")[3];
        assertEquals(header + second + "#EXT-X-ENDLIST\n", read(playlist2));
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
