package dalrilix.goles;

import java.util.ArrayList;

public class Equipo {

    public int id;
    public String name, abbr;
    /**
     * Comma-separated colours, one badge stripe each (see Fotos.createTeamAbbr).
     */
    public String colores;
    boolean notification = false, imgready = false;
    public ArrayList<Gol> goles = new ArrayList<>();
    long utime = 0;

    /**
     * Unix seconds of the last change. Fotos calls this after a crest download succeeds.
     */
    public void update() {
        utime = System.currentTimeMillis() / 1000;
    }
}
