/*
 * Writes an RTP fixed header in place into a caller's buffer and copies a payload after it. length
 * gates every setter and becomes header plus payload size after setPayload. The constructor sets
 * version 2 and seeds sequence, timestamp and SSRC from o.
 */
package com.selsafen.sip.rtppacket;

import org.zoolu.c.o;

public final class RtpPacket {
    public byte[] buffer;
    public int length;

    public RtpPacket(byte[] buffer) {
        this.buffer = buffer;
        this.length = 2048;
        long ssrc = o.b();
        int sequence = o.a();
        long timestamp = o.b();
        // RTP version 2
        this.buffer[0] = (byte) (this.buffer[0] & 0x3F | 0x80);
        setPayloadType(15);
        setSequenceNumber(sequence);
        setTimestamp(timestamp);
        setSsrc(ssrc);
    }

    /**
     * Writes value's low bytes into dest from end-1 down to begin, most significant first. For
     * example, 0x1234 written into 2..4 puts 0x12 at 2 and 0x34 at 3, and bytes above the range
     * are dropped.
     */
    private static void writeBigEndian(long value, byte[] dest, int begin, int end) {
        end--;
        int i = end;
        while (i >= begin) {
            dest[i] = (byte) (value % 256L);
            value >>= 8;
            i--;
        }
    }

    private void setSsrc(long ssrc) {
        if (this.length >= 12)
            writeBigEndian(ssrc, this.buffer, 8, 12);
    }

    public final void setPayloadType(int payloadType) {
        if (this.length >= 12)
            this.buffer[1] = (byte) (this.buffer[1] & 0x80 | payloadType & 0x7F);
    }

    public final void setTimestamp(long timestamp) {
        if (this.length >= 12)
            writeBigEndian(timestamp, this.buffer, 4, 8);
    }

    public final void setPayload(byte[] payload, int payloadLength) {
        int headerLength;
        if (this.length >= 12) {
            // fixed header plus 4 bytes per CSRC entry
            headerLength = (this.buffer[0] & 0xF) * 4 + 12;
        } else {
            return;
        }
        // With a freshly zeroed buffer the count is 0, so the payload starts at byte 12.
        for (int k = 0; k < payloadLength; k++) {
            this.buffer[headerLength + k] = payload[k];
        }
        this.length = headerLength + payloadLength;
    }

    public final void setSequenceNumber(int sequence) {
        if (this.length >= 12)
            writeBigEndian(sequence, this.buffer, 2, 4);
    }
}
