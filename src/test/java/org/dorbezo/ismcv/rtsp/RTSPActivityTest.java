/*
 * Plays an RTSP link through RTSPActivity with Robolectric's MediaPlayer shadow and follows the
 * player's life. Once the surface exists, the player must start on the link and that surface and
 * keep the screen on. A pause and resume must replace it, and close must release it and hand over
 * to the login app.
 */
package org.dorbezo.ismcv.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.dorbezo.ismcv.Host;
import org.dorbezo.ismcv.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RTSPActivityTest {

    @Test
    public void theStreamPlaysOnTheSurfaceUntilClosed() {
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every player created, so the one made after resume can be found as the second.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Host host = new Host();
        host.launch(new Intent().putExtra("typeOfCamera", 1).putExtra("rtsp_link", "rtsp://127.0.0.1:8554/live"));
        RTSPActivity rtsp = host.activity(RTSPActivity.class);
        SurfaceView surface = rtsp.findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The fake holder's callbacks are called by hand so that the activity learns its surface
        // exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        host.run(400);

        MediaPlayer player = players.get(0);
        assertEquals(State.STARTED, shadowOf(player).getState());
        assertEquals("rtsp://127.0.0.1:8554/live", shadowOf(player).getSourceUri().toString());
        // MediaPlayer keeps the holder given to setDisplay in its private mSurfaceHolder field.
        assertSame(holder, ReflectionHelpers.getField(player, "mSurfaceHolder"));
        assertNotEquals(0, rtsp.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Index 1 is the second activity Host started, the RTSP player.
        host.activities.get(1).pause().resume(); // e.g. a call taken and ended
        host.run(400);
        assertEquals(State.END, shadowOf(player).getState());
        player = players.get(1);
        assertEquals(State.STARTED, shadowOf(player).getState());

        rtsp.findViewById(R.id.close_app).performClick();
        host.run(40);
        assertEquals(State.END, shadowOf(player).getState());
        assertTrue(rtsp.isDestroyed());
        // The first app launched outside must belong to the login package.
        assertEquals("org.dorbezo.ismc", host.otherApps.get(0).getComponent().getPackageName());
    }
}
