package dalrilix.goles;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as a phone would, with Robolectric as its host and the league server's stand-in
 * running, and prints what the main screen shows. Run it with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends League {

    @Test
    public void run() {
        Robolectric.buildIntentService(RegistrationIntentService.class, shadowOf(gv).getNextStartedService()).create().handleIntent();
        MainMovida main = Robolectric.buildActivity(MainMovida.class).setup().get();
        for (int i = 0; i < main.lista.getChildCount(); i++) {
            System.out.println(((TextView) main.lista.getChildAt(i)).getText());
        }
    }
}
