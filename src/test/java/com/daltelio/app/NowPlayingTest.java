/*
 * Feeds stream titles through the test station and checks how the player screen shows them, which
 * artist names it looks up and which logo image it then shows. Titles travel in the stream's
 * metadata and reach the screen from another thread, so every check waits for its result instead
 * of reading it at once.
 */
package com.daltelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import standin.StationServer;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest extends StationTest {

    /**
     * Adds one title to the station's stream, then waits until the label shows the expected text.
     */
    private void shows(String streamTitle, String label, TextView view) throws Exception {
        station.addTitle(streamTitle);
        waitFor(() -> view.getText().toString().equals(label));
    }

    @Test
    public void streamTitlesAreShownAsTheCodeCleansThem() throws Exception {
        TextView label = openPlayerScreen().findViewById(R.id.song_name);

        shows("Artist - Song", "Artist - Song", label);
        // A "StreamUrl=" prefix is dropped, together with the address after it when one follows.
        shows("StreamUrl=http://radio.example/now Nina - Song", "Nina - Song", label);
        shows("StreamUrl=Tom - Tune", "Tom - Tune", label);
        waitFor(() -> station.artistsAsked.size() == 3);
        // A title without " - " clears the label; the count checked after the pause shows it
        // caused no lookup.
        shows("Station jingle", "", label);
        pause();
        assertEquals(3, station.artistsAsked.size());
        assertEquals(new HashSet<>(Arrays.asList("Artist", "Nina", "Tom")), new HashSet<>(station.artistsAsked));
    }

    @Test
    public void artistNameRulesPickWhomToAsk() throws Exception {
        openPlayerScreen();
        // The expected names give the rules: with "&" the part after it is asked, with a comma the
        // part before it, with "and" the part after it, and a plain two-word name is asked whole.
        for (String title : new String[] {"Foo & Bar - Baz", "A, B - C", "Sam and Max - X", "Daft Punk - Da"}) {
            station.addTitle(title);
        }

        waitFor(() -> station.artistsAsked.size() == 4);
        assertEquals(new HashSet<>(Arrays.asList("Bar", "A", "Max", "Daft Punk")), new HashSet<>(station.artistsAsked));
        boolean encoded = false;
        for (StationServer.Request request : station.requests) {
            // The space in the name must reach the query form-encoded as "+", followed by the JSON
            // format parameter.
            encoded |= request.query != null && request.query.contains("&artist=Daft+Punk&format=json");
        }
        assertTrue(encoded);
    }

    @Test
    public void artistImageLoadsFallsBackOrStays() throws Exception {
        // The station answers "Pictured" with an image and "Blank" without one; "Unknown" is not
        // in the map at all.
        station.artists.put("Pictured", true);
        station.artists.put("Blank", false);
        ImageView logo = openPlayerScreen().findViewById(R.id.logo);

        station.addTitle("Pictured - Song");
        waitFor(() -> isStationImage(logo.getDrawable()));
        station.addTitle("Unknown - Song");
        waitFor(() -> station.artistsAsked.contains("Unknown"));
        pause();
        // An artist the station does not know leaves the image from the previous title in place,
        // while "Blank" switches to the home_logo resource.
        assertTrue(isStationImage(logo.getDrawable()));
        station.addTitle("Blank - Song");
        waitFor(() -> logo.getDrawable() instanceof BitmapDrawable && shadowOf(
                ((BitmapDrawable) logo.getDrawable()).getBitmap()).getCreatedFromResId() == R.drawable.home_logo);
    }

    /**
     * A downloaded bitmap carries no resource id, so the station's image is recognised by its
     * size.
     */
    private static boolean isStationImage(Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getWidth() == StationServer.IMAGE_WIDTH && bitmap.getHeight() == StationServer.IMAGE_HEIGHT;
    }

    /** Lets answers that are on their way arrive. */
    private void pause() throws Exception {
        // Goes through waitFor instead of sleeping, so the main looper keeps running posted
        // callbacks during the 500 ms.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }
}
