/*
 * Static entry points for notifications: init stores the activity and starts FCM setup, local
 * notification calls go to LocalNotificationPlugin, and token and topic calls go to
 * ValdefenFCMHelper. init must run before GetNotificationStartParam, which reads the launch
 * parameter through the stored activity.
 */
package jp.valdefen.libs.notification;

import android.app.Activity;

import jp.valdefen.app.StartActivity;
import jp.valdefen.libs.notification.fcm.ValdefenFCMHelper;
import jp.valdefen.libs.notification.local.LocalNotificationPlugin;

/**
 * 通知管理クラス
 */
public class NotificationHelper {
	public static final String TAG = NotificationHelper.class.getSimpleName();
	public static Activity activity = null;

	public static void init(Activity activity) {
		NotificationHelper.activity = activity;
		// FCM関連
		ValdefenFCMHelper.init(NotificationHelper.activity);
	}

	// Local通知
	public static void Register(int id, String title, String message, int sec) {
		LocalNotificationPlugin.Register(id, title, message, sec);
	}

	public static void Cancel(int id) {
		LocalNotificationPlugin.Cancel(id);
	}

	public static void CancelAll() {
		LocalNotificationPlugin.CancelAll();
	}
	public static void GetPushToken() {
		ValdefenFCMHelper.GetPushToken();
	}

	public static void SubscribeToTopic(String topicName) {
		ValdefenFCMHelper.SubscribeToTopic(topicName);
	}

	public static void UnsubscribeFromTopic(String topicName) {
		ValdefenFCMHelper.UnsubscribeFromTopic(topicName);
	}

	/**
	 * Unity用関数
	 * FCMから来たパラメータを取得する。
	 */
	public static String GetNotificationStartParam() {
		// The cast means init must have been given a StartActivity; a null parameter reaches the
		// caller as an empty string.
		String ret = ((StartActivity) activity).getNotificationStartParam();
		return ret == null ? "" : ret;
	}

}
