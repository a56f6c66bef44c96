/*
 * Plays one fixed radio stream and shows what is on air. onCreate starts ExoService with the play
 * action, hands it the stream address, starts the notification service and registers Data_Reciver2
 * for the Player1 broadcast. SetMetaData reads the stream's title metadata. Each new title is
 * cleaned, shown in the song label and split into artist and track, and AlbumArtParsing then
 * fetches an artist picture from the Last.fm web API into the round logo view. The static
 * play_chck flag and the play icon together hold the play state, and both the play button and the
 * call-state listener change them. A seek bar mirrors the music stream volume, and the hardware
 * volume keys move that bar one step at a time.
 */
package com.daltelio.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.exoplayer2.util.Util;
import com.daltelio.app.Services.Data_Reciver2;
import com.daltelio.app.Services.ExoService;
import com.daltelio.app.Services.Notification_Serviceplay;
import com.squareup.picasso.Picasso;
import com.vodyasov.amr.AudiostreamMetadataManager;
import com.vodyasov.amr.OnNewMetadataListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashBoard extends AppCompatActivity {

    CircleImageView Artist_Image;
    SeekBar seekBar;
    AudioManager mgr;
    /**
     * Broadcast action that Data_Reciver2 is registered for, from onCreate until onDestroy.
     */
    public static final String RECIEVER_NOTI_PLAYPAUSE1 = "Player1";
    Data_Reciver2 receiver1;
    /**
     * Stream address used for playback, for every restart after a pause or a call, and for
     * metadata reading; each restart passes it again to ExoService.initialize.
     */
    String Url = "http://203.0.113.10:8972/;";
    TextView Song_Name;

    // Player Broadcasting Strings
    public static String ACTION_ENABLE_STICKING = "play";
    public static String ACTION_DISABLE_STICKING = "pause";

    /**
     * Set only in onRequestPermissionsResult; both start false.
     */
    private boolean permissionToRecordAccepted = false;
    private boolean permissionToWriteAccepted = false;

    String album_name;
    String artist_name;
    /**
     * Last cleaned stream title. It is static, so every DashBoard instance shares it, and it stays
     * empty until the first metadata arrives.
     */
    public static String title = "";


    /**
     * Static references to views of the current layout, set in onCreate; each new DashBoard
     * replaces them.
     */
    public static ImageView Share,play, Iv_volume_image,Facebook;

    /**
     * Play state kept in step with the play icon: true means streaming with the pause icon shown,
     * and false means paused with the play icon shown.
     */
    public static boolean play_chck = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dashboard);
        Share=findViewById(R.id.share);
        Iv_volume_image = findViewById(R.id.Iv_volume_image);
        play = findViewById(R.id.play);
        Song_Name=findViewById(R.id.song_name);
        seekBar = findViewById(R.id.seekbar);
        Facebook=findViewById(R.id.facebook);
        Artist_Image=findViewById(R.id.logo);

        // A TextView marquee only runs while the view is selected, so a long title can scroll if
        // the layout sets marquee ellipsizing.
        Song_Name.setSelected(true);
        // Playback starts a few lines below, so the flag and icon begin in the playing state.
        play_chck = true;
        play.setImageResource(R.drawable.ic_pause_circle_outline);

        TelephonyManager telephonyManager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Call state changes go to phoneStateListener, which pauses on ringing or off-hook and
        // restarts on idle what the call paused.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // The play action goes to ExoService first. The static initialize call then receives the
        // application context, which holds no reference to this activity, and the stream address.
        Intent i = new Intent(DashBoard.this, ExoService.class);
        i.setAction(ACTION_ENABLE_STICKING);
        startService(i);
        ExoService.initialize(getApplicationContext(), Url);
        // Starts title metadata reading for the same address; titles then arrive through the
        // listener built in SetMetaData.
        SetMetaData(Url);

        Intent intent = new Intent(DashBoard.this, Notification_Serviceplay.class);
        intent.setAction(ACTION_ENABLE_STICKING);
        startService(intent);

        // Stays registered until onDestroy unregisters it.
        receiver1 = new Data_Reciver2();
        IntentFilter intentf = new IntentFilter(RECIEVER_NOTI_PLAYPAUSE1);
        registerReceiver(receiver1, intentf);


        Facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_VIEW with a web URL lets the system pick a browser or an app that handles
                // the link; if nothing matches, startActivity throws ActivityNotFoundException.
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                String facebookUrl = "http://www.facebook.com/exampleradio";

                facebookIntent.setData(Uri.parse(facebookUrl));
                startActivity(facebookIntent);

            }
        });


        Share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAndroidBottomMenu();
            }
        });


        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggle driven by play_chck. When playing, it pauses through the service
                // singleton. When paused, it repeats the start path from onCreate, including a new
                // initialize with Url.
                if(play_chck) {
                    play.setImageResource(R.drawable.ic_play_circle_outline);
                    ExoService.getInstance().pause();

                    // The notification service gets the play action here too, as it does on every
                    // state change made from this screen.
                    Intent notification = new Intent(DashBoard.this, Notification_Serviceplay.class);
                    notification.setAction(ACTION_ENABLE_STICKING);
                    startService(notification);
                    play_chck = false;

                }
                else {
                    play.setImageResource(R.drawable.ic_pause_circle_outline);

                    Intent i = new Intent(DashBoard.this, ExoService.class);
                    i.setAction(ACTION_ENABLE_STICKING);
                    startService(i);
                    ExoService.initialize(getApplicationContext(), Url);

                    Intent intent = new Intent(DashBoard.this, Notification_Serviceplay.class);
                    intent.setAction(ACTION_ENABLE_STICKING);
                    startService(intent);

                    play_chck = true;

                }
            }
        });


        // The bar range runs from 0 to the device's music stream maximum, so one bar step equals
        // one volume step.
        mgr = (AudioManager) getSystemService(AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        seekBar.setMax(mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekBar.setProgress(mgr.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The icon is chosen once here from the current volume; after that, onProgressChanged
        // keeps it in step.
        if (mgr.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
            Iv_volume_image.setImageResource(R.drawable.ic_volume_up);
        } else {
            Iv_volume_image.setImageResource(R.drawable.ic_volume_off);
        }
        Log.e("PROGR_StreamMaxVolume", mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + "");
        Log.e("PROGR_StreamVolume", mgr.getStreamVolume(AudioManager.STREAM_MUSIC) + "");
        // initControls sets the same max and progress again and attaches the listener that writes
        // each bar move to the music stream.
        initControls();
        Iv_volume_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mute only: at volume 0 a tap does nothing. Setting progress to 0 fires
                // onProgressChanged, which sets the stream volume to 0.
                if (mgr.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
                    seekBar.setProgress(0);
                    Iv_volume_image.setImageResource(R.drawable.ic_volume_off);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Builds the title listener and starts the metadata manager singleton on the given address,
     * with a user agent from ExoPlayer's Util. The listener is an inner class, so it writes this
     * DashBoard's label and fields.
     */
    private void SetMetaData(String url)
    {
        Uri uri = Uri.parse(url);

        OnNewMetadataListener onNewMetadataListener = new OnNewMetadataListener() {
            @Override
            public void onNewStreamTitle(String url, String metadata) {
                Log.d("title2", metadata);

                if (metadata.contains("http"))
                {
                    title = metadata.replaceAll("https?://\\S+\\s?", "");
                    Log.d("title", title);
                    if (title.contains("StreamUrl=")) {

                        title = title.replace("StreamUrl=", "");
                        Log.d("title1", title);
                    }
                }

                else if(metadata.contains("StreamUrl="))
                {
                    title=metadata.replace("StreamUrl=","");
                }

                else {
                    title=metadata;
                }

                // Splits at the first hyphen: the left part becomes the artist and the right part
                // the track, both untrimmed until AlbumArtParsing. Example: Band - Tune gives
                // "Band " and " Tune". A title with no hyphen clears the label and requests no
                // art.
                if (title.contains("-")) {
                    artist_name = title.substring(0, title.indexOf('-'));
                    album_name = title.substring(title.indexOf('-') + 1, title.length());

                    Song_Name.setText(title);


                    // The ampersand test looks at the whole title, but the cut applies to
                    // artist_name after its first ampersand. If the ampersand sits only in the
                    // track part, indexOf returns -1, the cut starts at 0 and artist_name stays
                    // unchanged. Example: A & B - Tune gives " B ".
                    if (title.contains("&")) {

                        artist_name = artist_name.substring(artist_name.indexOf('&') + 1, artist_name.length());
                        Log.d("artist_nameds", artist_name);


                    } else if (title.contains(",")) {
                        // The comma case takes everything before the first comma of the whole
                        // title. Example: X, Y - Tune gives X.
                        artist_name = title.substring(0, title.indexOf(','));
                        Log.d("artistname", artist_name);


                    } else if (artist_name.contains("and")) {
                        // Cuts after the first "and" in the artist part, matched as a plain
                        // substring. Example: Tom and Jerry - Tune gives " Jerry ".
                        artist_name = artist_name.substring(artist_name.indexOf("and") + 3, artist_name.length());
                        Log.d("artistname", artist_name);

                    }


                    try {
                        // UTF-8 support is required of every Java platform, so URLEncoder's
                        // checked exception is not expected here.
                        AlbumArtParsing(artist_name, album_name);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }
                else {
                    Song_Name.setText("");
                }

            }

            @Override
            public void onNewHeaders(String id, List<String> icy_notice1, List<String> icy_notice2, List<String> icy_name, List<String> icy_genre, List<String> icy_url) {}




        };

        AudiostreamMetadataManager audiostreamMetadataManager = AudiostreamMetadataManager.getInstance();
        audiostreamMetadataManager.setUri(uri)
                .setOnNewMetadataListener(onNewMetadataListener)
                .setUserAgent(Util.getUserAgent(this, "PlayerActivity"))
                .start();
    }

    /**
     * Queues an artist.getinfo GET for the trimmed, URL-encoded artist on a Volley queue created
     * for this call. The JSON response fills Artist_Image, and errors change nothing, so the
     * previous picture stays.
     */
    private void AlbumArtParsing(String artist_name, String album_name) throws UnsupportedEncodingException {
        RequestQueue volleyRequest;

        volleyRequest = Volley.newRequestQueue(this);
        artist_name =artist_name.trim();
        album_name = album_name.trim();
        // URLEncoder turns spaces into plus signs and percent-escapes reserved characters: Tom
        // Jerry becomes Tom+Jerry.
        String ArtistNameEncoded = URLEncoder.encode(artist_name, "UTF-8");
        String AlbumNameEncoded = URLEncoder.encode(album_name, "UTF-8");

        String url = "http://ws.audioscrobbler.com/2.0/?method=artist.getinfo&api_key=YOUR_LASTFM_API_KEY&artist=" + ArtistNameEncoded + "&format=json";
        // The request URL carries the API key, so only the artist query is logged
        System.out.println("---apiUrl----" + ArtistNameEncoded);
        Log.d("apiUrl", ArtistNameEncoded);
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Reads the artist object and then its image array. getJSONObject(4) takes the
                    // fifth entry; a missing key or a shorter array throws JSONException, which is
                    // caught below and leaves the image unchanged.
                    JSONObject jsonobj = new JSONObject(response.getString("artist"));
                    JSONArray jsonarr = new JSONArray(jsonobj.getString("image"));
                    String artist_image = jsonarr.getJSONObject(4).getString("#text");

                    // An empty #text falls back to the bundled home_logo; any other value is
                    // loaded as an image URL.
                    if (artist_image.equalsIgnoreCase("")) {
                        Picasso.with(DashBoard.this)
                                .load(R.drawable.home_logo)
                                .into(Artist_Image);

                    } else {
                        System.out.println("----arr_images inside---" + artist_image);
                        if (artist_image.isEmpty()) {
                            try {

                                Picasso.with(DashBoard.this)
                                        .load(R.drawable.home_logo)
                                        .into(Artist_Image);

                            } catch (OutOfMemoryError exception) {
                                System.out.println(exception);
                            }

                        } else {

                            System.out.println("---album_image----" + artist_image);
                            if (artist_image.equalsIgnoreCase("") || artist_image == null) {

                                try {
                                    Picasso.with(DashBoard.this)
                                            .load(R.drawable.home_logo)
                                            .into(Artist_Image);

                                } catch (OutOfMemoryError exception) {
                                    System.out.println(exception);
                                }

                            } else {


                                try {

                                    // Picasso loads asynchronously into the view, and a newer load
                                    // into the same view replaces one still pending. An
                                    // OutOfMemoryError is caught and printed so the callback
                                    // returns normally.
                                    Picasso.with(DashBoard.this)
                                            .load(artist_image)
                                            .into(Artist_Image);

                                    Picasso.with(DashBoard.this)
                                            .load(artist_image)
                                            .into(Artist_Image);

                                } catch (OutOfMemoryError exception) {
                                    System.out.println(exception);
                                }

                            }
                        }


                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Network and HTTP errors are ignored; the current picture stays.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        volleyRequest.add(objectRequest);
    }





    /**
     * Binds the seek bar to the music stream. The try block covers only this setup, not the later
     * listener calls.
     */
    private void initControls() {
        try {
            seekBar.setMax(mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            seekBar.setProgress(mgr
                    .getStreamVolume(AudioManager.STREAM_MUSIC));

            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar bar) {
                            int progress = bar.getProgress();
                            Log.e("PROG", progress + "");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar bar) {
                            int progress = bar.getProgress();
                            Log.e("PROG", progress + "");


                        }

                        @Override
                        public void onProgressChanged(SeekBar bar, int progress,
                                                      boolean fromUser) {
                            // Each progress value becomes the music volume directly. Flags 0 means
                            // no system volume panel and no sound, and the icon follows the same
                            // zero test used in onCreate.
                            mgr.setStreamVolume(AudioManager.STREAM_MUSIC,
                                    progress, 0);
                            Log.e("PROGRESS", progress + "");

                            if (progress > 0) {
                                Iv_volume_image.setImageResource(R.drawable.ic_volume_up);
                            } else {
                                Iv_volume_image.setImageResource(R.drawable.ic_volume_off);
                            }
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same binding as initControls for any stream type, but every change passes FLAG_PLAY_SOUND,
     * which plays a short tone at the new volume.
     */
    private void initBar(SeekBar bar, final int stream) {
        bar.setMax(mgr.getStreamMaxVolume(stream));
        bar.setProgress(mgr.getStreamVolume(stream));

        bar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress,
                                                  boolean fromUser) {
                        mgr.setStreamVolume(stream, progress,
                                AudioManager.FLAG_PLAY_SOUND);
                    }
                });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with listen and registerReceiver in onCreate.
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        unregisterReceiver(receiver1);
    }

    /**
     * Cancels notification id 1, the same id MainActivity cancels at shutdown.
     */
    public void clearNotification() {
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(1);
    }

    /**
     * Each volume key steps the seek bar by one and returns true, which consumes the key; the
     * bar's listener then sets the stream. Example: with a maximum of 15, progress 15 stays at 15
     * on volume up, and progress 0 stays at 0 on volume down. All other keys get the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            int index = seekBar.getProgress();
            int maxvolume=mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            Log.d("volume",""+maxvolume);
            if (index==maxvolume) {
                seekBar.setProgress(index);
            }
            else {
                seekBar.setProgress(index + 1);
            }

            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            int index = seekBar.getProgress();
            if (index==0) {
                seekBar.setProgress(index);

            }
            else {
                seekBar.setProgress(index - 1);

            }


            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 200 sets the flags, reading the first two results in order, so that
        // request must ask for two permissions. For any other code the flags keep their previous
        // values, which start false, and the screen finishes if either flag is false.
        switch (requestCode) {
            case 200:
                permissionToRecordAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                permissionToWriteAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                break;
        }
        if (!permissionToRecordAccepted) super.finish();
        if (!permissionToWriteAccepted) super.finish();

    }

    /**
     * Sends one plain-text string, the subject and body joined, through the system chooser. The
     * body carries a store listing link built from this app's package name.
     */
    public void openAndroidBottomMenu() {
        final String appPackageName = this.getPackageName(); // package name of the app
        String intentSubject = "I am listening to " + getString(R.string.app_name);
        String intentBody = " Radio. Download this app and enjoy daily. App Link : https://play.google.com/store/apps/details?id=" + appPackageName;

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, intentSubject + intentBody);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }



    /**
     * Ringing and off-hook pause only when a player exists. Idle restarts playback only when a
     * call paused it while it was playing, so a stream that the user paused stays paused.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        // Field of the listener object, so it persists across call state changes. True means a
        // call interrupted playback that should resume at idle.
        boolean pausedByCall;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if(state==TelephonyManager.CALL_STATE_RINGING) {
                Log.i("Log", "State : RING RING");
                if (ExoService.exoPlayer != null) {
                    // OR keeps an earlier true. Example: while playing, ringing sets it true and
                    // play_chck false, and the later off-hook ORs in false so it stays true. A
                    // call that comes while the user has paused leaves it false.
                    pausedByCall |= play_chck;
                    ExoService.getInstance().pause();
                    play.setImageResource(R.drawable.ic_play_circle_outline);


                    Intent intent = new Intent(DashBoard.this, Notification_Serviceplay.class);
                    intent.setAction(ACTION_ENABLE_STICKING);
                    startService(intent);
                    play_chck = false;
                }

            }
            if(state==TelephonyManager.CALL_STATE_OFFHOOK) {
                Log.i("Log", "State : OFFHOOK");
                if (ExoService.exoPlayer != null) {
                    pausedByCall |= play_chck;
                    ExoService.getInstance().pause();

                    play.setImageResource(R.drawable.ic_play_circle_outline);

                    Intent intent = new Intent(DashBoard.this, Notification_Serviceplay.class);
                    intent.setAction(ACTION_ENABLE_STICKING);
                    startService(intent);
                    play_chck = false;
                }
            }



             if(state==TelephonyManager.CALL_STATE_IDLE) {
                 Log.i("Log", "State : IDLE");
                 // Resume repeats the play button's start path, including a new initialize with
                 // Url. The flag is cleared first, so a second idle event does nothing.
                 if (ExoService.exoPlayer != null && pausedByCall) {
                          pausedByCall = false;
                          play.setImageResource(R.drawable.ic_pause_circle_outline);


                    Intent i = new Intent(DashBoard.this, ExoService.class);
                    i.setAction(ACTION_ENABLE_STICKING);
                    startService(i);
                    ExoService.initialize(getApplicationContext(), Url);

                    Intent intent = new Intent(DashBoard.this, Notification_Serviceplay.class);
                    intent.setAction(ACTION_ENABLE_STICKING);
                    startService(intent);

                    play_chck = true;

                 }
            }

        }
    };


}
