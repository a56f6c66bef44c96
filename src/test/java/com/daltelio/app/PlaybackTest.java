/*
 * Drives the stream service, the notification service and the player screen together against the
 * test station. Started services are only recorded, so a test creates a service by delivering its
 * recorded intent and takes every other recorded start with nextStarted. This keeps the queue in
 * step and checks that each start happened with the expected action. ExoService.exoPlayer is
 * static, so tests read the player through it and the base class releases it afterwards.
 */
package com.daltelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;

import com.daltelio.app.Services.ExoService;
import com.daltelio.app.Services.Notification_Serviceplay;
import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends StationTest {

    /**
     * Delivers the "play" start the screen made, then waits until the station has had exactly one
     * request from the player and the player is set to play.
     */
    private ServiceController<ExoService> startStream() throws Exception {
        ServiceController<ExoService> stream = deliver(ExoService.class, "play");
        waitFor(() -> playerRequests() == 1 && ExoService.exoPlayer.getPlayWhenReady());
        return stream;
    }

    @Test
    public void streamIsFetchedFromTheStationAndPlays() throws Exception {
        openPlayerScreen();
        ExoService service = startStream().get();

        // The request reaches the test station through the proxy port the base class sets, so the
        // station sees the path while the service still reports its own address.
        assertEquals("/;", station.requests.get(0).path);
        assertEquals("http://203.0.113.10:8972/;", service.getPlayingRadioStation());
        // wifiLock is private and is read by reflection; it has to be held while the stream plays.
        WifiManager.WifiLock lock = ReflectionHelpers.getField(service, "wifiLock");
        assertTrue(lock.isHeld());
    }

    @Test
    public void notificationFollowsThePlayState() {
        DashBoard screen = openPlayerScreen();
        // The stream service's start is taken but never delivered, so no player runs in this test.
        nextStarted(ExoService.class, "play");
        ServiceController<Notification_Serviceplay> controller = deliver(Notification_Serviceplay.class, "play");
        ShadowService shadow = shadowOf(controller.get());

        assertEquals(1, shadow.getLastForegroundNotificationId());
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals("my_channel_01", notification.getChannelId());
        assertEquals(R.layout.player_noti_layout, notification.contentView.getLayoutId());
        // apply inflates the notification's remote views into a real view, so the button's icon
        // and click can be checked; while playing, the button shows the pause icon.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals(R.drawable.ic_pause_not, icon(view.findViewById(R.id.iv_playpause)));
        view.findViewById(R.id.iv_playpause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first broadcast the app sent in this test is "Player", the one the notification's
        // button sends.
        assertEquals("Player", shadowOf(app).getBroadcastIntents().get(0).getAction());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DashBoard.class.getName(), tap.getComponent().getClassName());

        // The click pauses the screen, which starts the notification service with "play" again.
        // Delivered as start 2, the rebuilt notification shows the play icon, so the action stays
        // the same and only the icon follows the state.
        screen.findViewById(R.id.play).performClick();
        controller.withIntent(nextStarted(Notification_Serviceplay.class, "play")).startCommand(0, 2);
        View paused = shadow.getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        assertEquals(R.drawable.ic_play_not, icon(paused.findViewById(R.id.iv_playpause)));

        controller.withIntent(new Intent(app, Notification_Serviceplay.class).setAction("pause")).startCommand(0, 3);
        // A "pause" start removes the foreground notification and stops the service.
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.isStoppedBySelf());
    }

    @Test
    public void playButtonPausesAndResumesTheStream() throws Exception {
        DashBoard screen = openPlayerScreen();
        ServiceController<ExoService> stream = startStream();
        nextStarted(Notification_Serviceplay.class, "play");
        View play = screen.findViewById(R.id.play);

        WifiManager.WifiLock lock = ReflectionHelpers.getField(stream.get(), "wifiLock");

        // Pausing takes the player to idle rather than keeping it paused, and releases the wifi
        // lock.
        play.performClick();
        assertEquals(Player.STATE_IDLE, ExoService.exoPlayer.getPlaybackState());
        assertFalse(lock.isHeld());
        assertEquals(R.drawable.ic_play_circle_outline, icon(play));
        assertFalse(DashBoard.play_chck);
        nextStarted(Notification_Serviceplay.class, "play");

        play.performClick();
        // The second click makes a new "play" start, delivered to the same service as start 2. The
        // player then fetches the stream again, so the station counts two player requests.
        stream.withIntent(nextStarted(ExoService.class, "play")).startCommand(0, 2);
        waitFor(() -> playerRequests() == 2 && ExoService.exoPlayer.getPlayWhenReady());
        // The field is read again rather than reusing lock, so the check holds for whatever lock
        // object the service holds now.
        assertTrue(((WifiManager.WifiLock) ReflectionHelpers.getField(stream.get(), "wifiLock")).isHeld());
        assertEquals(R.drawable.ic_pause_circle_outline, icon(play));
        assertTrue(DashBoard.play_chck);
        nextStarted(Notification_Serviceplay.class, "play");
    }

    @Test
    public void notificationButtonTogglesThroughTheLauncherReceiver() throws Exception {
        // The launcher is set up first because its receiver handles the "Player" broadcast and
        // toggles the player screen.
        Robolectric.buildActivity(MainActivity.class).setup();
        DashBoard screen = openPlayerScreen();
        startStream();
        nextStarted(Notification_Serviceplay.class, "play");

        app.sendBroadcast(new Intent("Player"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Player.STATE_IDLE, ExoService.exoPlayer.getPlaybackState());
        assertEquals(R.drawable.ic_play_circle_outline, icon(screen.findViewById(R.id.play)));
        assertFalse(DashBoard.play_chck);
        nextStarted(Notification_Serviceplay.class, "play");

        app.sendBroadcast(new Intent("Player"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_pause_circle_outline, icon(screen.findViewById(R.id.play)));
        assertTrue(DashBoard.play_chck);
        // Resuming starts the stream service before the notification service.
        nextStarted(ExoService.class, "play");
        nextStarted(Notification_Serviceplay.class, "play");
    }

    @Test
    public void player1BroadcastTogglesAndAnnouncesPlayer() {
        DashBoard screen = openPlayerScreen();

        app.sendBroadcast(new Intent(DashBoard.RECIEVER_NOTI_PLAYPAUSE1));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(DashBoard.play_chck);
        assertEquals(R.drawable.ic_play_circle_outline, icon(screen.findViewById(R.id.play)));
        // Index 0 is the test's own broadcast; index 1 is the "Player" broadcast the screen sends
        // when it toggles.
        assertEquals("Player", shadowOf(app).getBroadcastIntents().get(1).getAction());
    }

    @Test
    public void callsPauseWhenAPlayerExistsAndIdleResumesWhatTheyPaused() throws Exception {
        ActivityController<DashBoard> screen = Robolectric.buildActivity(DashBoard.class).setup();
        View play = screen.get().findViewById(R.id.play);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Drops the starts made while the screen opened, so the checks below see only the ones the
        // call states cause.
        shadowOf(app).clearStartedServices();

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Ringing changes nothing while no stream service has been created.
        assertTrue(DashBoard.play_chck);

        // Creating the service, with no start delivered, is enough for a ringing call to pause
        // playback.
        Robolectric.buildService(ExoService.class).create();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(DashBoard.play_chck);
        assertEquals(R.drawable.ic_play_circle_outline, icon(play));
        nextStarted(Notification_Serviceplay.class, "play");

        // When the call ends, playback the call paused is resumed with a new "play" start to the
        // stream service.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(DashBoard.play_chck);
        assertEquals(R.drawable.ic_pause_circle_outline, icon(play));
        nextStarted(ExoService.class, "play");

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(DashBoard.play_chck);
        assertEquals(R.drawable.ic_play_circle_outline, icon(play));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(DashBoard.play_chck);

        // If the user paused before the call, playback stays paused when the call ends.
        play.performClick();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(DashBoard.play_chck);
        assertEquals(R.drawable.ic_play_circle_outline, icon(play));

        screen.destroy();
        shadowOf(app).clearStartedServices();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // After destroy the screen no longer reacts to call states, so no service is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceStopsReleasesResumesAndClearsItsNotification() throws Exception {
        DashBoard screen = openPlayerScreen();
        ServiceController<ExoService> stream = startStream();
        ExoService service = stream.get();
        ServiceController<Notification_Serviceplay> notification = deliver(Notification_Serviceplay.class, "play");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        ExoService.exoPlayer.setPlayWhenReady(false);
        // start() sets the player to play again without a new intent.
        service.start();
        assertTrue(ExoService.exoPlayer.getPlayWhenReady());

        WifiManager.WifiLock lock = ReflectionHelpers.getField(service, "wifiLock");
        service.stop();
        // stop() releases the player, clears the static field and lets go of the wifi lock.
        assertNull(ExoService.exoPlayer);
        assertFalse(lock.isHeld());

        stream.withIntent(new Intent(app, ExoService.class).setAction("pause")).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A fresh service gets its own player. Destroying it must end the player's playback
        // thread, drop the lock and remove notification 1.
        ServiceController<ExoService> again = Robolectric.buildService(ExoService.class,
                new Intent(app, ExoService.class).setAction("play")).create().startCommand(0, 1);
        waitFor(() -> ExoService.exoPlayer.getPlayWhenReady());
        Thread playback = ExoService.exoPlayer.getPlaybackLooper().getThread();
        assertTrue(shadowOf(manager).getNotification(1) != null);
        again.destroy();
        assertNull(ExoService.exoPlayer);
        waitFor(() -> !playback.isAlive());
        assertFalse(((WifiManager.WifiLock) ReflectionHelpers.getField(again.get(), "wifiLock")).isHeld());
        assertNull(shadowOf(manager).getNotification(1));

        // Delivers the notification service's last start again as start 2, then checks that the
        // screen's clearNotification removes the notification that start posts.
        notification.startCommand(0, 2);
        screen.clearNotification();
        assertNull(shadowOf(manager).getNotification(1));
    }
}
