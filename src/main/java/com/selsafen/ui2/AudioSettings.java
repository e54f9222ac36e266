/*
 * Process-wide mic and speaker boost switches and gain factors, defaulting to off and 1.
 */
package com.selsafen.ui2;

public final class AudioSettings {
    public static boolean micBoostEnabled = false;
    public static float micGain = 1;
    public static boolean speakerBoostEnabled = false;
    public static float speakerGain = 1;
}
