/*
 * Measures the offset between the device clock and an NTP server's clock with one UDP request and
 * reply, then adds it to device time in getTime. requestTime fills the 48-byte packet and stamps
 * its send time. After the reply it reads the server's receive and transmit stamps from the same
 * buffer and stores the averaged offset.
 */
package dalrilix.goles;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks an NTP server for the time over UDP and keeps the offset between its clock and the
 * device's. getTime() is the device time until a request succeeds.
 */
public class SntpClient {

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    // Seconds from 1900 (NTP's epoch) to 1970 (Unix's).
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    /**
     * Volatile so that getTime on another thread sees the offset requestTime last stored; it stays
     * 0 until a request succeeds.
     */
    private volatile long offset = 0;

    public void requestTime(String host, int timeoutMs) throws IOException {
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(timeoutMs);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            // Leap indicator 0, version 3, mode 3 (client).
            buffer[0] = 3 << 3 | 3;
            long requestTime = System.currentTimeMillis();
            writeTimeStamp(buffer, 40, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), NTP_PORT));
            // The reply is read into the same buffer, overwriting the request.
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTime = System.currentTimeMillis();
            long receiveTime = readTimeStamp(buffer, 32);
            long transmitTime = readTimeStamp(buffer, 40);
            // Averaging the two one-way differences cancels the network delay when both legs take
            // equally long. For example, sent at 1000, server receive at 1600 and transmit at
            // 1610, reply at 1020 gives (600 + 590) / 2 = 595 ms.
            offset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
        } finally {
            socket.close();
        }
    }

    /**
     * Milliseconds since 1970 on the server's clock.
     */
    public long getTime() {
        return System.currentTimeMillis() + offset;
    }

    private static long readTimeStamp(byte[] buffer, int at) {
        long seconds = 0, fraction = 0;
        for (int i = 0; i < 4; i++) {
            seconds = (seconds << 8) | (buffer[at + i] & 0xff);
            fraction = (fraction << 8) | (buffer[at + 4 + i] & 0xff);
        }
        // A timestamp is big-endian seconds followed by a 32-bit binary fraction; a fraction of
        // 0x80000000 adds 500 ms.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + (fraction * 1000) / 0x100000000L;
    }

    private static void writeTimeStamp(byte[] buffer, int at, long time) {
        long seconds = time / 1000 + OFFSET_1900_TO_1970;
        // Milliseconds become a fraction of 2^32, so 250 ms gives 0x40000000.
        long fraction = (time % 1000) * 0x100000000L / 1000;
        // Fills from the last byte back, shifting 8 bits each time, so both fields are written
        // big-endian.
        for (int i = 3; i >= 0; i--) {
            buffer[at + i] = (byte) seconds;
            buffer[at + 4 + i] = (byte) fraction;
            seconds >>= 8;
            fraction >>= 8;
        }
    }
}
