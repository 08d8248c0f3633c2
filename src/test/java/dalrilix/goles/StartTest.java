package dalrilix.goles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends League {

    @Test
    public void registrationTokenReachesTheSettingsAndTheUpstreamEvents() throws Exception {
        Robolectric.buildIntentService(RegistrationIntentService.class, shadowOf(gv).getNextStartedService()).create().handleIntent();
        String token = gv.settings.getString("token", "");
        assertTrue(token.length() > 0);
        // The default preferences record that the token was sent to the server.
        assertTrue(gv.defaultsettings.getBoolean(Preferences.SENT_TOKEN_TO_SERVER, false));
        assertTrue(sent("{\"token\": \"" + token + "\", \"event\": 3}") > 0);
        assertTrue(sent("{\"token\": \"" + token + "\", \"event\": 5}") > 0);
        gv.soyyo();
        // soyyo sends event 4 just once.
        assertEquals(1, sent("\"event\": 4}"));
        gv.pingGCM();
        // pingGCM addresses the ping sender's gcm.googleapis.com id.
        assertEquals(1, sent("to=PING_SENDER_ID@gcm.googleapis.com"));
    }

    @Test
    public void matchClockRunsOnTheNtpServersTime() throws Exception {
        Partido live = gv.getPartido(3);
        // With reloj at the local now and no server time yet, the clock reads -1:00 PT.
        live.reloj = System.currentTimeMillis() / 1000;
        assertEquals("-1:00 PT", live.getClock());
        // An NTP server on 127.0.0.1 (goles.ntp) whose clock runs an hour ahead.
        try (DatagramSocket ntp = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"))) {
            Thread answer = new Thread(() -> {
                try {
                    byte[] b = new byte[48];
                    DatagramPacket p = new DatagramPacket(b, 48);
                    ntp.receive(p);
                    // NTP counts seconds from 1900, which is 2208988800 s before the Unix epoch.
                    // One hour is added to the answer.
                    long s = System.currentTimeMillis() / 1000 + 3600 + 2208988800L;
                    // Writes those seconds big-endian into the receive (32) and transmit (40)
                    // timestamps. The fraction bytes stay as received.
                    for (int at : new int[]{32, 40}) for (int i = 0; i < 4; i++) b[at + i] = (byte) (s >> (24 - 8 * i));
                    // 0x1c sets leap indicator 0, version 3 and mode 4, which marks the packet as
                    // a server reply.
                    b[0] = 0x1c;
                    ntp.send(new DatagramPacket(b, 48, p.getSocketAddress()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            answer.start();
            gv.updateTime();
            // The join is bounded, so a request that never arrives cannot hang the test.
            answer.join(5000);
        }
        // The clock may pick up the server time a little later, so this polls for up to 50 × 20 ms
        // until it is no longer negative.
        for (int i = 0; i < 50 && live.getClock().startsWith("-"); i++) Thread.sleep(20);
        // An hour ahead turns -1:00 into about 59:00. The pattern allows a few seconds either
        // side.
        assertTrue(live.getClock(), live.getClock().matches("(58:5\\d|59:0\\d) PT"));
    }
}
