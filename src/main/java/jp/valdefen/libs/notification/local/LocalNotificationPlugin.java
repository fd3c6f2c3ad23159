/*
 * Static entry points that hand notification scheduling and cancelling to task objects run on the
 * UI thread of UnityPlayer.currentActivity, plus helpers that keep the set of registered
 * notification ids. The ids are stored as a JSON array string under one key in a private
 * SharedPreferences file: getRegisteredNotificatinos reads it, storeRegisteredNotifications
 * rewrites it whole and addRegisteredNotification extends it. All methods except
 * getActivityPendingIntent need UnityPlayer.currentActivity to be set when they are called.
 */
package jp.valdefen.libs.notification.local;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LocalNotificationPlugin {

    public static final String TAG = "LocalNotificationPlugin";
    public static final String REGISTERED_NOTIFICATIONS_STORE = "jp.valdefen.libs.notification.local.LocalNotificationPlugin.NOTIFICATIONS_STORE_KEY";
    public static final String REGISTERED_NOTIFICATIONS_KEY = "NOTIFICATIONS";

    public static void Register(int id, String title, String body, int delaySeconds) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new RegisterNotificationTask(activity, id, title, body, delaySeconds));
    }

    public static void Cancel(int id) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new CancelNotificationTask(activity, id));
    }

    public static void CancelAll() {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new CancelAllNotificationsTask(activity));
    }

    /**
     * Builds an intent that relaunches the given activity's own class in a new task;
     * FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent with request code 0 before
     * the new one is made.
     */
    public static PendingIntent getActivityPendingIntent(Activity activity) {
        Intent intent = new Intent(activity, activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(activity, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static Integer[] getRegisteredNotificatinos() throws JSONException {
        Activity unityActivity = UnityPlayer.currentActivity;
        SharedPreferences prefs =
                unityActivity.getSharedPreferences(REGISTERED_NOTIFICATIONS_STORE, Context.MODE_PRIVATE);
        JSONArray array =
                new JSONArray(prefs.getString(REGISTERED_NOTIFICATIONS_KEY, "[]"));
        Integer[] notifications = new Integer[array.length()];
        for (int i = 0, len = array.length(); i < len; i++) {
            notifications[i] = array.getInt(i);
        }
        return notifications;
    }

    public static void storeRegisteredNotifications(List<Integer> notifications) {
        JSONArray array = new JSONArray(notifications);

        Activity unityActivity = UnityPlayer.currentActivity;
        SharedPreferences prefs =
                unityActivity.getSharedPreferences(REGISTERED_NOTIFICATIONS_STORE, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REGISTERED_NOTIFICATIONS_KEY, array.toString());
        // commit writes synchronously and replaces the whole stored list, so callers must pass the
        // complete set of ids, not just new ones.
        editor.commit();
    }

    public static void addRegisteredNotification(int id) throws JSONException {
        Integer[] currentRegistered = getRegisteredNotificatinos();
        List<Integer> currentRegisteredList = new LinkedList<Integer>();
        Collections.addAll(currentRegisteredList, currentRegistered);

        // Duplicate ids are ignored: with [3,5] stored, adding 5 returns without writing, while
        // adding 7 stores [3,5,7].
        if (currentRegisteredList.indexOf(id) >= 0) {
            return;
        }
        currentRegisteredList.add(id);
        storeRegisteredNotifications(currentRegisteredList);
    }
}
