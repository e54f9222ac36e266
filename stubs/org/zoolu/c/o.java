/*
 * Stand-in for a class of the outside SIP library that the app ships under an
 * obfuscated name and that no registry serves: the random numbers that
 * RtpPacket takes for its first sequence number, timestamp and SSRC.
 */
package org.zoolu.c;

import java.util.Random;

public final class o {
    private static final Random random = new Random();

    public static int a() {
        return random.nextInt();
    }

    public static long b() {
        return random.nextLong();
    }
}
