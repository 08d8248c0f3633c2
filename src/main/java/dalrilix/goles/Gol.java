/*
 * Holds one goal and formats its time within the match from its Partido's second counters, falling
 * back to the whole minute.
 */
package dalrilix.goles;

public class Gol {

    int id = 0, team = 0, match = 0, player = 0, minute, secs, viewed, raters;
    Yt streaminfo;
    Goleador goleador;
    Partido partido;
    Equipo equipo;
    float rate;
    String syncstring;
    long utime = 0;

    public String getTime() {
        String str = "";
        // With secs 1725 and pts 1000, the first half gives 725 seconds, "12:05 PT", if secs is
        // below ptsend or ptsend is 0; a positive sts at or below secs replaces that with the
        // second-half time. Otherwise minute is shown, as 37'.
        if (this.secs > 0) {
            if (secs < partido.ptsend || partido.ptsend == 0) {
                str = String.format("%02d:%02d", (secs - partido.pts) / 60, (secs - partido.pts) % 60) + " PT";
            }
            if (secs >= partido.sts && partido.sts > 0) {
                str = String.format("%02d:%02d", (secs - partido.sts) / 60, (secs - partido.sts) % 60) + " ST";
            }
            if (str.length() > 0) return str;
        }
        str = String.valueOf(minute) + "'";
        return str;
    }

    public void update() {
        // Unix seconds.
        utime = System.currentTimeMillis() / 1000;
    }
}
