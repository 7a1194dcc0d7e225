/*
 * Receives the push service's callbacks: a new registration id is handed to RegisterGCMTask, and
 * each incoming message becomes a status-bar notification whose tap brings MainActivity forward.
 */
package com.garmerio.ukipmedia.mag1;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

    @Override
    protected void onRegistered(Context context, String registrationId) {
        RegisterGCMTask reg = new RegisterGCMTask();
        // The context is set before execute so the task already has it when it runs.
        reg.setContext(context);
        reg.execute(registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        Intent intent2 = new Intent(context, MainActivity.class);
        // REORDER_TO_FRONT brings a running MainActivity to the top instead of stacking a second
        // copy of it.
        intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent2,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.ic_launcher, message,
                System.currentTimeMillis());
        notification.setLatestEventInfo(context, context.getString(R.string.app_name), message,
                pIntent);
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Because the id is always 1, each new message replaces the notification of the one
        // before.
        mNotificationManager.notify(1, notification);
    }
}
