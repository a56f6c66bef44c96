package com.daltelio.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.daltelio.app.Services.ExoService;
import com.daltelio.app.Services.Notification_Serviceplay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    @Test
    public void openingStartsTheStreamAndTheNotificationWithPlay() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(DashBoard.class, new Intent(app, DashBoard.class)).setup();

        Intent stream = shadowOf(app).getNextStartedService();
        assertEquals(ExoService.class.getName(), stream.getComponent().getClassName());
        assertEquals("play", stream.getAction());
        Intent notification = shadowOf(app).getNextStartedService();
        assertEquals(Notification_Serviceplay.class.getName(), notification.getComponent().getClassName());
        assertEquals("play", notification.getAction());
    }
}
