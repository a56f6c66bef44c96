/*
 * Base class for the player tests. Before each test it starts the test station with titles(),
 * points http.proxyPort at it and resets the screen's static play state; after each test it
 * releases the static player and closes the station. Its helpers take recorded service starts,
 * deliver them, count player requests, read an image's resource id and poll for results that
 * arrive from other threads.
 */
package com.daltelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.daltelio.app.Services.ExoService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StationServer;

/**
 * Starts the stand-in station and routes the app's requests to it through the proxy setting, as
 * the whole test run does with a port where nothing listens.
 */
public abstract class StationTest {

    protected Application app;
    protected StationServer station;

    @Before
    public void openStation() throws Exception {
        app = RuntimeEnvironment.getApplication();
        station = new StationServer(titles());
        System.setProperty("http.proxyPort", String.valueOf(station.getPort()));
        // play_chck is static and would otherwise keep the previous test's value, so each test
        // starts in the playing state.
        DashBoard.play_chck = true;
    }

    /**
     * Subclasses may return titles for the station to start with; by default it starts with none.
     */
    protected String[] titles() {
        return new String[0];
    }

    @After
    public void closeStation() throws Exception {
        // The player is static, so it is released and cleared here; otherwise its thread and state
        // would carry into the next test.
        if (ExoService.exoPlayer != null) {
            ExoService.exoPlayer.release();
            ExoService.exoPlayer = null;
        }
        System.setProperty("http.proxyPort", "9");
        station.close();
    }

    protected DashBoard openPlayerScreen() {
        return Robolectric.buildActivity(DashBoard.class, new Intent(app, DashBoard.class)).setup().get();
    }

    /** The next service intent the app started, checked for its class and action. */
    protected Intent nextStarted(Class<? extends Service> service, String action) {
        // Takes the oldest recorded start; if none is left, the intent is null and the test fails
        // on getComponent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
        return intent;
    }

    /** Does Android's part: creates the service the app started and delivers its intent. */
    protected <T extends Service> ServiceController<T> deliver(Class<T> service, String action) {
        return Robolectric.buildService(service, nextStarted(service, action)).create().startCommand(0, 1);
    }

    /** Requests the station got from ExoPlayer, whose user agent starts with the app's name. */
    protected int playerRequests() {
        int count = 0;
        for (StationServer.Request request : station.requests) {
            // Only requests whose user agent starts with "Example/" count, so other requests to
            // the station do not change the total.
            if (request.userAgent != null && request.userAgent.startsWith("Example/")) {
                count++;
            }
        }
        return count;
    }

    protected static int icon(View imageView) {
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Each round runs the main-looper tasks due within the next 20 ms, checks the
            // condition, then sleeps 20 ms so background threads get real time. It fails after 15
            // s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
