/*
 * On each alarm broadcast, reads the daily verse list from AppHelper and, if it has entries, posts
 * notification 3010 on the "daily" channel. The title joins the daily title string with a
 * reference built from entries 3, 5 and 4, and the body shows entry 1 in full. A tap starts
 * SplashActivity with ExtraData "Daily", which the start screen stores for Home.
 */
package bible.commentary;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

/**
 * Receives the daily alarm and posts the verse of the day; a tap opens the start with the Daily
 * command.
 */
public class ProsperDaughters extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ArrayList<String> daily = AppHelper.INSTANCE.getDailyVerse(context);
        // An empty list posts nothing; a list with entries must hold at least six, since index 5
        // is read below.
        if (daily.isEmpty()) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating one that already exists is allowed, so this
        // can run on every alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("daily", context.getString(R.string.channel_daily),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // NEW_TASK is needed because a receiver's context has no task of its own to start an
        // activity in.
        Intent open = new Intent(context, SplashActivity.class).putExtra("ExtraData", "Daily")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Uses the same number as the notification id; FLAG_UPDATE_CURRENT replaces the extras of
        // a pending intent already made for it.
        PendingIntent tap = PendingIntent.getActivity(context, 3010, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String reference = daily.get(3) + " " + daily.get(5) + ":" + daily.get(4);
        manager.notify(3010, new NotificationCompat.Builder(context, "daily")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.daily_title) + ": " + reference)
                .setContentText(daily.get(1))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(daily.get(1)))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }
}
