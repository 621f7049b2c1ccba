package com.beldavan.notification.local;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class LocalNotification extends BroadcastReceiver {

    // CHANNEL_ID 는 알림 채널(Android 8.0)에서 사용
    // Notification Channels
    private static final String CHANNEL_ID  = "notification_channel";

    // setNotification 함수에서 호출할 때 사용될 구분자 문자열
    private static final String ID          = "notification_id";
    private static final String TITLE       = "notification_title";
    private static final String TEXT        = "notification_text";
    private static final String SUB_TEXT    = "notification_sub_text";
    private static final String INFO        = "notification_info";
    private static final String TIMESTAMP   = "notification_timestamp";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any failure while posting is caught and logged so the broadcast never throws.
        try {
            // intent 으로 전달된 데이터 분석
            Log.d("LocalNotification.onReceive", "LocalNotification.onReceive");
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int notification_id = bundle.getInt(ID);
                // Only positive ids post a notification. getInt returns 0 when the extra is
                // missing, so a bare broadcast does nothing.
                if (notification_id > 0) {
                    // 실행가능한 activity 이름 검색
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES); //Get activities
                    // The first activity declared in the package is taken as the launch target. A
                    // package with no activities throws, and the catch only logs it.
                    String packageActivityName = info.activities[0].name; // skip others, take only first one

                    // 실행 pending intent 생성
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(Intent.ACTION_MAIN);
                    ComponentName componentName = new ComponentName(context.getPackageName(), packageActivityName); // Use context.getPackageName to activity name string
                    resultIntent.setComponent(componentName);

                    resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                    // receiver context, not from an activity.
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, notification_id, resultIntent, 0);

                    // 아이콘 id 수집
                    int drawableApp = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());

                    // 알림 생성
                    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        // The channel takes its name from each notification's title. Creating an
                        // existing channel again only updates its name and description.
                        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, bundle.getString(TITLE), importance);
                        notificationChannel.setDescription(bundle.getString(TEXT));
                        notificationChannel.enableLights(true);
                        // A null sound makes every notification on this channel silent.
                        notificationChannel.setSound(null, null);
                        notificationChannel.setShowBadge(true);
                        notificationChannel.setLightColor(Color.GREEN);
                        notificationManager.createNotificationChannel(notificationChannel);

                        Notification.Builder notificationBuilder = new Notification.Builder(context, CHANNEL_ID);
                        notificationBuilder.setContentIntent(resultPendingIntent)   // Set the intent to provide the result
                        .setAutoCancel(true)                                        // Set whether or not this notification is automatically canceled when the user clicks it in the panel
                        .setContentTitle(bundle.getString(TITLE))                   // Set the title (first row) of the notification
                        .setContentText(bundle.getString(TEXT))                     // Set the text (second row) of the notification, in a standard notification
                        .setSubText(bundle.getString(SUB_TEXT));                    // Set the text (third row) of the notification

                        // getIdentifier returns 0 when app_icon is not found, so no icon is set
                        // then. INFO and TIMESTAMP are not used on this path.
                        if( drawableApp > 0 )
                            notificationBuilder.setSmallIcon(drawableApp);          // Set the small icon resource to be used in the notification layouts

                        Notification notification = notificationBuilder.build();
                        notificationManager.notify(notification_id, notification);
                    }
                    else {
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
                        notificationBuilder.setContentIntent(resultPendingIntent);                  // Set the intent to provide the result
                        // On this path the icon is set even when drawableApp is 0.
                        notificationBuilder.setSmallIcon(drawableApp);                              // Set the small icon resource to be used in the notification layouts
                        notificationBuilder.setContentTitle(bundle.getString(TITLE));               // Set the title (first row) of the notification
                        notificationBuilder.setContentText(bundle.getString(TEXT));                 // Set the text (second row) of the notification, in a standard notification
                        notificationBuilder.setSubText(bundle.getString(SUB_TEXT));                 // Set the text (third row) of the notification
                        notificationBuilder.setContentInfo(bundle.getString(INFO));                 // Set the info text of the notification
                        // The timestamp is the delivery time, not the time the notification was
                        // scheduled.
                        if (bundle.getBoolean(TIMESTAMP))
                            notificationBuilder.setWhen(System.currentTimeMillis());                // Set the "timestamp" for the notification to current time
                        notificationBuilder.setAutoCancel(true);                                    // Setting this flag will make it so the notification is automatically canceled when the user clicks it in the panel
                        Notification notification = notificationBuilder.build();
                        notificationManager.notify(notification_id, notification);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("LocalNotification.onReceive", "LocalNotification.onReceive error : " + e.getMessage());
        }
    }

    /**
     * Posts a notification later through this receiver. It does nothing while no Unity activity
     * exists, and errors are only logged.
     */
    static public void setNotification (int notification_id, String title, String text, String subText, String info, int secondsDelay, boolean timeStamp) {
        // 통보는 설정된 시간에 호출되는 broadcastReceiver 에 의해 처리된다.
        if (UnityPlayer.currentActivity != null) {
            Log.d("LocalNotification.setNotificationSchedule", "LocalNotification.setNotificationSchedule");
            try {
                // event 일 경우 알람 등록에 필요한 데이터를 전달한다.
                Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), LocalNotification.class);
                intent.putExtra(ID, notification_id);
                intent.putExtra(TITLE, title);
                intent.putExtra(TEXT, text);
                intent.putExtra(SUB_TEXT, subText);
                intent.putExtra(INFO, info);
                intent.putExtra(TIMESTAMP, timeStamp);

                // pending intent 생성 : PendingIntent.FLAG_CANCEL_CURRENT -> 다음에도 같은 intent 가 pendingIntent 호출하면 이전 intent 에 등록된 extra 는 없어진다.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, notification_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager alarmManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);

                // The trigger time is wall-clock plus the delay, for example secondsDelay 60 gives
                // now + 60000 ms. RTC_WAKEUP wakes the device at that time.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)                                                           // API 19 미만을 경우
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+(1000L*secondsDelay), pendingIntent);
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)    // API 19 이상에서는 실제 시간에 가깝게 알람이 울리도록 명령
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+(1000L*secondsDelay), pendingIntent);
                else
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+(1000L*secondsDelay), pendingIntent);
            } catch (Exception e) {
                Log.e("LocalNotification.setNotificationSchedule", "LocalNotification.setNotificationSchedule error : " + e.getMessage());
            }
        }
    }

    /**
     * Clears notifications already shown. Alarms that are still pending stay scheduled.
     */
    static public void cancelNotificationAll () {
        if (UnityPlayer.currentActivity != null) {
            try {
                Log.d("Notification.cancelNotificationAll", "Notification.cancelNotificationAll");
                NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null)
                    notificationManager.cancelAll();
            } catch (Exception e) {
                Log.e("Notification.cancelNotificationAll", "Notification.cancelNotificationAll error : " + e.getMessage());
            }
        }
    }

    /**
     * Removes the shown notification and its pending alarm. The alarm is cancelled only when the
     * notification service is available.
     */
    static public void cancelNotification (int notification_id) {
        if (UnityPlayer.currentActivity != null) {
            try {
                Log.d("Notification.cancelNotification", "Notification.cancelNotification");
                NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(notification_id);
                    cancelNotificationSchedule(notification_id);
                }
            } catch (Exception e) {
                Log.e("Notification.cancelNotification", "Notification.cancelNotification error : " + e.getMessage());
            }
        }
    }

    static public void cancelNotification (int[] ids) {
        Log.d("Notification.cancelNotification", "Notification.cancelNotification");
        // A null or empty array is only logged.
        if (ids == null || ids.length == 0) {
            Log.d("Notification.cancelNotification", "Notification.cancelNotification : ids == null");
        }
        else {
            for (int id : ids) {
                cancelNotification(id);
            }
        }
    }

    static public void cancelNotificationSchedule (int notification_id) {
        if (UnityPlayer.currentActivity != null) {
            try {
                Log.d("Notification.cancelNotificationSchedule", "Notification.cancelNotificationSchedule");
                AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(UnityPlayer.currentActivity, LocalNotification.class);
                // PendingIntent matching ignores extras, so this bare intent with the same
                // component and request code finds the alarm set in setNotification.
                PendingIntent sender = PendingIntent.getBroadcast(UnityPlayer.currentActivity, notification_id, intent, 0);
                if (sender != null) {
                    // Cancelling the PendingIntent stops it from firing. am.cancel then also
                    // removes the alarm entry.
                    sender.cancel();

                    if (am != null)
                        am.cancel(sender);
                }
            } catch (Exception e) {
                Log.e("Notification.cancelNotificationSchedule", "Notification.cancelNotificationSchedule error : " + e.getMessage());
            }
        }
    }
}
