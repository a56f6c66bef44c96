/*
 * Launcher screen with two links. One opens DashBoard; the other opens WebViewActivity and passes
 * the station site address under the extra key Url. Back presses go to a confirmation dialog, and
 * its Yes path runs the shutdown steps and then ends the process with System.exit(0).
 */
package com.daltelio.app;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.daltelio.app.Services.Data_Reciever1;
import com.daltelio.app.Services.ExoService;
import com.daltelio.app.Services.Notification_Serviceplay;

/**
 * Launcher screen. It owns the Data_Reciever1 registration and the shutdown steps. Both the exit
 * dialog and onDestroy, unless a configuration change recreates the screen, stop the player
 * service, send the disable action to the notification service and cancel notification 1.
 */
public class MainActivity extends AppCompatActivity {
    TextView Radio, Website;
    Data_Reciever1 receiver1;
    /**
     * Action that the Data_Reciever1 registration matches. It differs from DashBoard's Player1, so
     * each screen's receiver gets only the broadcasts sent with its own action.
     */
    public static final String RECIEVER_NOTI_PLAYPAUSE = "Player";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Website = findViewById(R.id.website);
        Radio = findViewById(R.id.radio);

        // Registered here and unregistered in onDestroy.
        receiver1 = new Data_Reciever1();
        IntentFilter intentf = new IntentFilter(RECIEVER_NOTI_PLAYPAUSE);
        registerReceiver(receiver1, intentf);

        Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), DashBoard.class);
                startActivity(i);
            }
        });

        Website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), WebViewActivity.class);
                i.putExtra("Url", "https://www.radio.example/");
                startActivity(i);
            }
        });


    }

    @Override
    public void onBackPressed() {
        // Replaces the default finish, so Back never leaves this screen without going through the
        // dialog.
        CloseApp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver1);
        // A configuration change, such as a rotation, recreates the launcher: playback goes on.
        if (isChangingConfigurations()) {
            return;
        }
        // Same steps as the dialog's Yes path, run here when the launcher is destroyed for any
        // reason other than a configuration change.
        Intent ik = new Intent(getApplicationContext(), ExoService.class);
        stopService(ik);

        Intent intent1 = new Intent(getApplicationContext(), Notification_Serviceplay.class);
        intent1.setAction(DashBoard.ACTION_DISABLE_STICKING);
        startService(intent1);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }

    private void CloseApp() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Not cancelable: Back and taps outside the dialog cannot dismiss it, so only Yes or No
        // closes it.
        alertDialogBuilder.setMessage(("Do you want to close this application ?"))
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // finish only requests the close, so the steps below still run at
                                // once inside this click handler. System.exit(0) then ends the
                                // whole process.
                                MainActivity.this.finish();
                                Intent ik = new Intent(getApplicationContext(), ExoService.class);
                                stopService(ik);

                                Intent intent1 = new Intent(getApplicationContext(), Notification_Serviceplay.class);
                                intent1.setAction(DashBoard.ACTION_DISABLE_STICKING);
                                startService(intent1);

                                unregisterReceiver(receiver1);
                                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                notificationManager.cancel(1);



                                System.exit(0);


                            }
                        })

                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle(("Example Radio"));
        alertDialog.show();
    }


}
