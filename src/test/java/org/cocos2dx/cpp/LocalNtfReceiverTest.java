/*
 * Robolectric tests for LocalNtfReceiver: each notice is sent as a broadcast carrying title, text
 * and an optional notifyId, and the main looper is then idled so the receiver has run before the
 * notification manager is checked. With the app's process marked cached, notices are expected to
 * be posted; with the process list left as Robolectric sets it, they are expected to be dropped.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNtfReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    private void notice(String title, String text, Integer notifyId) {
        Intent intent = new Intent(app, LocalNtfReceiver.class).putExtra("title", title).putExtra("text", text);
        if (notifyId != null) {
            intent.putExtra("notifyId", notifyId);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void postsNoticesInTheBackground() {
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        // Not IMPORTANCE_FOREGROUND, so AppActivity.isRunningForeground returns false for this
        // process list.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));

        notice("Energy full", "Come back and play", 7);
        notice("Gift", "A present waits", null);
        notice("Second gift", "Another present", null);

        // Two, not three: the notices without a notifyId are expected to share id 0, so the second
        // gift replaces the first, while the energy notice keeps id 7.
        assertEquals(2, shadowOf(manager).size());
        Notification energy = shadowOf(manager).getNotification(7);
        assertEquals("Energy full", title(energy));
        assertEquals("Come back and play", energy.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("my_channel_01", energy.getChannelId());
        assertEquals("Notice", manager.getNotificationChannel("my_channel_01").getName());
        int icon = app.getResources().getIdentifier("notification_icon", "drawable", app.getPackageName());
        // getIdentifier gives 0 when no such drawable exists, so this check stops the next
        // assertion from passing on a missing icon.
        assertNotEquals(0, icon);
        assertEquals(icon, energy.getSmallIcon().getResId());
        assertEquals(AppActivity.class.getName(),
                shadowOf(energy.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Second gift", title(shadowOf(manager).getNotification(0)));
    }

    @Test
    public void dropsNoticesInTheForeground() {
        notice("Energy full", "Come back and play", 7);
        assertEquals(0, shadowOf(manager).size());
    }
}
