/*
 * Runs the player's foreground notification. An enable start builds a custom layout whose tap
 * reopens DashBoard and whose play/pause button fires the "Player" broadcast. It picks that
 * button's icon from DashBoard.play_chck and posts the result as a foreground notification, while
 * a disable start removes it and stops the service. The receivers restart this service after each
 * toggle so the icon is rebuilt.
 */
package com.daltelio.app.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.daltelio.app.DashBoard;
import com.daltelio.app.R;

public class Notification_Serviceplay extends Service {

    Notification foregroundNote;
    /**
     * Shared by the channel created on Android O and later and by the builder, so notifications
     * land in that channel.
     */
    String CHANNEL_ID = "my_channel_01";
    CharSequence name = "my_channel";
    /**
     * Holds the most recently built notification.
     */
    public static Notification notification;
    String Description = "This is my channel";
    PendingIntent pendingLayoutIntent;
    NotificationCompat.Builder builder;
    public static String data;
    public static Notification_Serviceplay service;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    public static Notification_Serviceplay getInstance() {
        if (service == null) {
            service = new Notification_Serviceplay();
        }
        return service;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart may deliver a null intent, which leaves the action null so neither
        // branch runs.
        final String action = intent == null ? null : intent.getAction();
        Log.d("APP", "service action:" + action);
        if (DashBoard.ACTION_ENABLE_STICKING.equals(action)) {
            CustomNotification();
        } else if (DashBoard.ACTION_DISABLE_STICKING.equals(action)) {
            // Passing true removes the notification as well as leaving the foreground state.
            stopForeground(true);
            stopSelf();
        }

        // Using START_STICKY to make sure that the service getting stopped unexpectedly is recreated
        return START_STICKY;
    }

    public void CustomNotification() {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.player_noti_layout);
        Intent notificationIntent = new Intent(getApplicationContext(), DashBoard.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification body brings DashBoard forward, with CLEAR_TOP and SINGLE_TOP
        // reusing an existing instance rather than stacking a new one.
        pendingLayoutIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Intent btnClick = new Intent("Player");
        btnClick.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, btnClick, 0);

        BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        // Shows pause while playing and play while stopped, mirroring the flag the receivers flip.
        if (DashBoard.play_chck) {
            remoteViews.setImageViewResource(R.id.iv_playpause, R.drawable.ic_pause_not);
        } else {
            remoteViews.setImageViewResource(R.id.iv_playpause, R.drawable.ic_play_not);
        }

        remoteViews.setImageViewResource(R.id.iv_station_img, R.drawable.logo);
        remoteViews.setOnClickPendingIntent(R.id.iv_playpause, pi);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Low importance on O and later, and low priority below O, keep the notification silent.
        int importance = NotificationManager.IMPORTANCE_LOW;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Configure the notification channel.
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(false);
            mChannel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo_transparent)

                .setAutoCancel(true)
                .setOngoing(true)
                .setContent(remoteViews)
                .setPriority(Notification.PRIORITY_LOW)
                .setContentIntent(pendingLayoutIntent);

        notification = builder.build();
        // Id 1 is the same id that ExoService.onDestroy cancels, so destroying the player clears
        // this notification.
        startForeground(1, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
