/*
 * Puts id, title and body into a broadcast intent, schedules it in AlarmManager for delaySeconds
 * ahead, then records the id with LocalNotificationPlugin so the cancel tasks can find it.
 * Registering an id again replaces that id's alarm, because the same PendingIntent comes back.
 */
package jp.valdefen.libs.notification.local;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONException;

import jp.valdefen.util.LogUtil;

/**
 * Schedules an alarm that makes LocalNotificationAlarmReceiver post the notification after
 * delaySeconds, and stores its id.
 */
public class RegisterNotificationTask implements Runnable {
    private final Activity activity;
    private final int id;
    private final String title;
    private final String body;
    private final int delaySeconds;

    public RegisterNotificationTask(Activity activity, int id, String title, String body, int delaySeconds) {
        this.activity = activity;
        this.id = id;
        this.title = title;
        this.body = body;
        this.delaySeconds = delaySeconds;
    }

    /**
     * The alarm's broadcast for an id; the id is its request code, so each id has an alarm of its own.
     */
    static PendingIntent getAlarmPendingIntent(Activity activity, int id, Intent intent) {
        // setClass replaces any component already set, so registration and cancellation address
        // the same receiver.
        intent.setClass(activity, LocalNotificationAlarmReceiver.class);
        // FLAG_UPDATE_CURRENT puts the new extras into an existing PendingIntent for this id.
        return PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void run() {
        Intent intent = new Intent();
        intent.putExtra(LocalNotificationAlarmReceiver.EXTRA_ID, id);
        intent.putExtra(LocalNotificationAlarmReceiver.EXTRA_TITLE, title);
        intent.putExtra(LocalNotificationAlarmReceiver.EXTRA_BODY, body);
        PendingIntent operation = getAlarmPendingIntent(activity, id, intent);

        // The 1000L makes the product long, so a large delay can't overflow int; a delay of 60
        // gives now plus 60000 ms.
        long triggerAtMillis = System.currentTimeMillis() + delaySeconds * 1000L;
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // setAlarmClock (API 21 and up) fires exactly even in idle mode, with the activity intent
        // as the alarm's show intent; older versions use setExact on wall-clock time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(triggerAtMillis,
                    LocalNotificationPlugin.getActivityPendingIntent(activity));
            alarmManager.setAlarmClock(info, operation);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        }

        try {
            // The id is stored after the alarm is set; if storing fails, the alarm still fires but
            // CancelAll won't find it.
            LocalNotificationPlugin.addRegisteredNotification(id);
        } catch (JSONException e) {
            LogUtil.e(LocalNotificationPlugin.TAG, "addRegisteredNotification failed: " + e);
        }
    }
}
