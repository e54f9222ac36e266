/*
 * Saves the phone's audio mode, ringer mode and speakerphone state before a call, switches the
 * audio manager to communication mode, and later puts the saved mode and ringer mode back.
 * saveAudioState must run first, since it is the only place the static audioManager is set. The
 * snapshot lives in static fields, so a second save overwrites the first.
 */
package com.selsafen.sip.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Build;

import com.selsafen.ui2.MainActivity;

public final class AudioRouter {
    public MediaPlayer mediaPlayer = null;
    static AudioManager audioManager;
    static int savedMode;
    static int savedRingerMode;
    static boolean savedSpeakerphone;
    static ToneGenerator toneGenerator = null;

    /**
     * Takes the audio service from MainActivity.context, which must already be set.
     */
    public static void saveAudioState() {


        audioManager = (AudioManager) MainActivity.context.getSystemService(Context.AUDIO_SERVICE);

        savedMode = audioManager.getMode();
        savedRingerMode = audioManager.getRingerMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
    }

    public static void restoreAudioState() {



        if (savedSpeakerphone) {
            savedSpeakerphone = false;
        }
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
        audioManager.setMode(savedMode);
        audioManager.setRingerMode(savedRingerMode);
        // Bluetooth SCO is shut down only when A2DP or SCO reports on, and exceptions there are
        // swallowed so restore still returns normally.
        if ((audioManager.isBluetoothA2dpOn()) || (audioManager.isBluetoothScoOn()))
            try {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            } catch (Exception e) {
            }
    }

    public static void setInCallMode() {
        isSamsung();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

    }

    private static boolean isSamsung() {
        boolean r = false;
        try {
            if (Build.MANUFACTURER
                    .toLowerCase()
                    .indexOf("samsung") != -1)
                r = true;
            return r;
        } catch (Exception e) {
            return r;
        }
    }

    public final void stopPlayer() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
        }


    }
}
