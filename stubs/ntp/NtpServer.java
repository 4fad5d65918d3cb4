// Stands for an NTP server (time.google.com): answers SNTP requests on a loopback UDP port from this
// machine's clock, moved by the system property ntp.offset (seconds, read at each answer) so that a
// wrong device clock can be shown. start() binds a free port and points TrueTime at it through the
// system property truetime.ntpHost; it starts nothing when that property is already set.
package ntp;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class NtpServer {
    private static final long EPOCH_1900 = 2_208_988_800L;

    public static synchronized void start() {
        if (System.getProperty("truetime.ntpHost") != null) {
            return;
        }
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        Thread thread = new Thread(() -> serve(socket), "ntp-server");
        thread.setDaemon(true);
        thread.start();
        System.setProperty("truetime.ntpHost", "127.0.0.1:" + socket.getLocalPort());
    }

    private static void serve(DatagramSocket socket) {
        byte[] buffer = new byte[48];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, 48);
                socket.receive(packet);
                long now = System.currentTimeMillis() + Long.getLong("ntp.offset", 0) * 1000;
                ByteBuffer data = ByteBuffer.wrap(buffer);
                long clientTransmit = data.getLong(40);
                Log.d("NtpServer", "request from " + packet.getSocketAddress() + ", version " + ((buffer[0] >> 3) & 7) + ", mode " + (buffer[0] & 7));
                long stamp = ((now / 1000 + EPOCH_1900) << 32) | ((now % 1000) << 32) / 1000;
                data.put(0, (byte) ((buffer[0] & 0x38) | 4)); // no leap warning, client's version, mode 4 (server)
                data.put(1, (byte) 1); // stratum 1
                data.putLong(24, clientTransmit); // originate
                data.putLong(32, stamp); // receive
                data.putLong(40, stamp); // transmit
                socket.send(new DatagramPacket(buffer, 48, packet.getSocketAddress()));
            } catch (IOException e) {
                Log.e("NtpServer", "answer failed", e);
            }
        }
    }
}
