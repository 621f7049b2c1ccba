/*
 * Checks LocalNotification's static scheduling and cancelling API and its broadcast receiver
 * through Robolectric shadows. Before each test a fresh UnityPlayerActivity is launched, which
 * sets UnityPlayer.currentActivity. The API needs that activity: with it null, nothing is
 * scheduled. Alarms are never waited for; the helpers fire them by hand and idle the main looper
 * so the receiver posts. Results are read back as the ids shown by NotificationManager and as the
 * request codes of the scheduled PendingIntents.
 */
package com.beldavan.notification.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.beldavan.casinogame_bingo.resources.R;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    private UnityPlayerActivity activity;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void launchGame() {
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Every scheduled id gets a 60-second delay and texts ending in its own id, so a shown
     * notification can be matched back to the id that made it.
     */
    private void schedule(int... ids) {
        for (int id : ids)
            LocalNotification.setNotification(id, "title " + id, "text " + id, "sub " + id, "info " + id, 60, false);
    }

    /**
     * Fires alarms one at a time until none is left, whatever their trigger times.
     */
    private void fireAll() {
        while (alarms.peekNextScheduledAlarm() != null) {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<Integer> shownIds() {
        List<Integer> ids = new ArrayList<>();
        for (StatusBarNotification shown : notifications.getActiveNotifications())
            ids.add(shown.getId());
        return ids;
    }

    /**
     * Reads each pending id from the PendingIntent request code. This holds only while the plug-in
     * uses the notification id as that request code.
     */
    private List<Integer> pendingIds() {
        List<Integer> ids = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
            ids.add(shadowOf(alarm.operation).getRequestCode());
        return ids;
    }

    /** Each id is both shown and scheduled again. */
    private void showAndSchedule(int... ids) {
        // After fireAll no alarms remain, so the second schedule gives each id a fresh alarm as
        // well as a shown notification. This lets the cancel tests tell removal of one from the
        // other.
        schedule(ids);
        fireAll();
        schedule(ids);
    }

    @Test
    public void setNotificationSchedulesAnExactAlarmThatPostsTheNotification() {
        long before = System.currentTimeMillis();
        LocalNotification.setNotification(7, "Bonus", "Chips are ready", "Daily", "info", 60, false);

        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // A window length of 0 means an exact alarm rather than an inexact batch.
        assertEquals(0, alarm.getWindowLengthMs());
        // The trigger must lie 60000 ms past the clock read before the call and at most 60000 ms
        // past the clock read after it.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);

        fireAll();
        assertEquals(1, notifications.getActiveNotifications().length);
        StatusBarNotification shown = notifications.getActiveNotifications()[0];
        Notification n = shown.getNotification();
        assertEquals(7, shown.getId());
        assertEquals("Bonus", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Chips are ready", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Daily", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals(R.drawable.app_icon, n.getSmallIcon().getResId());
        assertEquals("notification_channel", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Tapping the notification must reopen the game's launcher activity.
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, opens.getAction());
        assertTrue(opens.hasCategory(Intent.CATEGORY_LAUNCHER));

        // A 30-day delay is more milliseconds than an int holds.
        before = System.currentTimeMillis();
        // 30 * 24 * 3600 = 2,592,000 seconds fits in an int. Times 1000 that is 2,592,000,000 ms,
        // above Integer.MAX_VALUE (2,147,483,647), so the long arithmetic in the assertion catches
        // a conversion done in int. Id 7's alarm has already fired, so the next alarm peeked is id
        // 8's.
        LocalNotification.setNotification(8, "Bonus", "Chips are ready", "Daily", "info", 30 * 24 * 3600, false);
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() >= before + 30L * 24 * 3600 * 1000);
    }

    @Test
    public void cancelNotificationAllClearsEveryShownNotification() {
        schedule(1, 2);
        fireAll();
        LocalNotification.cancelNotificationAll();
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void cancelNotificationRemovesThatShownNotificationAndItsAlarm() {
        showAndSchedule(1, 2);
        // This one call must remove both the shown notification and the pending alarm for id 1,
        // leaving id 2 untouched in each.
        LocalNotification.cancelNotification(1);
        assertEquals(Arrays.asList(2), shownIds());
        assertEquals(Arrays.asList(2), pendingIds());
    }

    @Test
    public void cancelNotificationIdsRemovesEachListedId() {
        showAndSchedule(1, 2, 3);
        LocalNotification.cancelNotification(new int[] {1, 3});
        assertEquals(Arrays.asList(2), shownIds());
        assertEquals(Arrays.asList(2), pendingIds());
    }

    @Test
    public void cancelNotificationScheduleRemovesOnlyThePendingAlarm() {
        showAndSchedule(1);
        // The shown notification must survive; only the alarm goes.
        LocalNotification.cancelNotificationSchedule(1);
        assertEquals(Arrays.asList(1), shownIds());
        assertEquals(Collections.emptyList(), pendingIds());
    }

    @Test
    public void aBroadcastWithoutAPositiveIdPostsNothing() {
        // Delivers broadcasts straight to the receiver: one with no notification_id extra and one
        // with id 0. Neither may post.
        LocalNotification receiver = new LocalNotification();
        receiver.onReceive(activity, new Intent(activity, LocalNotification.class));
        receiver.onReceive(activity, new Intent(activity, LocalNotification.class).putExtra("notification_id", 0));
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void withoutACurrentActivityNothingIsScheduled() {
        // The @Before method launches a new activity, which sets this field again for each test.
        UnityPlayer.currentActivity = null;
        schedule(1);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void belowAndroid8TheNotificationIsPostedThroughNotificationCompat() {
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to 25, below Android 8 (26), so the receiver takes its pre-channel path.
        // The finally block restores the real value even if scheduling throws, so later tests see
        // the normal level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            schedule(5);
            fireAll();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Notification n = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("title 5", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("text 5", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("sub 5", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // Info text is checked only on this path, and it carries the fifth setNotification
        // argument.
        assertEquals("info 5", n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
    }
}
