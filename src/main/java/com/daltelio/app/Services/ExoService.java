package com.daltelio.app.Services;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.daltelio.app.DashBoard;
import com.daltelio.app.R;

@SuppressLint("Registered")
public class ExoService extends Service {

    private static ExoService service;
    static ProgressTask task;
    private static String station;
    public static SimpleExoPlayer exoPlayer;
    CharSequence name = "my_channel";
    static RemoteViews remoteViews;
    public static final String RECIEVER_PLAYER_ESCUCHANDO = "player1";
    public static final String ACTION_STOP = "com.sekhontech.daltelio.action.PAUSE";
    PendingIntent pendingLayoutIntent;
    // Static like the player, as pause() runs on getInstance() and not on the started service.
    private static WifiManager.WifiLock wifiLock;
    private static Context context;
    private static Uri uri;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart by the system delivers a null intent, so action is null and neither
        // branch runs.
        final String action = intent == null ? null : intent.getAction();
        Log.d("APP", "service action:" + action);
        if (DashBoard.ACTION_ENABLE_STICKING.equals(action)) {
            // Each enable start runs a new task, which prepares the player again from the current
            // station.
            task = new ProgressTask();
            task.execute();
        } else if (DashBoard.ACTION_DISABLE_STICKING.equals(action)) {
            stopForeground(true);
            stopSelf();
        }
        // Using START_STICKY to make sure that the service getting stopped unexpectedly is recreated
        return START_STICKY;
    }

    /**
     * Only stores the values. Playback starts with the next enable start command.
     */
    public static void initialize(Context cntx, String StationURI) {
        context = cntx;
        station = StationURI;
        Log.e("inwhich","");

    }

    public static ExoService getInstance() {
        if (service == null) {
            service = new ExoService();
        }
        return service;
    }

    public String getPlayingRadioStation() {
        return station;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        DefaultLoadControl loadControl = new DefaultLoadControl();
        // Built per service instance and kept in the static field, replacing any earlier player.
        exoPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
    }


    /**
     * stop() drops the prepared media and the Wi-Fi lock is let go, so resuming goes through a new
     * enable start, which prepares again and takes the lock again.
     */
    public void pause() {
        if (exoPlayer != null) {
            exoPlayer.stop();
        }
        if (wifiLock != null) {
            wifiLock.release();
        }
    }

    public void start() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }
        if (wifiLock != null) {
            wifiLock.release();
        }
        stopForeground(true);
        stopSelf();
        stopService(new Intent(this, ExoService.class));
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
        Log.e("Destroyed","Called");
    }

    @SuppressLint("WifiManagerPotentialLeak")
    private class ProgressTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(final String... args) {
            uri = Uri.parse(station);
            try {
                // Settings for exoPlayer
                // Produces DataSource instances through which media data is loaded.
                DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, getString(R.string.app_name)), bandwidthMeter);
                // Produces Extractor instances for parsing the media data.
                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                // This is the MediaSource representing the media to be played.
                ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(uri);
                // HLS streams are not prepared here
                if (!station.endsWith(".m3u8")) {
                    // Prepare the player with the source, on the thread that the player belongs to.
                    new Handler(exoPlayer.getApplicationLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            exoPlayer.prepare(audioSource);
                        }
                    });
                }
            } catch (IllegalArgumentException | SecurityException | IllegalStateException ex) {
                // Nothing was prepared, so onPostExecute takes no Wi-Fi lock and requests no play.
                return false;
            }
            return true;
        }

        @SuppressLint("WifiManagerPotentialLeak")
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // A full-mode lock keeps Wi-Fi up for streaming while the device sleeps. One lock,
                // not counted, serves every task run, so a single release lets it go.
                if (wifiLock == null) {
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "RadiophonyLock");
                    wifiLock.setReferenceCounted(false);
                }
                wifiLock.acquire();
                exoPlayer.setPlayWhenReady(true);
            }
        }
    }

    public void stop() {
        // Acts only while playWhenReady is set. Afterwards exoPlayer is null, so pause and start
        // do nothing until onCreate builds a new player.
        if (exoPlayer != null && exoPlayer.getPlayWhenReady()) {
                exoPlayer.stop();
                exoPlayer.release();
                exoPlayer = null;
                wifiLock.release();
                stopForeground(true);
        }
    }

}
