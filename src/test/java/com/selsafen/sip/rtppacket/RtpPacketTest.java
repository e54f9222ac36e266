/*
 * Checks RtpPacket's layout on a zeroed 2048-byte buffer: version 2 in the top two bits of byte 0
 * and the payload type in the low seven bits of byte 1. The sequence number and timestamp sit
 * big-endian at bytes 2–3 and 4–7, and the payload follows the header and any CSRC list, with
 * length covering both.
 */
package com.selsafen.sip.rtppacket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class RtpPacketTest {

    @Test
    public void headerFieldsAreBigEndianAtTheirPlaces() {
        RtpPacket packet = new RtpPacket(new byte[2048]);
        packet.setPayloadType(18);
        packet.setSequenceNumber(0x1234);
        // A timestamp above 2^31 checks that the top byte comes out as 0x89 and is not lost to the
        // sign.
        packet.setTimestamp(0x89ABCDEFL);

        assertEquals(2, (packet.buffer[0] & 0xFF) >> 6);
        assertEquals(18, packet.buffer[1] & 0x7F);
        assertArrayEquals(new byte[]{0x12, 0x34}, Arrays.copyOfRange(packet.buffer, 2, 4));
        assertArrayEquals(new byte[]{(byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF},
                Arrays.copyOfRange(packet.buffer, 4, 8));
    }

    @Test
    public void payloadFollowsTheHeaderAndItsCsrcList() {
        byte[] payload = {1, 2, 3};
        RtpPacket packet = new RtpPacket(new byte[2048]);
        packet.setPayload(payload, 3);
        assertEquals(15, packet.length);
        assertArrayEquals(payload, Arrays.copyOfRange(packet.buffer, 12, 15));

        packet = new RtpPacket(new byte[2048]);
        // The low four bits of byte 0 count CSRCs. Two entries of four bytes each move the payload
        // from 12 to 20, so length is 20 + 3 = 23.
        packet.buffer[0] |= 2; // two CSRC entries
        packet.setPayload(payload, 3);
        assertEquals(23, packet.length);
        assertArrayEquals(payload, Arrays.copyOfRange(packet.buffer, 20, 23));
    }
}
