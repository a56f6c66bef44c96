package com.daltelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void opensWithItsLayoutAndRadioOpensThePlayerScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof Applicationclass);
        assertEquals("Radio", ((TextView) activity.findViewById(R.id.radio)).getText().toString());
        assertEquals("Website", ((TextView) activity.findViewById(R.id.website)).getText().toString());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(MainActivity.RECIEVER_NOTI_PLAYPAUSE)));

        activity.findViewById(R.id.radio).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashBoard.class.getName(), started.getComponent().getClassName());
    }
}
