/*
 * Receives RTP datagrams on the given socket in its own thread and hands each payload, past a
 * fixed 12-byte header, to the player's decodeAndPlay. The loop ends on the 20 s receive timeout
 * or on any other I/O error, such as the socket being closed.
 */
package com.selsafen.sip.rtpreceive;

import com.selsafen.sip.media.RtpPlayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public final class RtpReceiver extends Thread {

    private DatagramSocket socket;
    RtpPlayer rtpplayer;
    InetAddress adr;
    int counter;

    public RtpReceiver(DatagramSocket socket, RtpPlayer rtpplayer) {
        this.socket = socket;
        this.counter = 0;
        try {
            this.socket.setSoTimeout(20000);
            this.adr = InetAddress.getByName("localhost");
            this.rtpplayer = rtpplayer;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void run() {
        byte[] encoded = new byte[4024];
        final DatagramPacket packet = new DatagramPacket(encoded, encoded.length);

        try {
            while (true) {

                // Receive a packet and hand its payload (after the 12-byte RTP header) to the player
                socket.receive(packet);
                // Datagrams shorter than a header are skipped. For the rest, the copy spans the
                // whole buffer and the length argument says how many bytes are real, so a 172-byte
                // datagram passes 160.
                if (packet.getLength() < 12) {
                    continue;
                }
                this.rtpplayer.decodeAndPlay(Arrays.copyOfRange(packet.getData(), 12, packet.getData().length), packet.getLength() - 12);
            }
        } catch (SocketTimeoutException e) {
            System.out.println("Socket Timeout");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
