/*
 * Runs the same play/pause toggle as Data_Reciever1, driven by DashBoard.play_chck, then sends a
 * "Player" broadcast, the action the notification's play/pause button also sends.
 */
package com.daltelio.app.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltelio.app.DashBoard;
import com.daltelio.app.R;

public class Data_Reciver2 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (DashBoard.play_chck) {
            DashBoard.play.setImageResource(R.drawable.ic_play_circle_outline);
            ExoService.getInstance().pause();
            Intent intent1 = new Intent(context, Notification_Serviceplay.class);
            intent1.setAction(DashBoard.ACTION_ENABLE_STICKING);
            context.startService(intent1);
            DashBoard.play_chck = false;
        }else {
            DashBoard.play.setImageResource(R.drawable.ic_pause_circle_outline);
            // Resuming goes through an enable start, because ExoService only prepares the station
            // and requests play when started with ACTION_ENABLE_STICKING.
            Intent intent2 = new Intent(context, ExoService.class);
            intent2.setAction(DashBoard.ACTION_ENABLE_STICKING);
            context.startService(intent2);
            Intent intent3 = new Intent(context, Notification_Serviceplay.class);
            intent3.setAction(DashBoard.ACTION_ENABLE_STICKING);
            context.startService(intent3);
            DashBoard.play_chck = true;
        }
        // Sent after either branch, once play_chck holds its new value.
        Intent intent4 = new Intent("Player");
        context.sendBroadcast(intent4);
    }
}
