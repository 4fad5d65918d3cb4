// Stands for TrueTime (com.instacart.library.truetime): network time over SNTP. It really asks the
// NTP host over UDP and keeps the clock offset it measured. The system property truetime.ntpHost
// (host:port) overrides the host the caller names, so that runs here reach an NTP server on this
// machine (ntp.NtpServer) instead of the internet.
package com.instacart.library.truetime;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Date;

public class TrueTime {
    private static final String TAG = "TrueTime";
    private static volatile Long offsetMillis;
    private String ntpHost;
    private boolean logging;
    private Context cache;
    private int timeoutMillis = 30_000;

    public static TrueTime build() {
        return new TrueTime();
    }

    public TrueTime withNtpHost(String host) {
        ntpHost = System.getProperty("truetime.ntpHost", host);
        return this;
    }

    public TrueTime withLoggingEnabled(boolean enabled) {
        logging = enabled;
        return this;
    }

    public TrueTime withSharedPreferencesCache(Context context) {
        cache = context;
        return this;
    }

    public TrueTime withConnectionTimeout(int millis) {
        timeoutMillis = millis;
        return this;
    }

    /** One SNTP exchange; the offset is ((t2 - t1) + (t3 - t4)) / 2. */
    public void initialize() throws IOException {
        Log.d(TAG, "initialize: host " + ntpHost + ", timeout " + timeoutMillis + " ms, cache " + cache);
        String[] hostPort = ntpHost.split(":");
        int port = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 123;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMillis);
            ByteBuffer request = ByteBuffer.allocate(48);
            request.put(0, (byte) 0x1B); // version 3, mode 3 (client)
            long t1 = System.currentTimeMillis();
            request.putLong(40, toNtp(t1));
            socket.send(new DatagramPacket(request.array(), 48, InetAddress.getByName(hostPort[0]), port));
            DatagramPacket packet = new DatagramPacket(new byte[48], 48);
            socket.receive(packet);
            long t4 = System.currentTimeMillis();
            ByteBuffer reply = ByteBuffer.wrap(packet.getData());
            if ((reply.get(0) & 7) != 4 || reply.getLong(24) != request.getLong(40)) {
                throw new IOException("not an answer to this request");
            }
            long t2 = fromNtp(reply.getLong(32));
            long t3 = fromNtp(reply.getLong(40));
            offsetMillis = ((t2 - t1) + (t3 - t4)) / 2;
        }
        if (cache != null) {
            cache.getSharedPreferences("TrueTime", Context.MODE_PRIVATE).edit().putLong("offset", offsetMillis).apply();
        }
        if (logging) {
            Log.d(TAG, "initialized: offset " + offsetMillis + " ms");
        }
    }

    public static boolean isInitialized() {
        return offsetMillis != null;
    }

    public static Date now() {
        if (offsetMillis == null) {
            throw new IllegalStateException("TrueTime was not initialized successfully yet");
        }
        return new Date(System.currentTimeMillis() + offsetMillis);
    }

    // NTP timestamps: seconds since 1900 in the high 32 bits, the fraction in the low 32 bits.
    private static final long EPOCH_1900 = 2_208_988_800L;

    static long toNtp(long millis) {
        return ((millis / 1000 + EPOCH_1900) << 32) | ((millis % 1000) << 32) / 1000;
    }

    static long fromNtp(long ntp) {
        return ((ntp >>> 32) - EPOCH_1900) * 1000 + ((ntp & 0xFFFFFFFFL) * 1000 >>> 32);
    }
}
