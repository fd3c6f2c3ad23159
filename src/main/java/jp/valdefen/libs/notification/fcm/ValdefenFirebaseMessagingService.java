/*
 * Firebase messaging service that hands each incoming message to ValdefenFCMHelper for Unity and
 * then posts a system notification that reopens StartActivity; new tokens are passed on the same
 * way. The title falls back to the app_name string, and an optional image URL is downloaded into a
 * big-picture style, with a big-text style used otherwise. sendNotificationV2, convertBigPicture
 * and createPendingIntent build a second kind of notification from a JSON option string, with
 * numbered layouts, a deep-link intent and pictures padded to a 1.8:1 frame.
 */
package jp.valdefen.libs.notification.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import jp.valdefen.app.AppResource;
import jp.valdefen.app.StartActivity;
import jp.valdefen.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FCM送信時メッセージを受信・表示する
 */
public class ValdefenFirebaseMessagingService extends FirebaseMessagingService {

	public static final String TAG = ValdefenFirebaseMessagingService.class.getSimpleName();

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		LogUtil.d(TAG, "From: " + remoteMessage.getFrom());

		Map<String, String> data = remoteMessage.getData();
		if (data == null) {
			return;
		}
		RemoteMessage.Notification notification = remoteMessage.getNotification();
		// The empty defaults give a data-only message an empty body and no image.
		String title = "", body = "", imageUrl = "";
		if (notification != null) { // 「通知＋データー」メッセージの場合
			title = notification.getTitle();
			body = notification.getBody();
			Uri url = notification.getImageUrl();
			if (url != null) {
				imageUrl = url.toString();
			}
		}
		// Covers both a data-only message and a notification part whose title is null or empty.
		if (title == null || title.isEmpty() == true) {
			title = AppResource.getString("app_name", this);
		}
		data.put("google.sent_time", String.valueOf(remoteMessage.getSentTime()));
		data.put("google.message_id", String.valueOf(remoteMessage.getMessageId()));
		data.put("from", String.valueOf(remoteMessage.getFrom()));

		// Unity is told before the notification is posted, and the notification is posted whatever
		// happens to the Unity call.
		ValdefenFCMHelper.onMessageReceived(title, body, data);

