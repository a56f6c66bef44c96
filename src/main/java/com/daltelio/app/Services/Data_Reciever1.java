/*
 * Toggles radio playback from a broadcast, using DashBoard.play_chck as the shared playing flag.
 * When playing, it pauses ExoService and shows the play icon. Otherwise it starts ExoService to
 * prepare and play the station. Either way it restarts Notification_Serviceplay so its foreground
 * notification is rebuilt.
 */
package com.daltelio.app.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltelio.app.DashBoard;
import com.daltelio.app.R;

public class Data_Reciever1 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (DashBoard.play_chck) {
            DashBoard.play.setImageResource(R.drawable.ic_play_circle_outline);
            ExoService.getInstance().pause();
            Intent intent1 = new Intent(context, Notification_Serviceplay.class);
            intent1.setAction(DashBoard.ACTION_ENABLE_STICKING);
            context.startService(intent1);
            // Flipped last, and the notification reads this flag to pick its button icon.
            DashBoard.play_chck = false;
        }else {
            DashBoard.play.setImageResource(R.drawable.ic_pause_circle_outline);
            Intent intent2 = new Intent(context, ExoService.class);
            intent2.setAction(DashBoard.ACTION_ENABLE_STICKING);
            context.startService(intent2);
            Intent intent3 = new Intent(context, Notification_Serviceplay.class);
            intent3.setAction(DashBoard.ACTION_ENABLE_STICKING);
            context.startService(intent3);
            DashBoard.play_chck = true;
        }
    }
}
