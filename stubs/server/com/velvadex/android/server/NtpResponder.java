package com.velvadex.android.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Random;

/**
 * Stands in for the NTP time server that the app asks (NtpSystemTime's pool host): answers NTP
 * client requests on UDP port 123 of a free loopback address (127.0.0.0/8, so that two test JVMs
 * do not collide) with this machine's clock, as a stratum 1 server.
 */
public class NtpResponder {

    private static final int NTP_PORT = 123;
    // seconds from 1900-01-01 (NTP era) to 1970-01-01
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private final DatagramSocket socket;

    private NtpResponder() throws IOException {
        socket = bindFreeLoopbackAddress();
        Thread thread = new Thread(this::serve, "NtpResponder");
        thread.setDaemon(true);
        thread.start();
    }

    public static NtpResponder start() throws IOException {
        return new NtpResponder();
    }

    private static DatagramSocket bindFreeLoopbackAddress() throws IOException {
        Random random = new Random();
        for (int attempt = 1; ; attempt++) {
            byte[] address = {127, (byte) random.nextInt(256), (byte) random.nextInt(256), (byte) (1 + random.nextInt(254))};
            try {
                return new DatagramSocket(new InetSocketAddress(InetAddress.getByAddress(address), NTP_PORT));
            } catch (SocketException e) {
                if (attempt == 20) {
                    throw e;
                }
            }
        }
    }

    /** The loopback address the responder listens on, for MMFApplication.ntpServer. */
    public String getAddress() {
        return socket.getLocalAddress().getHostAddress();
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                long received = System.currentTimeMillis();
                // the client's transmit time goes back as the originate time
                System.arraycopy(buffer, 40, buffer, 24, 8);
                buffer[0] = (byte) ((buffer[0] & 0x38) | 4); // no leap warning, client's version, mode server
                buffer[1] = 1; // stratum
                writeTimeStamp(buffer, 16, received); // reference
                writeTimeStamp(buffer, 32, received); // receive
                writeTimeStamp(buffer, 40, System.currentTimeMillis()); // transmit
                socket.send(new DatagramPacket(buffer, buffer.length, request.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop(), or a failed answer: the loop test decides
            }
        }
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L + OFFSET_1900_TO_1970;
        long fraction = ((time % 1000L) << 32) / 1000L;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) seconds;
            seconds >>>= 8;
            buffer[offset + 4 + i] = (byte) fraction;
            fraction >>>= 8;
        }
    }
}
