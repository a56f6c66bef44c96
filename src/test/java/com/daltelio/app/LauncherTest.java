/*
 * Runs MainActivity under Robolectric and checks its two buttons, its exit dialog, and what it
 * does to the player services and the notification on rotation and on destroy. Robolectric only
 * records the activities and services the app starts, so each test reads those intents from the
 * application's shadow instead of seeing them run.
 */
package com.daltelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.daltelio.app.Services.ExoService;
import com.daltelio.app.Services.Notification_Serviceplay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void opensWithItsLayoutAndRadioOpensThePlayerScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(app instanceof Applicationclass);
        assertEquals("Radio", ((TextView) activity.findViewById(R.id.radio)).getText().toString());
        assertEquals("Website", ((TextView) activity.findViewById(R.id.website)).getText().toString());
        // The launcher registers a receiver for its play/pause action while it is set up; the last
        // test checks that destroy removes it.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(MainActivity.RECIEVER_NOTI_PLAYPAUSE)));

        activity.findViewById(R.id.radio).performClick();

        // getNextStartedActivity takes the oldest recorded start, which here is the one the radio
        // click made.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashBoard.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void websiteOpensThePageInAWebView() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.website).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://www.radio.example/", started.getStringExtra("Url"));
        // The recorded intent is fed to a real WebViewActivity, so the test checks that the URL
        // put in the extra is the one the page loads.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        assertEquals("https://www.radio.example/", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void backAsksBeforeClosingAndNoKeepsTheLauncher() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onBackPressed();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to close this application ?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Example Radio", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // Back on the dialog leaves it showing, so it can only be closed with its buttons.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dismiss runs through the main looper, so the looper is idled before checking that
        // the dialog is gone and the launcher stays open.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rotationKeepsPlayingAndDestroyStopsPlaybackAndItsNotification() {
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        // The notification service is built and given its "play" start by hand, as Android would
        // do, so notification 1 exists before the rotation.
        Robolectric.buildService(Notification_Serviceplay.class,
                new Intent(app, Notification_Serviceplay.class).setAction("play")).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(1));

        // Switching to landscape recreates the launcher. No service stopped, no service started
        // and an unchanged notification show that a rotation does not count as leaving.
        RuntimeEnvironment.setQualifiers("+land");
        launcher.configurationChange();
        assertNull(shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(shadowOf(manager).getNotification(1));

        launcher.destroy();

        // On destroy the launcher stops the stream service, asks the notification service to pause
        // and drops its receiver.
        assertEquals(ExoService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent pause = shadowOf(app).getNextStartedService();
        assertEquals(Notification_Serviceplay.class.getName(), pause.getComponent().getClassName());
        assertEquals("pause", pause.getAction());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(MainActivity.RECIEVER_NOTI_PLAYPAUSE)));
        // The pause intent is only recorded and never delivered, so notification 1 has to be
        // removed by the launcher's own destroy.
        assertNull(shadowOf(manager).getNotification(1));
    }
}
