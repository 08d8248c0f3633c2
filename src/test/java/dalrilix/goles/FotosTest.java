package dalrilix.goles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class FotosTest extends League {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void withoutCrestsABadgeIsDrawnFromAbbrAndColores() {
        AtomicBoolean original = new AtomicBoolean(true);
        Bitmap badge = ((BitmapDrawable) gv.fotos.getTeam(gv.getEquipo(1), original)).getBitmap();
        assertFalse(original.get());
        assertEquals(60, badge.getWidth());
        // One stripe a colour, #1E3A8A then #FFFFFF, between y=10 and y=50.
        assertEquals(Color.parseColor("#1E3A8A"), badge.getPixel(8, 14));
        assertEquals(Color.parseColor("#FFFFFF"), badge.getPixel(52, 14));
        assertEquals(0, badge.getPixel(30, 5));
    }

    @Test
    public void withTigmsAMissingCrestIsQueuedOnce() {
        gv.editsettings.putBoolean("tigms", true).apply();
        // The download worker is held back, so the queue can be read.
        gv.fotos.queuestarted = true;
        Equipo team = gv.getEquipo(2);
        assertFalse(gv.fotos.exists(team));
        assertFalse(gv.fotos.exists(team));
        // While it waits, the crest is drawn from abbr and the team is not queued again.
        AtomicBoolean original = new AtomicBoolean(true);
        assertTrue(gv.fotos.getTeam(team, original) instanceof BitmapDrawable);
        assertFalse(original.get());
        assertEquals(1, gv.fotos.queueteam.size());
        assertEquals(team, gv.fotos.queueteam.get(0));
    }
}
