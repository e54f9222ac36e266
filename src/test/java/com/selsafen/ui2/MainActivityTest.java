/*
 * Runs whole calls under Robolectric against a loopback UDP socket that plays the far end: it
 * reads what the phone sends and sends packets back. Shadows turn the microphone into a square
 * wave of ±micSample and record each played sample in played and each enabled effect in
 * enabledEffects. The call runs on its own thread, so helpers poll for up to about five seconds.
 * tearDown hangs up any call still open and resets the static settings and lists, since they are
 * shared by every test.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.preference.PreferenceManager;

import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.sip.media.RtpSender;
import com.selsafen.sip.session.CodecInfo;
import com.selsafen.sip.session.SessionSetup;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** A call from MainActivity to a UDP socket on 127.0.0.1, the far end. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.PlayedTrack.class, MainActivityTest.EnabledEffects.class})
public class MainActivityTest {
    // Synchronized because the player thread appends while the test thread reads size and
    // elements.
    static final List<Short> played = Collections.synchronizedList(new ArrayList<>());
    static final List<Class<?>> enabledEffects = Collections.synchronizedList(new ArrayList<>());
    // Volatile because the recording thread reads it while a test may set it.
    static volatile short micSample = 1000;

    /** Records what RtpPlayer plays; ShadowAudioTrack drops writes of shorts. */
    @Implements(AudioTrack.class)
    public static class PlayedTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Copies size samples starting at offset and reports all of them as written.
            for (int i = 0; i < size; i++)
                played.add(data[offset + i]);
            return size;
        }
    }

    /** Records which audio effects are enabled. */
    @Implements(AudioEffect.class)
    public static class EnabledEffects extends ShadowAudioEffect {
        @RealObject AudioEffect effect;

        @Implementation
        protected int native_setEnabled(boolean enabled) {
            // Only enabling is recorded, so effects released at hang-up leave the list unchanged.
            // getClass gives the real subclass, such as NoiseSuppressor.
            if (enabled)
                enabledEffects.add(effect.getClass());
            return super.native_setEnabled(enabled);
        }
    }

    DatagramSocket farEnd;
    ActivityController<MainActivity> call;
    AudioManager audioManager;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which startCall passes to the phone.
        farEnd = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A packet that never comes fails the test after five seconds instead of hanging it.
        farEnd.setSoTimeout(5000);
        audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // The microphone gives micSample and -micSample in turn, 160 samples a millisecond.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Parity follows the absolute index, so reads starting at an even offset always
                // begin with +micSample.
                for (int i = offset; i < offset + size; i++)
                    data[i] = (short) (i % 2 == 0 ? micSample : -micSample);
                try {
                    // The short sleep keeps the microphone from returning data in a tight loop.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Tests that hang up themselves set call to null, so onDestroy never runs twice.
        if (call != null)
            hangUp();
        farEnd.close();
        micSample = 1000;
        RtpPlayer.sendEnabled = true;
        RtpPlayer.Effects.echoCanceler = null;
        AudioSettings.micBoostEnabled = false;
        AudioSettings.micGain = 1;
        AudioSettings.speakerBoostEnabled = false;
        AudioSettings.speakerGain = 1;
        played.clear();
        enabledEffects.clear();
    }

    private void startCall() {
        Intent intent = new Intent()
                .putExtra("host", "127.0.0.1")
                .putExtra("port", farEnd.getLocalPort());
        // create runs only onCreate, which already starts the call; the activity is never resumed.
        call = Robolectric.buildActivity(MainActivity.class, intent).create();
    }

    private RtpPlayer hangUp() throws Exception {
        RtpPlayer player = call.get().player;
        call.destroy();
        call = null;
        // Waiting for the sender thread means its socket is closed and the audio state restored
        // before the test goes on.
        waitFor(() -> player.threadFinished);
        return player;
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 10 ms and fails after 500 tries, roughly five seconds.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(10);
        }
    }

    private DatagramPacket receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        farEnd.receive(packet);
        return packet;
    }

    private static boolean isKeepAlive(DatagramPacket packet) {
        // RTP packets have version 2, so their byte 0 is at least 0x80; a zero there marks a
        // keep-alive.
        return packet.getData()[0] == 0;
    }

    private DatagramPacket receiveAudio() throws Exception {
        DatagramPacket packet;
        do {
            packet = receive();
        } while (isKeepAlive(packet));
        return packet;
    }

    /** True when nothing reaches the far end for a while, once what was on its way is read. */
    private boolean farEndQuiet() throws Exception {
        // Quiet means a 700 ms gap with nothing received. Packets already in flight are drained
        // first, and traffic still arriving after 3 s counts as not quiet. The shorter timeout
        // stays set afterwards.
        farEnd.setSoTimeout(700);
        long end = System.currentTimeMillis() + 3000;
        try {
            while (System.currentTimeMillis() < end)
                receive();
            return false;
        } catch (SocketTimeoutException quiet) {
            return true;
        }
    }

    /** Sends the phone a packet of the given length, its payload (after 12 bytes) all the given byte. */
    private void sendBack(DatagramPacket from, int length, byte payloadByte) throws Exception {
        byte[] data = new byte[length];
        // Math.min keeps the fill start from passing length, which Arrays.fill would reject. A
        // 5-byte packet is therefore all zeros.
        Arrays.fill(data, Math.min(12, length), length, payloadByte);
        farEnd.send(new DatagramPacket(data, length, from.getSocketAddress()));
    }

    @Test
    public void startingACallSendsKeepAliveThenRtpAudio() throws Exception {
        startCall();

        // The first packet is a 28-byte keep-alive, and audio starts only after it.
        DatagramPacket keepAlive = receive();
        assertEquals(28, keepAlive.getLength());
        assertArrayEquals(new byte[]{0, 1, 0, 8}, Arrays.copyOf(keepAlive.getData(), 4));
        DatagramPacket first = receive();
        DatagramPacket second = receive();
        for (DatagramPacket audio : new DatagramPacket[]{first, second}) {
            // 0x80 in the top two bits is RTP version 2.
            assertEquals(0x80, audio.getData()[0] & 0xC0);
            assertEquals(18, audio.getData()[1] & 0x7F);
            // Each packet carries a 12-byte header and a 960-byte payload.
            assertEquals(12 + 960, audio.getLength());
        }
        assertArrayEquals(new byte[]{0, 1}, Arrays.copyOfRange(first.getData(), 2, 4));
        assertArrayEquals(new byte[]{0, 2}, Arrays.copyOfRange(second.getData(), 2, 4));
        // The timestamp moves on by the 960 samples of a packet.
        assertEquals(960, ByteBuffer.wrap(second.getData()).getInt(4) - ByteBuffer.wrap(first.getData()).getInt(4));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
    }

    @Test
    public void packetsFromTheFarEndArePlayedAndShortOnesSkipped() throws Exception {
        startCall();
        DatagramPacket audio = receiveAudio();

        // The 5-byte packet is shorter than an RTP header. Since exactly 160 samples are played
        // afterwards, it gave none.
        sendBack(audio, 5, (byte) 0);
        // 160 payload bytes decode to 160 samples, one per byte.
        sendBack(audio, 12 + 160, (byte) 0x80);
        waitFor(() -> played.size() >= 160);

        assertEquals(160, played.size());
        for (short sample : played)
            assertEquals(32124, sample); // mu-law 0x80, the loudest positive sample
    }

    @Test
    public void hangingUpStopsTheCallAndRestoresTheAudioState() throws Exception {
        // A non-call state is set first, so the checks after hang-up can tell a restore from
        // defaults.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        audioManager.setSpeakerphoneOn(true);
        startCall();
        receiveAudio();

        RtpPlayer player = hangUp();

        assertTrue(farEndQuiet());
        // onDestroy set closePending, so false shows the sender's shutdown cleared it.
        assertFalse(player.closePending);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audioManager.getRingerMode());
        assertFalse(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void muteStopsTheAudioAndUnmuteBringsItBack() throws Exception {
        startCall();
        receiveAudio();

        // sendEnabled is static, so muting applies to every player; tearDown sets it back.
        RtpPlayer.sendEnabled = false;
        assertTrue(farEndQuiet());

        RtpPlayer.sendEnabled = true;
        // farEndQuiet left the 700 ms timeout in place.
        farEnd.setSoTimeout(5000);
        receiveAudio();
    }

    @Test
    public void boostsMultiplyByTheGainAndClampToSixteenBits() throws Exception {
        AudioSettings.micBoostEnabled = true;
        AudioSettings.micGain = 4;
        AudioSettings.speakerBoostEnabled = true;
        AudioSettings.speakerGain = 2;
        // 12000 × 4 = 48000, past the 16-bit range, so every microphone sample clamps.
        micSample = 12000;
        startCall();

        DatagramPacket audio = receiveAudio();
        for (int i = 12; i < audio.getLength(); i++) // 48000 clamped to 32767, -48000 to -32768
            assertEquals(i % 2 == 0 ? (byte) 0x80 : 0, audio.getData()[i]);

        // Two packets, positive then negative. The check relies on loopback delivering and playing
        // them in sending order.
        sendBack(audio, 12 + 160, (byte) 0x80);
        sendBack(audio, 12 + 160, (byte) 0);
        waitFor(() -> played.size() >= 320);
        for (int i = 0; i < 320; i++)
            assertEquals(i < 160 ? 32767 : -32768, (short) played.get(i)); // 2 * 32124 and 2 * -32124 clamped
    }

    @Test
    public void voiceProcessingFollowsTheStoredSettings() throws Exception {
        // Registering descriptors for echo cancellation, noise suppression and gain control makes
        // the shadow report those effects as available.
        for (UUID type : new UUID[]{
                AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_NS, AudioEffect.EFFECT_TYPE_AGC})
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(),
                    UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "effect", "test"));

        startCall();
        // With no stored preferences, all three effects are enabled, in this order.
        assertEquals(Arrays.asList(AcousticEchoCanceler.class, NoiseSuppressor.class, AutomaticGainControl.class),
                enabledEffects);
        hangUp();
        // Clearing after hang-up leaves only the second call's effects in the list.
        enabledEffects.clear();

        // commit writes synchronously, so the next call reads settingsKey true and echoKey false
        // and leaves out only the echo canceler.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RtpPlayer.settingsKey, true).putBoolean(RtpPlayer.echoKey, false).commit();
        startCall();
        assertEquals(Arrays.asList(NoiseSuppressor.class, AutomaticGainControl.class), enabledEffects);
    }

    @Test
    public void audioPacketsCarryTheCodecAsPayloadType() throws Exception {
        startCall();
        hangUp();
        farEnd.close();
        // Rerunning setUp after closing the socket gives a new far-end socket and microphone
        // source for the player built directly below.
        setUp();
        SessionSetup.SessionParams params = new SessionSetup.SessionParams();
        params.codec = new CodecInfo(0, 8000);
        // Built without MainActivity so the codec id can be 0. AudioRouter is not touched, and
        // call stays null for tearDown.
        RtpPlayer player = new RtpPlayer(4444, "127.0.0.1", farEnd.getLocalPort(), params);
        new Thread(new RtpSender(player, player)).start();

        DatagramPacket audio = receiveAudio();
        // With no activity to destroy, clearing running is what stops the sender thread.
        player.running = false;
        waitFor(() -> player.threadFinished);
        assertEquals(0, audio.getData()[1] & 0x7F);
    }

    @Test
    public void keepAliveIsSentAgainAfter200AudioPackets() throws Exception {
        startCall();
        assertTrue(isKeepAlive(receive()));

        int audioPackets = 0;
        // Counts the audio packets between the first keep-alive and the next one.
        while (!isKeepAlive(receive()))
            audioPackets++;
        assertTrue("keep-alive after " + audioPackets, audioPackets == 200 || audioPackets == 201);
    }
}
