/*
 * Runs one call for as long as the activity lives. onCreate saves the audio state, switches to
 * in-call mode and starts an RtpSender thread over an RtpPlayer aimed at the Intent's host and
 * port. onDestroy raises the player's stop flags and restores the saved state. The static context
 * and activity fields hold the most recently created instance.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selsafen.sip.media.AudioRouter;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.sip.media.RtpSender;
import com.selsafen.sip.session.CodecInfo;
import com.selsafen.sip.session.SessionSetup;

public class MainActivity extends Activity {
    public static Context context;
    public static Activity activity;

    RtpPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;

        // A call to the far end given by the Intent, with G.729 (codec id 18, which RtpSender writes as the payload type).
        Intent intent = getIntent();
        SessionSetup.SessionParams params = new SessionSetup.SessionParams();
        params.codec = new CodecInfo(18, 8000);
        // Saving before the mode switch lets onDestroy return to the mode, ringer mode and
        // speakerphone setting from before the call.
        AudioRouter.saveAudioState();
        AudioRouter.setInCallMode();
        // An Intent without a port extra gives port 0.
        player = new RtpPlayer(4444, intent.getStringExtra("host"), intent.getIntExtra("port", 0), params);
        new Thread(new RtpSender(player, player)).start();
    }

    @Override
    protected void onDestroy() {
        // Hang up: the sender's loop ends, closes its socket and closes the codec through tryClose.
        player.closePending = true;
        player.streamStopped = true;
        player.running = false;
        AudioRouter.restoreAudioState();
        super.onDestroy();
    }
}
