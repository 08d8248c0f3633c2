/*
 * A single match's state, held in public fields: team ids and resolved teams, score, status,
 * timing marks, goals and stream data. Helpers turn these fields into a cached HLS stream, a
 * running clock label and the time since the match ended.
 */
package dalrilix.goles;

import java.util.ArrayList;

public class Partido {
    public int id;
    public String diahora;
    public int ronda;
    public int team1;
    public int team2;
    public int goles1;
    public int goles2;
    public int status;
    public int pts;
    public int sts;
    public int ptsend;
    public int stsend;
    public long reloj;
    public Equipo teamA;
    public Equipo teamB;
    public int notif = 0;
    public String hlsvp = null;
    public String yt;
    public boolean notification = false;

    public ArrayList<Gol> goles = new ArrayList<Gol>();

    /**
     * Returns the cached value when it is set. Otherwise it scans every goal, keeps the last
     * non-null streaminfo.hlsvp it finds, and caches that result.
     */
    String findhls(){
        if(hlsvp != null) return hlsvp;
        for(int i=0;i<goles.size();i++){
            if(goles.get(i).streaminfo != null){
                if(goles.get(i).streaminfo.hlsvp != null) hlsvp = goles.get(i).streaminfo.hlsvp;
            }
        }
        return hlsvp;
    }

    SntpClient time = null;

    /**
     * The current offset is the shared time source divided by 1000, minus reloj. The most advanced
     * mark wins. For example, with sts set and 125 seconds past it, the label is "02:05 ST". Once
     * stsend is set, the label is empty.
     */
    String getClock(){
        if(time == null) time = ((Goles)Goles.getContext()).time;
        long ahora = time.getTime()/1000 - reloj;

        if(stsend > 0) return "";
        if(sts > 0) return String.format("%02d:%02d",(ahora-sts)/60,(ahora-sts)%60) + " ST";
        if(ptsend > 0) return String.format("%02d:%02d",(ahora-ptsend)/60,(ahora-ptsend)%60) + " ET";
        if(pts!=0) return String.format("%02d:%02d",(ahora-pts)/60,(ahora-pts)%60) + " PT";
        return "";
    }

    /**
     * Gives 0 until stsend is set. After that it counts seconds from the wall clock, not from the
     * shared time source.
     */
    long timeAfterEnd(){
        if(stsend==0) return 0;
        else return System.currentTimeMillis()/1000 - reloj - stsend;
    }

    long utime = 0;

    public void update(){
        utime = System.currentTimeMillis()/1000;
    }
}
