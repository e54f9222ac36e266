/*
 * Immutable pair of codec id and sample rate; RtpSender puts the id into each audio packet's RTP
 * payload-type field.
 */
package com.selsafen.sip.session;

public final class CodecInfo {
    private final int codecId;
    private final int sampleRate;

    public CodecInfo(int codecId, int sampleRate) {
        this.codecId = codecId;
        this.sampleRate = sampleRate;
    }

    public int getCodecId() {
        return codecId;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
