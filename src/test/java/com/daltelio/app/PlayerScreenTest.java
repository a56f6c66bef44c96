/*
 * Checks the player screen on its own: the services it starts when opened, the volume bar, volume
 * keys and mute icon, the page and share buttons, and how it reacts to the answer to its
 * permission request.
 */
package com.daltelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.daltelio.app.Services.ExoService;
import com.daltelio.app.Services.Notification_Serviceplay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest extends StationTest {

    @Test
    public void openingStartsTheStreamAndTheNotificationWithPlay() {
        openPlayerScreen();

        // Opening starts the stream service first and then the notification service, both with
        // "play".
        nextStarted(ExoService.class, "play");
        nextStarted(Notification_Serviceplay.class, "play");
    }

    @Test
    public void volumeBarKeysAndMuteFollowTheMusicStream() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The music volume is set to 0 before the screen opens, so the screen must read it at
        // start: the bar sits at 0 and the mute icon shows.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        DashBoard screen = openPlayerScreen();
        SeekBar bar = screen.findViewById(R.id.seekbar);
        View icon = screen.findViewById(R.id.Iv_volume_image);
        assertEquals(max, bar.getMax());
        assertEquals(0, bar.getProgress());
        assertEquals(R.drawable.ic_volume_off, icon(icon));

        // At volume 0 the down key is still consumed and the bar stays at 0.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        assertEquals(0, bar.getProgress());
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        // One up key raises the stream by one step, from 0 to 1, and the icon turns to the
        // volume-up icon.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_up, icon(icon));
        bar.setProgress(max);
        // Moving the bar to its max sets the stream to max, so the up key leaves it there and the
        // next down key gives max - 1.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Clicking the icon mutes: the bar and the stream both go to 0.
        icon.performClick();
        assertEquals(0, bar.getProgress());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_off, icon(icon));
    }

    @Test
    public void facebookAndShareOpenTheirIntents() {
        DashBoard screen = openPlayerScreen();

        screen.findViewById(R.id.facebook).performClick();
        Intent facebook = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals(Uri.parse("http://www.facebook.com/exampleradio"), facebook.getData());

        screen.findViewById(R.id.share).performClick();
        // Share goes through a chooser titled "Share via" that wraps a plain-text send intent
        // carrying the app's link.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("I am listening to Example Radio. Download this app and enjoy daily. App Link : "
                + "https://play.google.com/store/apps/details?id=com.daltelio.app", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aDeniedPermissionFinishesThePlayerScreen() {
        // The request code is 200 with two permissions. A denial of either one, first or second,
        // finishes the screen, and only both granted keeps it open. Each case opens a new screen
        // so that an earlier finish does not carry over.
        String[] permissions = {"android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"};
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        DashBoard screen = openPlayerScreen();
        screen.onRequestPermissionsResult(200, permissions, new int[] {granted, granted});
        assertFalse(screen.isFinishing());

        screen = openPlayerScreen();
        screen.onRequestPermissionsResult(200, permissions, new int[] {denied, granted});
        assertTrue(screen.isFinishing());

        screen = openPlayerScreen();
        screen.onRequestPermissionsResult(200, permissions, new int[] {granted, denied});
        assertTrue(screen.isFinishing());
    }
}
