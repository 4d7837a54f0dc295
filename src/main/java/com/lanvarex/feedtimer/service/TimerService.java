/*
 * Handles one short command per start intent and keeps no state between commands.
 * SHOW_NOTIFICATION posts an ongoing notification whose chronometer counts from the stored start
 * time. END_FEEDING records the end time and removes that notification. All data it reads or
 * writes lives in the default SharedPreferences under MainActivity's keys. Each command stops the
 * service for its startId, and START_NOT_STICKY keeps the system from restarting it after it is
 * killed.
 */
package com.lanvarex.feedtimer.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.lanvarex.feedtimer.R;
import com.lanvarex.feedtimer.activity.MainActivity;
import com.lanvarex.feedtimer.model.FeedingEvent;

import trikita.log.Log;

/**
 * Shows the feeding that runs while MainActivity is away, and ends it from the notification: the
 * end time is left in the default preferences, where MainActivity stores the feeding on its next
 * start or resume.
 */
public class TimerService extends Service {
    private final String TAG = getClass().getSimpleName();
    public static final String SHOW_NOTIFICATION = "show_notification";
    public static final String END_FEEDING = "end_feeding";
    private static final String CHANNEL_ID = "feeding";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches neither branch, so the command only
        // stops the service.
        String action = (intent != null) ? intent.getAction() : null;
        Log.i(TAG, "onStartCommand: " + action);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (SHOW_NOTIFICATION.equals(action)) {
            // KindOf.toString reads its label through FeedingEvent's static context, which may be
            // unset in this process. So it is set before the content text is built.
            FeedingEvent.setStaticContext(getApplicationContext());
            // getEnumByName uses valueOf, so the stored string must be an exact enum name. A
            // missing key falls back to UNKNOWN.
            FeedingEvent.KindOf kindOf = FeedingEvent.KindOf.getEnumByName(
                    prefs.getString(MainActivity.BREAST, FeedingEvent.KindOf.UNKNOWN.name()));
            // Channels exist only from Android O on. Creating the same channel id on every show
            // updates the existing channel rather than adding another.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
            PendingIntent open = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            // The End action sends END_FEEDING back into this same service.
            PendingIntent end = PendingIntent.getService(this, 0,
                    new Intent(this, TimerService.class).setAction(END_FEEDING),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // setWhen together with setUsesChronometer makes the notification count up from the
            // stored START_TIME, or from now when none is stored.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_timer_white_24dp)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(kindOf.toString())
                    .setWhen(prefs.getLong(MainActivity.START_TIME, System.currentTimeMillis()))
                    .setUsesChronometer(true)
                    .setOngoing(true)
                    .setContentIntent(open)
                    .addAction(R.drawable.ic_check_circle_white_24dp, getString(R.string.end_feeding), end);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } else if (END_FEEDING.equals(action)) {
            // CHRON_BASE is reset to 0 alongside the end time. apply writes asynchronously, so the
            // values reach disk after this method returns.
            prefs.edit()
                    .putLong(MainActivity.END_TIME, System.currentTimeMillis())
                    .putLong(MainActivity.CHRON_BASE, 0)
                    .apply();
            notificationManager.cancel(NOTIFICATION_ID);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
