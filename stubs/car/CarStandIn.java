/*
 * STAND-IN for the demo car, a device: listens on a UDP port and prints each command it receives
 * (one ASCII command per datagram: stop, home, speedN, forward, left, beep, ...).
 *
 *   java stubs/car/CarStandIn.java PORT
 *
 * Point data/jsmeta/<SITE_ID>/cardemo.json at it: {"udp_server_host": "127.0.0.1", "udp_server_port": PORT}.
 */

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class CarStandIn {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        try (DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
            System.out.println("car stand-in listening on udp port " + port);
            byte[] buffer = new byte[512];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                System.out.println("car: " + new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII));
            }
        }
    }
}
