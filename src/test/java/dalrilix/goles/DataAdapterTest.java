package dalrilix.goles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataAdapterTest {

    @Test
    public void fallsBackToTheLocalDatabaseThenDownloadsAndKeepsTheLeague() throws Exception {
        // Started with no league server: the local database is made from the schema, empty.
        Goles gv = League.loaded();
        assertTrue(gv.dataLoaded);
        assertEquals(0, gv.equipos.size());

        League.start();
        try {
            gv.dataLoaded = false;
            gv.onCreate();
            League.loaded();
            assertEquals(4, gv.equipos.size());
            assertEquals(4, gv.partidos.size());
            assertEquals(5, gv.goles.size());
            assertEquals(1, gv.lastfecha);
            assertEquals(2, gv.fechas.get(gv.lastfecha).size());
        } finally {
            League.stop();
        }

        // A second start with no server loads what the first download left.
        gv.dataLoaded = false;
        gv.onCreate();
        League.loaded();
        assertTrue(gv.dataLoaded);
        assertEquals(4, gv.equipos.size());
        assertEquals("Deportes Norte", gv.getEquipo(1).name);
        assertEquals("Xy12ab34Cd5", gv.getPartido(3).yt);
    }
}
