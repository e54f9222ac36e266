/*
 * Checks AudioRouter.stopPlayer under Robolectric. With no media player set it must return without
 * throwing, and with a started ShadowMediaPlayer it must leave that player STOPPED.
 */
package com.selsafen.sip.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioRouterTest {

    @Test
    public void stopPlayerStopsTheRingingAndIgnoresAMissingPlayer() throws Exception {
        AudioRouter router = new AudioRouter();
        router.stopPlayer();

        DataSource ring = DataSource.toDataSource("ring");
        // Registering media info for the source lets the shadow accept setDataSource and prepare;
        // the shadow rejects a source it has no info for.
        ShadowMediaPlayer.addMediaInfo(ring, new ShadowMediaPlayer.MediaInfo());
        router.mediaPlayer = new MediaPlayer();
        router.mediaPlayer.setDataSource("ring");
        router.mediaPlayer.prepare();
        router.mediaPlayer.start();

        router.stopPlayer();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(router.mediaPlayer).getState());
    }
}
