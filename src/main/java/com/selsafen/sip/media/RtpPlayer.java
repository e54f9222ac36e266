/*
 * Holds one call's audio path. The constructor loads preferences, calls prepare and opens a native
 * codec session whose handle goes into nativeHandle. It then builds and starts an AudioRecord on
 * the voice-communication source and an AudioTrack on the voice-call stream, both mono 16-bit at
 * the codec's sample rate. RtpSender reads the recorder and calls encode, while RtpReceiver passes
 * payloads to decodeAndPlay, which decodes them and writes them to the track. tryClose releases
 * the native session only once threadFinished, streamStopped and closePending are all set.
 */
package com.selsafen.sip.media;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.preference.PreferenceManager;

import com.selsafen.sip.session.CodecInfo;
import com.selsafen.sip.session.SessionSetup;
import com.selsafen.ui2.AudioSettings;
import com.selsafen.ui2.MainActivity;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

public class RtpPlayer {
    static int codecFlags = 0;
    public static String echoKey = "echo";
    public static String micBoostKey = "mic_vol_boost";
    /**
     * Effect switches are static, so every constructor call overwrites them for all instances.
     */
    static boolean echoCancel = false;
    static boolean gainControl = false;
    static boolean noiseSuppress = false;
    public static String noiseKey = "noise";
    public static String gainKey ="gaint";
    public static String settingsKey = "settings";
    static String optimizationKey = "optimization";
    /**
     * RtpSender checks this on each loop pass; while it is false the sender sleeps 500 ms instead
     * of capturing.
     */
    public static boolean sendEnabled = true;
    public static boolean receiveEnabled = true;
    public static String defaultPrefix = "";


    /**
     * Maps keypad characters to event codes: digits to their own value, * to 10, # to 11, and A to
     * D to 12 to 15.
     */
    private static HashMap<Character, Short> dtmfCodes = new HashMap<Character, Short>() {
        {
            put('0', (short) 0);

            put('1', (short) 1);

            put('2', (short) 2);

            put('3', (short) 3);

            put('4', (short) 4);

            put('5', (short) 5);
            put('6', (short) 6);
            put('7', (short) 7);

            put('8', (short) 8);
            put('9', (short) 9);
            put('*', (short) 10);
            put('#', (short) 11);
            put('A', (short) 12);
            put('B', (short) 13);
            put('C', (short) 14);
            put('D', (short) 15);
        }
    };

    int frameSize = 160;
    int bufferSize = 0;
    private SessionSetup.SessionParams config = null;
    CodecInfo codec = null;
    AudioTrack track;

    int offset = 0;
    public AudioRecord recorder = null;
    int recordBufferSize = 0;
    /**
     * Samples captured per packet; RtpSender sets it to 960 on every send pass and reads it as six
     * frameSize chunks.
     */
    int readSize = 1760;
    final int headerSize = 12;
    String status = "0";
    boolean onHold = false;
    InetAddress remoteAddress;
    InetAddress loopbackAddress;
    int localPort = 4444;
    int remotePort;
    short[] preparationData = new short[]{163, 248, 168, 125, 104, 14, 232, 73, 70, 195, 237, 188, 42, 166, 40, 90, 50, 204, 96, 149, 222, 172, 160, 78, 130, 21, 146, 203, 73, 76, 90, 91, 110, 133, 156, 202, 63, 90, 48, 75, 89, 127, 219, 88, 150, 206, 166, 130};
    /**
     * Sent unchanged by RtpSender when it starts and again each time keepAliveCount reaches 200.
     */
    byte[] keepAlive = new byte[]{0, 1, 0, 8, -92, -58, 58, -32, 51, -113, -27, 83, 45, 45, -23, 53, 125, -113, -80, -7, 0, 3, 0, 4, 0, 0, 0, 0};
    int keepAliveCount = 0;

    public boolean settingsEnabled = false;
    SharedPreferences prefs = null;

    /**
     * Stays -1 until open returns; it is passed to encode, decode and close.
     */
    public int nativeHandle;
   
  

    // Native Methods
    public native int open(int codecConfig, int port, int local, String remoteHost);

    public native int close(int handle);

    public native int encode(int handle, short[] raw, int begin, byte[] encoded, int count, int maxlen, int status);

    public native int decode(int handle, byte[] raw, short[] decoded, int param);

    public native int prepare(Object context, short[] preparationData);

    static {
        System.loadLibrary("jnizayan");
    }

    @SuppressLint("NewApi")
    public static final class Effects {
        public static AcousticEchoCanceler echoCanceler;
        public static NoiseSuppressor noiseSuppressor;
    }

