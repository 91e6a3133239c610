/*
 * Turns a push message into the app's "new pictures" state and a user-visible notification.
 * processPushMessage first sets the update flag in LocalStore. It then builds an intent for
 * MainActivity tagged with OPEN_FROM "check_update", wraps it in a PendingIntent and posts the
 * notification. The message's title and content fields are optional; when either is absent,
 * built-in default text is shown instead.
 */
package com.comm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.comm.util.AppContext;
import com.cyrotor.MainActivity;
import com.cyrotor.util.LocalStore;

import org.json.JSONObject;

/**
 * Handles a push message: the server has new pictures, so the update flag is set and a
 * notification opens the main screen.
 */
public class PushProcessor {

    public static final int NEW_UPDATE_NOTI_ID = 1001;

    public static void processPushMessage(JSONObject message) {
        LocalStore.setRemoteHasUpdate(true);

        Context ctx = AppContext.getContext();
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.putExtra(MainActivity.OPEN_FROM, "check_update");
        // The context comes from AppContext rather than an activity, so the started activity needs
        // a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pending = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle(message.optString("title", "有新图片了"))
                .setContentText(message.optString("content", "点击查看最新图片"))
                .setContentIntent(pending)
                .setAutoCancel(true);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id means a newer push replaces the notification already shown instead of
        // adding a second one.
        nm.notify(NEW_UPDATE_NOTI_ID, builder.build());
    }
}
