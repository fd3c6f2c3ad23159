/*
 * Cancels the alarm of one id, then stores the id list again without that id; cancelAlarm is also
 * called by CancelAllNotificationsTask.
 */
package jp.valdefen.libs.notification.local;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

import jp.valdefen.util.LogUtil;

/**
 * Cancels one registered alarm and removes its id from the stored list.
 */
public class CancelNotificationTask implements Runnable {
    private final Activity activity;
    private final int id;

    public CancelNotificationTask(Activity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    static void cancelAlarm(Activity activity, int id) {
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // A fresh empty Intent still matches the registered alarm: getAlarmPendingIntent sets the
        // receiver class and the request code, and extras don't count when PendingIntents are
        // compared.
        alarmManager.cancel(RegisterNotificationTask.getAlarmPendingIntent(activity, id, new Intent()));
    }

    @Override
    public void run() {
        cancelAlarm(activity, id);
        try {
            // Arrays.asList gives a fixed-size list, so it is copied into a LinkedList before
            // anything is removed.
            List<Integer> registered = new LinkedList<Integer>(Arrays.asList(LocalNotificationPlugin.getRegisteredNotificatinos()));
            // Integer.valueOf makes remove drop the element equal to id, not the one at index id;
            // an id that isn't in the list changes nothing.
            registered.remove(Integer.valueOf(id));
            LocalNotificationPlugin.storeRegisteredNotifications(registered);
        } catch (JSONException e) {
            LogUtil.e(LocalNotificationPlugin.TAG, "getRegisteredNotificatinos failed: " + e);
        }
    }
}
