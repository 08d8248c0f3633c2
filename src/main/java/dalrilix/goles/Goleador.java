/*
 * Holds one player, the goals linked to him at load, and when his image was last updated, in Unix
 * seconds.
 */
package dalrilix.goles;

import java.util.ArrayList;

public class Goleador {

    public int id, notif, team;
    boolean notification = false, imgready = false;
    Equipo equipo;
    public String name;
    public ArrayList<Gol> goles = new ArrayList<>();
    long utime = 0;

    public void update() {
        utime = System.currentTimeMillis() / 1000;
    }
}