    public RtpPlayer(int localPort, String remoteHost, int remotePort, SessionSetup.SessionParams config) {

        nativeHandle = -1;

        this.prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.context);
        this.settingsEnabled = this.prefs.getBoolean(RtpPlayer.settingsKey, false);

        this.prepare(MainActivity.activity, preparationData);

        running = true;
        try {
            // If the host cannot be resolved, the exception is only printed and remoteAddress
            // stays null, while open below still gets the host string.
            remoteAddress = InetAddress.getByName(remoteHost);
            loopbackAddress = InetAddress.getByName("127.0.0.1");
            this.remotePort = remotePort;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }


        this.codec = config.codec;
        this.config = config;
        // The open config word packs codecFlags above bit 16, the constant 3072 and the codec id;
        // with codecFlags 0 and codec id 8 it is 3072 | 8 = 3080.
        this.nativeHandle = open(RtpPlayer.codecFlags << 16 | 3072 | config.codec.getCodecId(), localPort, 0, remoteHost);


        echoCancel = this.prefs.getBoolean(echoKey, true);
        noiseSuppress = this.prefs.getBoolean(noiseKey, true);
        gainControl = this.prefs.getBoolean(gainKey, true);

        // With settings disabled, all three effects are forced on, so the stored preferences only
        // matter once settings are enabled.
        if (!this.settingsEnabled) {
            echoCancel = true;
            noiseSuppress = true;
            gainControl = true;
        }

        this.recordBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Frames per second times 1.5: an 8000 Hz codec gives 8000 / 160 = 50, then 75.
        this.bufferSize = this.config.codec.getSampleRate() / this.frameSize;
        this.bufferSize = (int) (this.bufferSize * 1.5);
        this.recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, codec.getSampleRate(),
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, this.recordBufferSize);
        int playerBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        this.track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, this.codec.getSampleRate(),
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, playerBufferSize, AudioTrack.MODE_STREAM);

        // Each effect is attached only on API 16 and later, when its flag is set and the platform
        // reports it available. It is bound to the recorder's session and enabled if create
        // returned one that is off. Only the echo canceler is kept in Effects.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (echoCancel) {
                if (AcousticEchoCanceler.isAvailable()) {
                    Effects.echoCanceler = AcousticEchoCanceler.create(
                            this.recorder.getAudioSessionId());
                    if ((Effects.echoCanceler != null)
                            && (!Effects.echoCanceler.getEnabled())) {
                        Effects.echoCanceler.setEnabled(true);
                    }
                }
            }
            if (noiseSuppress) {
                if (NoiseSuppressor.isAvailable()) {

                    NoiseSuppressor n = NoiseSuppressor.create(
                            this.recorder.getAudioSessionId());

                    if (n != null && !n.getEnabled()) {
                        n.setEnabled(true);
                    }

                }
            }
            if (gainControl) {
                if (AutomaticGainControl.isAvailable()) {
                    AutomaticGainControl g = AutomaticGainControl
                            .create(this.recorder.getAudioSessionId());
                    if ((g != null)
                            && (!g.getEnabled())) {
                        g.setEnabled(true);
                    }
                }
            }

        }
        // Capture and playback start only after the effects are attached to the recorder's
        // session.
        this.recorder.startRecording();
        this.track.play();

    }



    /**
     * Synchronized with tryClose, so the native handle is not closed while a decode is running.
     */
    public final synchronized void decodeAndPlay(byte[] bytesBlock, int len) {

        short[] samplesBlock = new short[4048];

        // The decode parameter carries the codec id in the upper 16 bits and the payload length in
        // the lower; the returned sample count replaces len.
        len = decode(this.nativeHandle, bytesBlock, samplesBlock, this.codec.getCodecId() << 16 | len);

        if (AudioSettings.speakerBoostEnabled) {
            // Each sample is scaled by speakerGain and clamped to the short range, so 20000 at
            // gain 2.0 gives 40000, stored as 32767.
            for (int k = 0; k < len; k++)
                samplesBlock[k] = (short) Math.max(Math.min((int) (samplesBlock[k] * AudioSettings.speakerGain), Short.MAX_VALUE), Short.MIN_VALUE);

        }


        // A zero or negative count from decode writes nothing.
        if (len > 0) {
            track.write(samplesBlock, 0, len);
        }

    }

    public boolean running;
    public boolean threadFinished = false;
    public boolean streamStopped = false;
    public int pending = 0;
    public boolean closePending = false;

    final synchronized void tryClose() {
        // Clearing closePending before close means the native session is closed at most once,
        // whichever thread arrives last.
        if ((this.threadFinished) && (this.streamStopped) && (this.closePending)) {
            this.closePending = false;
            try {
                close(this.nativeHandle);

            } catch (Exception e) {
            }
        }
    }
}
