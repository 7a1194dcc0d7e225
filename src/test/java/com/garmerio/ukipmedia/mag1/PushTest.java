/*
 * Exercises push end to end against the GCM classes and the local CMS. A launch registers, and the
 * id reaches the CMS with magazine id 1. Later launches post again only after the on-server flag
 * is cleared. A refused registration is undone, and a pushed message becomes a notification.
 * deliverToService plays the system by starting the service the receiver asked for, and tearDown
 * puts back the static Build.GCM_URL that one test overrides.
 */
package com.garmerio.ukipmedia.mag1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public final AppTestSupport support = new AppTestSupport();
    /**
     * Saved per instance so tearDown can restore the static; otherwise later tests would keep
     * posting to the refusing endpoint.
     */
    private final String gcmUrl = Build.GCM_URL;

    @After
    public void tearDown() {
        Build.GCM_URL = gcmUrl;
    }

    /** Plays the device: starts the service that GCMReceiver asked for with the push intent. */
    private void deliverToService() {
        // The receiver only requests the service, so the test takes that pending start and checks
        // that it targets GCMIntentService.
        Intent intent = shadowOf(AppTestSupport.app()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
        // handleIntent runs onHandleIntent synchronously; runTasks then lets any work it queued
        // finish before asserting.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
        support.runTasks();
    }

    @Test
    public void launchRegistersWithPushServiceAndCms() {
        Context app = AppTestSupport.app();
        support.launch();
        deliverToService();
        String regId = GCMRegistrar.getRegistrationId(app);
        assertFalse(regId.isEmpty());
        Map<String, String> registration = support.cms.getRegistrations().get(0);
        assertEquals(regId, registration.get("token"));
        assertEquals("1", registration.get("magazineID"));
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));

        // With the on-server flag still set, a second launch must not post again.
        support.launch();
        assertEquals(1, support.cms.getRegistrations().size());

        // Clearing the flag makes the next launch re-send the same stored id rather than a new
        // one.
        GCMRegistrar.setRegisteredOnServer(app, false);
        support.launch();
        assertEquals(2, support.cms.getRegistrations().size());
        assertEquals(regId, support.cms.getRegistrations().get(1).get("token"));
    }

    @Test
    public void refusedRegistrationUnregisters() {
        // The CMS refuses this endpoint, and the app must then unregister, which clears both the
        // id and the flag.
        Build.GCM_URL = "http://magazines.example/api/push/refused";
        support.launch();
        deliverToService();
        assertTrue(support.cms.getRegistrations().isEmpty());
        assertEquals("", GCMRegistrar.getRegistrationId(AppTestSupport.app()));
        assertFalse(GCMRegistrar.isRegisteredOnServer(AppTestSupport.app()));
    }

    @Test
    public void pushMessageBecomesNotificationOpeningTheApp() {
        Context app = AppTestSupport.app();
        // A broadcast with the RECEIVE action mimics a delivered message; idle lets the receiver
        // run and request the service.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "A new issue is out"));
        AppTestSupport.idle();
        deliverToService();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message extra becomes the notification text, and tapping the notification opens
        // MainActivity.
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("A new issue is out", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
