/*
 * Receives push messages, queues each one's "message" string and, once gv.dataLoaded is true,
 * drains the queue in arrival order. Each string is JSON holding either one object or a "queue"
 * array of objects, and each object's "msg" code selects one update: match fields, a text message,
 * goal ratings, a goal insert or update, a player insert or update, a goal deletion or a settings
 * flag. Fields missing from a message leave existing values unchanged. A goal update carrying
 * "syncstring" for a followed player, match or team feeds stream info and posts at most one
 * notification per goal, remembered by an "ngol" + id key in settings.
 */
package dalrilix.goles;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
    
    /**
     * Values of the "msg" field that parseMessageObject switches on.
     */
    public static final int MATCHUPDATE = 0;
    public static final int MSG = 1;
    public static final int RATES = 2;
    public static final int GOLUPDATE = 3;
    public static final int PLAYERUPDATE = 4;
    public static final int GOLDELETE = 5;
    public static final int SETTINGS = 6;
    
    /**
     * Holds raw message strings until parseQueue drains them from the front.
     */
    public ArrayList<String> msgqueue = new ArrayList<String>();
    
    Goles gv = (Goles) Goles.getContext();
    
    private Context myContext;
    
    /**
     * gv is assigned by the field initializer, which runs before this body stores the service in
     * it.
     */
    public MyGcmListenerService() {
    	myContext = this;
    	gv.gcmListenerService = this;
    }
    
    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
    	//Chequeo si memoria se llena
    	gv.gc();
        String goldata = data.getString("message");
        msgqueue.add(goldata);
        // Before the data is loaded, messages are only held here. parseQueue() later drains them
        // in arrival order; once it has loaded, this one is drained at once.
        if (gv.dataLoaded) {
        	//Parsea toda la cola
        	parseQueue();
        }
    }
    
    public void parseQueue() {
    	// Removes from the head so messages are handled first in, first out; a message that throws
    	// is logged and dropped and the loop continues.
    	while(msgqueue.size()>0) {
    		try {
    			parseMessageQueue(msgqueue.remove(0));
    		} catch (Exception e) {Log.d("PARSEMSG",e.toString());}
    	}
    }
    
    void parseMessageQueue(String goldata) {
        try {
			// A string that is not valid JSON is dropped silently.
			JSONObject jObject = new JSONObject(goldata);
			if (jObject.has("queue")) {
				JSONArray jArr = jObject.getJSONArray("queue");
				// Each entry is handled separately; parseMessageObject catches its own errors, so
				// one bad entry does not stop the rest.
				for (int k=0; k<jArr.length(); k++)
					parseMessageObject(jArr.getJSONObject(k));
			} else
				parseMessageObject(jObject);
		} catch (Exception e1) {}
    }
    
    void parseMessageObject(JSONObject jObject) {
    	// nuevo marks a goal created by this message, hasStream that it carries a syncstring, and
    	// notifica that a followed player, match or team is involved.
    	boolean nuevo = false;
    	boolean hasStream = false;
    	boolean notifica = false;
        try {
			if (jObject.has("msg")) {
			int msg = jObject.getInt("msg");
			switch (msg) {
				case MATCHUPDATE:
				int matchid = jObject.getInt("match");
				// Any failure from here on, including an unknown match id, is caught by the outer
				// catch and logged, ending this object's handling.
				Partido tp = gv.getPartido(matchid);
				if (jObject.has("yt"))
					tp.yt = jObject.getString("yt");
				if (jObject.has("status"))
					tp.status = jObject.getInt("status");
				if (jObject.has("pts"))
					tp.pts = jObject.getInt("pts");
				if (jObject.has("ptsend"))
					tp.ptsend = jObject.getInt("ptsend");
				if (jObject.has("sts"))
					tp.sts = jObject.getInt("sts");
				if (jObject.has("stsend"))
					tp.stsend = jObject.getInt("stsend");
				if (jObject.has("reloj"))
					tp.reloj = jObject.getLong("reloj");
				if (jObject.has("goles1"))
					tp.goles1 = jObject.getInt("goles1");
				if (jObject.has("goles2"))
					tp.goles2 = jObject.getInt("goles2");
				if (jObject.has("notif"))
					tp.notif = jObject.getInt("notif");
				
				// lastfecha is only ever raised and only for a status of zero or more; ronda 5
				// with lastfecha 3 sets it to 4.
				if (tp.status>=0) {
					if (tp.ronda-1>gv.lastfecha)
						gv.lastfecha = tp.ronda-1;
					}
				tp.update();
				break;
				//Mensaje simple
				case MSG:
					String title = jObject.getString("title");
					String text = jObject.getString("text");
					gv.setMsg(title, text);
				break;
				//Rates de goles
				case RATES:
					JSONArray jArr = jObject.getJSONArray("rates");
					for (int k=0; k<jArr.length(); k++)
						parseRate(jArr.getJSONObject(k));
				break;
				//Gol insert o update
				case GOLUPDATE:
				int golid = jObject.getInt("gol");
           		Gol tg = gv.getGol(golid);
           		//Gol se crea si no exite
           		if (tg==null) {
           			tg= new Gol();
           			tg.id = golid;
           			nuevo=true;
           		}
           		if (jObject.has("match"))
           			tg.match = jObject.getInt("match");
           		if (jObject.has("team"))
           			tg.team = jObject.getInt("team");
           		if (jObject.has("secs"))
           			tg.secs = jObject.getInt("secs");
           		if (jObject.has("minute"))
           			tg.minute = jObject.getInt("minute");
           		if (jObject.has("player"))
           			tg.player = jObject.getInt("player");
           		if (jObject.has("raters"))
           			tg.raters = jObject.getInt("raters");
           		if (jObject.has("rate"))
           			tg.rate = jObject.getInt("rate");
           		if (jObject.has("viewed"))
           			tg.viewed = jObject.getInt("viewed");
           		if (jObject.has("syncstring")) {
           			tg.syncstring = jObject.getString("syncstring");
           			hasStream = true;
           		}
           		// The scorer is looked up only for a positive player id.
           		if (tg.player>0)
           			tg.goleador = gv.getGoleador(tg.player);
           		
           		if (nuevo) {
           			// A new goal is added to the global list and to its team's, match's and, when
           			// known, scorer's lists.
           			gv.goles.add(tg);
           			tg.equipo = gv.getEquipo(tg.team);
           			tg.partido = gv.getPartido(tg.match);
           			tg.equipo.goles.add(tg);
           			tg.partido.goles.add(tg);
           			if (tg.goleador!=null)
           				tg.goleador.goles.add(tg);
           		}
           		
           		// hasStream is true only when this message carries a syncstring.
           		if (hasStream) {
           			if (tg.goleador!=null)
           				if (gv.settings.getBoolean("player"+String.valueOf(tg.goleador.id), false))
           					notifica = true;
           			if (gv.settings.getBoolean("match"+String.valueOf(tg.match), false))
           				notifica = true;
           			if (gv.settings.getBoolean("team"+String.valueOf(tg.team), false))
           				notifica = true;
           			//Si aparece uno nuevo con SYNC, y sale notificación regular
           			if (notifica) {
           				final Gol cg = tg;
           				//Si no existe el streaminfo se crea y se inicializa en otro hilo, si existe se le agrega
               			if (tg.streaminfo == null) {
               				tg.streaminfo = new Yt(gv);
               				tg.streaminfo.hlsvp = tg.partido.findhls();
               				Thread a = new Thread() {
               					public void run() {
               	 					try {
               	 						cg.streaminfo.init(cg.syncstring);
               	 					} catch (Exception e) {Log.d("ERROR","JSON INCORRECTO");}
               	            }};
               				a.start();
               			}  else {
               				tg.streaminfo.addJson(cg.syncstring);
               			}
               			
           			//Solo 1 cada gol
           			if (!gv.settings.getBoolean("ngol"+String.valueOf(tg.id), false)) {
           					sendNotification(tg);
           					gv.editsettings.putBoolean("ngol"+String.valueOf(tg.id), true);
           					gv.editsettings.apply();
           				}
           			} else {
           			//Si no hay que notificar y el info esta creado le agrega y no crea
           			if (tg.streaminfo!=null)
           				tg.streaminfo.addJson(tg.syncstring);
           		}
           		}
           		tg.update();
           		break;
				//Update jugador con team
				case PLAYERUPDATE:
				// Player updates use the "id" key rather than "player".
				int playerid = jObject.getInt("id");
           		Goleador tj = gv.getGoleador(playerid);
           		if (tj==null) {
           			tj = new Goleador();
           			tj.id = playerid;
           			gv.jugadores.add(tj);
           		}
           		if (jObject.has("team"))
           			tj.team = jObject.getInt("team");
           		if (jObject.has("name"))
           			tj.name = jObject.getString("name");
           		tj.update();
           	break;
				case GOLDELETE:
					int dgolid = jObject.getInt("gol");
					Gol tdg = gv.getGol(dgolid);
					// An unknown goal id is ignored; a known one is unlinked from every list it
					// was added to.
					if (tdg!=null) {
						gv.goles.remove(tdg);
						tdg.equipo.goles.remove(tdg);
						tdg.partido.goles.remove(tdg);
						if (tdg.goleador!=null)
							tdg.goleador.goles.remove(tdg);
					}
				break;
				case SETTINGS:
					// Only sets the "tigms" flag in settings.
					gv.editsettings.putBoolean("tigms", true);
					gv.editsettings.apply();
				break;
		}}
        } catch (Exception e) {Log.d("ERROR", "PARSE INCOMING MSG " + e.toString());}
    }
    
    void parseRate(JSONObject jObject) {
    	try {
			  	int id = jObject.getInt("id");
        		// The rate is read as a double and narrowed to float; an unknown goal id is
        		// ignored.
        		float rate = (float) jObject.getDouble("rate");
        		Gol gol = gv.getGol(id);
        		if (gol!=null) {
        			gol.rate = rate;
        			gol.update();
        		}
		} catch (Exception e) {Log.d("E",e.toString());}
    }
    
    /**
     * Create and show a notification for a goal.
     *
     * @param gol Goal to notify.
     */
    private void sendNotification(Gol gol) {

     // Nothing is posted when this preference is off; it defaults to on.
     if (gv.defaultsettings.getBoolean("notifications_new_message", true)) {
        Intent intent = new Intent(this, Experimental.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("gol", gol.id);
        // Using the goal id as request code keeps one separate pending intent per goal, and
        // FLAG_ONE_SHOT lets it be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, gol.id /* Request code: one per goal */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentText("Toca para verlo")
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        
        // The title names the scorer only when the scorer is known and followed; otherwise it
        // names the team, with the matching picture as large icon when one is available.
        if (gol.goleador !=null) 
        	if (gv.settings.getBoolean("player"+String.valueOf(gol.goleador.id), false)) {
        		//GOL DE JUGADOR
        		notificationBuilder.setContentTitle("Gol de " + gol.goleador.name);
        		Drawable teamd = gv.fotos.getPlayer(gol.goleador);
                if (teamd!=null)
                	notificationBuilder.setLargeIcon(((BitmapDrawable)teamd).getBitmap());	
        	} else {
            	//GOL DE EQUIPO
            	notificationBuilder.setContentTitle("Gol de " + gol.equipo.name);
        		Drawable teamd = gv.fotos.getTeam(gol.equipo);
                if (teamd!=null)
                	notificationBuilder.setLargeIcon(((BitmapDrawable)teamd).getBitmap());	
        	}
        else {
        	//GOL DE EQUIPO
        	notificationBuilder.setContentTitle("Gol de " + gol.equipo.name);
    		Drawable teamd = gv.fotos.getTeam(gol.equipo);
            if (teamd!=null)
            	notificationBuilder.setLargeIcon(((BitmapDrawable)teamd).getBitmap());	
    	}

        // The pattern waits 1000 ms and then vibrates for 1000 ms.
        if (gv.defaultsettings.getBoolean("notifications_new_message_vibrate", true))
        	notificationBuilder.setVibrate(new long[] { 1000, 1000});

        String ringtoneuri = gv.defaultsettings.getString("notifications_new_message_ringtone", "content://settings/system/notification_sound");
        // A null value uses the default notification sound, a value with "://" after its first
        // character is parsed as a URI, and any other value sets no sound.
        if (ringtoneuri==null)
        	notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        else {
        	if (ringtoneuri.indexOf("://")>0)
        		notificationBuilder.setSound(Uri.parse(ringtoneuri));
        }
        
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The goal id is the notification id, so a second notification for the same goal replaces
        // the first.
        notificationManager.notify(gol.id, notificationBuilder.build());
     }
    }
}