		sendNotification(title, body, imageUrl);
	}

	/**
	 * Called when the FCM token is updated.
	 */
	@Override
	public void onNewToken(String token) {
		LogUtil.d(TAG, "Refreshed token");
		ValdefenFCMHelper.onTokenRefresh(token);
	}

	/**
	 * Create and show a simple notification containing the received FCM message.
	 *
	 * @param messageBody FCM message body received.
	 *
	 */
	private void sendNotification(String title, String messageBody, String imageUrl) {
		Intent intent = new Intent(this, StartActivity.class);
		// CLEAR_TOP reuses a running StartActivity in the task and closes the activities above it
		// instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Request code 0 with FLAG_ONE_SHOT, so the intent can be sent only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
				PendingIntent.FLAG_ONE_SHOT);

		int resId = AppResource.getDrawableResourceId("ic_notification0", this);
		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		Bitmap image = null;
		if (imageUrl != null && imageUrl.isEmpty() == false) {
			// The download blocks the calling thread; if it fails, image stays null and the
			// big-text style is used.
			image = getImage(imageUrl);
		}

		NotificationCompat.Builder notificationBuilder = createNotificationBuilder(this);
		if (notificationBuilder != null) {
			notificationBuilder.setSmallIcon(resId)
				.setContentTitle(title)
				.setContentText(messageBody)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);
			if (image != null) {
				notificationBuilder.setLargeIcon(image);
				NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
				bigPictureStyle.bigPicture(image);
				bigPictureStyle.setBigContentTitle(title);
				bigPictureStyle.setSummaryText(messageBody);
				notificationBuilder.setStyle(bigPictureStyle);
			} else {
				NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
				bigTextStyle.setBigContentTitle(title);
				bigTextStyle.bigText(messageBody);
				notificationBuilder.setStyle(bigTextStyle);
			}

			NotificationManager notificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id 0 means each new message replaces the previous notification from this
			// method.
			int id = 0;
			notificationManager.notify(id, notificationBuilder.build());
		}
	}

	private Bitmap getImage(String uri) {
		Bitmap image = null;
		try {
			URL url = new URL(uri);
			// IOException is caught below and gives null; a response that is not an image makes
			// decodeStream return null as well.
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.connect();
			// try-with-resources closes the stream, and finally disconnects even when decoding
			// throws.
			try (InputStream is = conn.getInputStream()) {
				image = BitmapFactory.decodeStream(is);
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return image;
	}

	private NotificationCompat.Builder createNotificationBuilder(Context context) {
		NotificationCompat.Builder builder = null;

		// From API 26 the builder needs the channel id created in
		// ValdefenFCMHelper.createNotificationChannel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = AppResource.getString("notification_channel_id", context);
			builder = new NotificationCompat.Builder(context, channelId);
		} else {
			builder = new NotificationCompat.Builder(context);
		}
		return builder;
	}

	/**
	 * Create and show a simple notification containing the received FCM message.
	 *
	 * @param subject 件名
	 * @param message サブ文字列
	 * @param url ジャンプ先
	 * @param option 余分な情報
	 *
	 */
	private void sendNotificationV2(Context context, String subject, String message, String url, String option) {
		LogUtil.d(TAG, "sendNotification: subject = " + subject + ", message = " + message + ", url = " + url + ", option = " + option);

		JSONObject options = null;

		int smallIconId = AppResource.getDrawableResourceId("ic_notification0", this);
		String titleStr = AppResource.getString("notification_title", context);
		String messageStr = message;
		String tag = "";
		// Layout 0, used when option is null or unparsable, keeps the resource title and the
		// message argument and shows no big picture.
		int layoutType = 0;
		Bitmap largeIcon;
		Bitmap bigPicture = null;

		//options内のパラメータ設定
		if (option != null) {
			try {
				options = new JSONObject(option);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (options != null) {
				layoutType = options.optInt("layout", 0);
				tag = options.optString("tag", "");
				// The icon index builds a drawable name such as ic_notification3; without an icon
				// key the name is ic_notification-1, which resolves to 0 and falls back to
				// ic_notification0.
				String icon = "ic_notification" + options.optInt("icon", -1);
				smallIconId = getIdentifier(context, icon, "drawable");
				if (smallIconId == 0) {
					smallIconId = AppResource.getDrawableResourceId("ic_notification0", context);
				}
			}
		}
		//ラージアイコンのパラメータ設定
		int largeIconId = AppResource.getDrawableResourceId("ic_notification_large", context);
		//レイアウトに応じて画像を変える
		switch (layoutType) {
		// options is non-null in cases 1 to 5, because layoutType only changes after parsing
		// succeeded. Layouts 1 and 2 put the downloaded image into the large icon instead of a big
		// picture, falling back to the bundled large icon.
		case 1:
		case 2:
			titleStr = options.optString("title", "");
			messageStr = options.optString("message", "");
			//画像取得
			String imageUrl = options.optString("img", "");
			bigPicture = null;
			if (!imageUrl.equals("")) {
				bigPicture = getImage(imageUrl);
			}
			if (bigPicture == null) {
				largeIcon = BitmapFactory.decodeResource(getResources(), largeIconId);
			} else {
				largeIcon = bigPicture;
				bigPicture = null;
			}
			break;
		// Layout 3 takes title and message from options and pads the image to 1.8:1 for the
		// expanded view.
		case 3:
			titleStr = options.optString("title", "");
			messageStr = options.optString("message", "");
			largeIcon = BitmapFactory.decodeResource(this.getResources(), largeIconId);
			String url3 = options.optString("img", "");
			bigPicture = null;
			if (!url3.equals("")) {
				bigPicture = getImage(url3);
			}
			if (bigPicture != null) {
				bigPicture = convertBigPicture(bigPicture);
			}
			break;
		// Layouts 4 and 5 keep the resource title and the message argument and only add the padded
		// picture.
		case 4:
		case 5:
			largeIcon = BitmapFactory.decodeResource(this.getResources(), largeIconId);
			String url5 = options.optString("img", "");
			bigPicture = null;
			if (!url5.equals("")) {
				bigPicture = getImage(url5);
			}
			if (bigPicture != null) {
				bigPicture = convertBigPicture(bigPicture);
			}
			break;
		default:
			largeIcon = BitmapFactory.decodeResource(this.getResources(), largeIconId);
			bigPicture = null;
			break;
		}

		// 通知バー作成
		NotificationCompat.Builder notificationBuilder = createNotificationBuilder(context);
		if (notificationBuilder != null) {
			notificationBuilder
				.setTicker(titleStr)
				.setContentTitle(titleStr)
				.setContentText(messageStr)
				.setContentIntent(createPendingIntent(context, url, tag))
				.setDefaults(Notification.DEFAULT_SOUND)
				.setAutoCancel(true);

			if (bigPicture != null) {
				NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
				bigPictureStyle.bigPicture(bigPicture);
				notificationBuilder.setStyle(bigPictureStyle);
			}

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				notificationBuilder.setSmallIcon(smallIconId).setLargeIcon(largeIcon);
			} else {
				notificationBuilder.setSmallIcon(smallIconId);
			}

			NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			// The id is the app_name string resource id, so it is fixed for the app and only the
			// tag tells notifications apart.
			int txtId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());

			// 通知のキャンセル
			manager.cancel(tag, txtId);

			// Uses the same tag and id as the cancel above, so a new notification with a given tag
			// replaces the old one while different tags coexist.
			manager.notify(tag, txtId, notificationBuilder.build());
		}
	}

	private Bitmap convertBigPicture(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}

		// Example: 360x100 is wider than 1.8:1 (360 > 180), so it becomes 360x200 with the image
		// at y=50; 100x100 becomes 180x100 with the image at x=40.
		float nowBitmapHeight = bitmap.getHeight();
		float nowBitmapWidth = bitmap.getWidth();
		// 横:縦 = 1.8:1 の比率として
		float controlRatio = 1.8f;

		Bitmap.Config config = bitmap.getConfig();
		// Pixels are copied out first, because bitmap is reassigned to the larger canvas below.
		int[] pixels = new int[(int) nowBitmapWidth * (int) nowBitmapHeight];

		bitmap.getPixels(pixels, 0, (int) nowBitmapWidth, 0, 0, (int) nowBitmapWidth, (int) nowBitmapHeight);


		if (nowBitmapWidth > nowBitmapHeight * controlRatio) {
			int controlledHeight = (int) (nowBitmapWidth / controlRatio);
			bitmap = Bitmap.createBitmap((int) nowBitmapWidth, controlledHeight, config);
			bitmap.setPixels(pixels, 0,
					(int) nowBitmapWidth, 0, (bitmap.getHeight() - (int) nowBitmapHeight) / 2,
					(int) nowBitmapWidth, (int) nowBitmapHeight);
		} else {
			int controlledWidth = (int) (nowBitmapHeight * controlRatio);
			bitmap = Bitmap.createBitmap(controlledWidth, (int) nowBitmapHeight, config);
			bitmap.setPixels(pixels, 0,
					(int) nowBitmapWidth, (bitmap.getWidth() - (int) nowBitmapWidth) / 2, 0,
					(int) nowBitmapWidth, (int) nowBitmapHeight);
		}

		return bitmap;
	}

	private PendingIntent createPendingIntent(Context context, String url, String tag) {
		String scheme = AppResource.getString("valdefen_app_scheme", context) + "://";
		url = url.replaceFirst("http://", scheme);
		//表示時間パラメータの追加
		long currentDate = System.currentTimeMillis();
		String amp = "&";
		if (!url.contains("?")) {
			amp = "?";
		}
		url += amp + "rt=" + currentDate;

		int txtId = getResources().getIdentifier("app_name", "string", context.getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// These carry the same id and tag that sendNotificationV2 passes to notify.
		intent.putExtra("notifyid", txtId);
		intent.putExtra("notifytag", tag);

		// The rt timestamp makes each data URI distinct, so even with request code 0 this does not
		// match, and so does not update, an earlier pending intent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return contentIntent;
	}

	/**
	 * Returns 0 when no resource has that name and type, which callers treat as not found.
	 */
	private int getIdentifier(Context context, String res, String type) {
		return context.getResources().getIdentifier(res, type, context.getPackageName());
	}
}
