/*
 * Bridges Firebase Cloud Messaging and Unity: token, topic and received-message events become
 * UnitySendMessage calls to the NativeReceiver object, rescheduled on the main Looper when the
 * call throws. init must run first, since it stores the activity that GetPushToken and
 * saveFcmMessageIfAvailable read, creates the notification channel, and saves any FCM payload
 * found in the launch intent's extras to SharedPreferences. Payloads from the messaging service
 * and from launch extras both pass through convertMessageToJson, so Unity gets the same title,
 * body, key, action and actionargs JSON either way.
 */
package jp.valdefen.libs.notification.fcm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.valdefen.app.AppResource;
import jp.valdefen.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ValdefenFCMHelper {

	public static final int RETRY_COUNT_FOR_UNITY_SEND_MESSAGE = 5;
	public static final int RETRY_DELAY_MILLIS_FOR_UNITY_SEND_MESSAGE = 500;
	/**
	 * SharedPreferences keys written by saveFcmMessageIfAvailable; a launch without a payload
	 * clears only the url, so the saved message stays from the last payload.
	 */
	public static final String PREF_KEY_FCM_SAVED_MESSAGE = "PREF_KEY_FCM_SAVED_MESSAGE";
	public static final String PREF_KEY_FCM_SAVED_KEY_URL = "PREF_KEY_FCM_SAVED_KEY_URL";

	public static final String TAG = ValdefenFCMHelper.class.getSimpleName();
	/**
	 * Set by init; GetPushToken and saveFcmMessageIfAvailable dereference it, so they need init to
	 * have run.
	 */
	public static Activity activity = null;

	public static void init(Activity activity) {
		ValdefenFCMHelper.activity = activity;
		// Notification Channelを設定
		createNotificationChannel(ValdefenFCMHelper.activity.getApplicationContext());
		// 起動パラメータからFCM通知を取得 -> 保存
		Bundle bundle = ValdefenFCMHelper.activity.getIntent().getExtras();
		// Runs on every init, so a launch without an FCM payload resets the saved url to an empty
		// string.
		saveFcmMessageIfAvailable(bundle);
	}

	public static void GetPushToken() {
		LogUtil.d(TAG, "GetPushToken");

		// A token is requested only when Play services report SUCCESS; otherwise the result code
		// is logged and Unity gets no token callback.
		int isGooglePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ValdefenFCMHelper.activity);
		if (isGooglePlayServicesAvailable != ConnectionResult.SUCCESS) {
			LogUtil.e(TAG, "GetPushToken: isGooglePlayServicesAvailable=" + isGooglePlayServicesAvailable);
			return;
		}

		getFcmToken();
	}

	public static void SubscribeToTopic(final String topicName) {
		FirebaseMessaging.getInstance().subscribeToTopic(topicName);
		LogUtil.d(TAG, "SubscribeToTopic topic=" + topicName);
		FirebaseMessaging.getInstance().subscribeToTopic(topicName).addOnCompleteListener(new SubscribeToTopicListener(topicName));
	}

	public static void UnsubscribeFromTopic(final String topicName) {
		FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName);
		LogUtil.d(TAG, "UnsubscribeFromTopic topic=" + topicName);
		FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName).addOnCompleteListener(new UnsubscribeFromTopicListener(topicName));
	}

	/**
	 * 更新されたトークンをUnityに渡す
	 */
	public static void onTokenRefresh(String token) {
		LogUtil.d(TAG, "onTokenRefresh");
		// A null token is sent as an empty string, and retry starts at 0.
		sendMessageToUnity("NativeReceiver", "OnReceivedFirebaseToken", token == null ? "" : token, 0);
	}

	/**
	 * 受信したFCM通知をUnityに渡す
	 */
	public static void onMessageReceived(String title, String body, Map<String, String> data) {
		// Keys in data override the title and body passed in; a null result means JSON building
		// failed, and then Unity is not called.
		String message = convertMessageToJson(title, body, data);
		LogUtil.d(TAG, "onMessageReceived(title, body, data) message=" + message);
		if (message == null) {
			return;
		}
		sendMessageToUnity("NativeReceiver", "OnFcmMessageReceived", message, 0);
	}

	public static void onSubscribeToTopic(String topicName, boolean isSuccessful) {
		LogUtil.d(TAG, "onSubscribe topicName=" + topicName + ", isSuccessful=" + isSuccessful);
		// The outcome picks the Unity method name, and the topic name is the payload, so Unity can
		// tell which request finished.
		sendMessageToUnity("NativeReceiver",
				(isSuccessful) ? "OnSubscribeToTopicSuccessful" : "OnSubscribeToTopicFailed",
				topicName, 0);
	}

	public static void onUnsubscribeFromTopic(String topicName, boolean isSuccessful) {
		LogUtil.d(TAG, "onUnsubscribe topicName=" + topicName + ", isSuccessful=" + isSuccessful);
		sendMessageToUnity("NativeReceiver",
			(isSuccessful) ? "OnUnsubscribeFromTopicSuccessful" : "OnUnsubscribeFromTopicFailed",
			topicName, 0);
	}

	public static void sendMessageToUnity(String gameObject, String method, String value, int retry) {
		try {
			UnityPlayer.UnitySendMessage(gameObject, method, value);
		} catch (Exception e) {
			// Retries only while the passed-in retry value is below 5, each one 500 ms later, on the
			// main Looper, as the messaging service's worker thread has none.
			if (retry < RETRY_COUNT_FOR_UNITY_SEND_MESSAGE) {
				LogUtil.d(TAG, "UnitySendMessage failed. (retry=" + retry + ")");
				new Handler(Looper.getMainLooper()).postDelayed(new RetryUnitySendMessageRunnable(gameObject, method, value, retry), RETRY_DELAY_MILLIS_FOR_UNITY_SEND_MESSAGE);
			} else {
				// Past the retry limit the message is dropped, and only the log records it.
				LogUtil.e(TAG, "UnitySendMessage failed. (rcv=" + method + ", msg=" + value + ")");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Example: title "A", body "B", data {body: "C", action: "open"} gives
	 * {"title":"A","body":"C","action":"open"}; actionargs is copied only when action is also
	 * present.
	 */
	public static String convertMessageToJson(String title, String body, Map<String, String> data) {
		String msgTitle = title, msgBody = body;

		if (data.containsKey("title")) {
			msgTitle = data.get("title");
		}

		if (data.containsKey("body")) {
			msgBody = data.get("body");
		}

		JSONObject json = new JSONObject();
		try {
			// JSONObject.put with a null value leaves the key out, so a null title with no title
			// key in data yields JSON without a title field.
			json.put("title", msgTitle);
			json.put("body", msgBody);
			if (data != null) {
				if (data.containsKey("key")) {
					json.put("key", data.get("key"));
				}
				if (data.containsKey("action")) {
					json.put("action", data.get("action"));
					if (data.containsKey("actionargs")) {
						json.put("actionargs", data.get("actionargs"));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return json.toString();
	}

	public static void getFcmToken() {
		// Asynchronous; the token arrives later in GetTokenListener.
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new GetTokenListener());
	}

	public static void createNotificationChannel(Context context) {
		// Notification channels exist only from API 26 (O); earlier versions post without one.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		// The messaging service builds its notifications with this same resource string as the
		// channel id, so both must stay in step.
		String id = AppResource.getString("notification_channel_id", context);
		String name = AppResource.getString("notification_channel_name", context);
		int importance = NotificationManager.IMPORTANCE_DEFAULT;
		NotificationChannel channel = new NotificationChannel(id, name, importance);
		channel.setShowBadge(true);

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.createNotificationChannel(channel);
			LogUtil.d(TAG, "Notification channel created.");
		}
	}

	public static void saveFcmMessageIfAvailable(Bundle bundle) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		// bundleがnullまたはfcmメッセージなしの場合、保存済みのURLを消す
		String bundleMessage = extractMessageFromBundle(bundle);
		if (bundleMessage == null) {
			// commit writes synchronously, so the cleared value is stored before init returns.
			preferences.edit().putString(PREF_KEY_FCM_SAVED_KEY_URL, "").commit();
			return;
		}

		// fcmメッセージあり
		String keyUrl = bundle.getString("url", "");
		preferences.edit().putString(PREF_KEY_FCM_SAVED_MESSAGE, bundleMessage).commit();
		preferences.edit().putString(PREF_KEY_FCM_SAVED_KEY_URL, keyUrl).commit();

		LogUtil.d(TAG, "saveFcmMessageIfAvailable message=" + bundleMessage);
	}

	public static String extractMessageFromBundle(Bundle bundle) {
		// Only bundles carrying google.message_id count as FCM payloads; any other launch extras
		// are ignored.
		if (bundle == null || !bundle.containsKey("google.message_id")) {
			return null;
		}
		HashMap<String, String> data = new HashMap<>();
		Set<String> keys = bundle.keySet();
		for (String key : keys) {
			Object obj = bundle.get(key);
			// Every extra is turned into a string, so non-string values reach convertMessageToJson
			// in their toString form.
			data.put(key, obj.toString());
		}
		// With null title and body, only the bundle's own title and body keys show up in the JSON.
		return convertMessageToJson(null, null, data);
	}
}
