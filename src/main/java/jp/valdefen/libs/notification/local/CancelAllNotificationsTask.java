/*
 * Cancels the alarm of each id stored by LocalNotificationPlugin through
 * CancelNotificationTask.cancelAlarm, then stores an empty list.
 */
package jp.valdefen.libs.notification.local;

import android.app.Activity;

import java.util.LinkedList;

import org.json.JSONException;

import jp.valdefen.util.LogUtil;

/**
 * Cancels the alarm of every stored id and empties the stored list.
 */
public class CancelAllNotificationsTask implements Runnable {
    private final Activity activity;

    public CancelAllNotificationsTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            for (Integer id : LocalNotificationPlugin.getRegisteredNotificatinos()) {
                CancelNotificationTask.cancelAlarm(activity, id);
            }
        } catch (JSONException e) {
            LogUtil.e(LocalNotificationPlugin.TAG, "getRegisteredNotificatinos failed: " + e);
        }
        // This runs even when the ids can't be read, so the list is emptied anyway; alarms whose
        // ids were not read stay scheduled.
        LocalNotificationPlugin.storeRegisteredNotifications(new LinkedList<Integer>());
    }
}
