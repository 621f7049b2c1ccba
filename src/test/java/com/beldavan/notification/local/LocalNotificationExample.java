/*
 * Runs the notification plug-in end to end under Robolectric and prints the results without
 * asserting anything. It launches UnityPlayerActivity so that UnityPlayer.currentActivity is set
 * before any LocalNotification call. It then schedules two notifications, fires every pending
 * alarm on the shadow AlarmManager and prints what NotificationManager shows. Finally it cancels
 * id 1 and prints again.
 */
package com.beldavan.notification.local;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the game's activity as Unity does, schedules two notifications as the game's
 * scripts would, fires their alarms as Android's alarm service would, prints what is posted, then
 * cancels one. Run with: mvn test -Dtest=LocalNotificationExample
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationExample {

    @Test
    public void run() {
        UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // The delays are in seconds: the test file expects 60 to give a trigger 60000 ms ahead.
        // Ids 1 and 2 are what the printout and the cancel call refer to.
        LocalNotification.setNotification(1, "Daily bonus", "Your free chips are ready", "Bonus", "info", 60, true);
        LocalNotification.setNotification(2, "Bingo night", "A new room has opened", "Rooms", "info", 3600, false);
        System.out.println("scheduled alarms: " + shadowOf(alarmManager).getScheduledAlarms().size());

        // Firing does not advance the clock, so the one-hour alarm is delivered too. Each pass
        // idles the main looper so the receiver posts its notification before the next alarm is
        // taken.
        while (shadowOf(alarmManager).peekNextScheduledAlarm() != null) {
            shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
            shadowOf(Looper.getMainLooper()).idle();
        }
        print("posted", notificationManager);

        LocalNotification.cancelNotification(new int[] {1});
        print("after cancelNotification({1})", notificationManager);
    }

    /**
     * Prints one line per active notification, with the small icon resource id in hex. The example
     * expects the icon to be a resource, since it calls getResId on it.
     */
    private static void print(String heading, NotificationManager notificationManager) {
        System.out.println(heading + ":");
        for (StatusBarNotification shown : notificationManager.getActiveNotifications()) {
            Notification n = shown.getNotification();
            System.out.println("  id " + shown.getId()
                    + ", title '" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "', text '" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + "', sub text '" + n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)
                    + "', small icon 0x" + Integer.toHexString(n.getSmallIcon().getResId()));
        }
    }
}
