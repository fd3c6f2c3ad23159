/*
 * Exercises the FCM side through NotificationHelper, ValdefenFCMHelper and
 * ValdefenFirebaseMessagingService, and checks each outcome by reading what Unity was sent from
 * UnityLog. Every test starts StartActivity first. The retry tests clear
 * UnityPlayer.currentActivity so that sends fail, then idle the main looper to run the queued
 * retries. The image test serves a PNG from a local HTTP server.
 */
package jp.valdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;

import jp.valdefen.app.StartActivity;
import jp.valdefen.libs.notification.NotificationHelper;
import jp.valdefen.libs.notification.fcm.ValdefenFCMHelper;
import jp.valdefen.libs.notification.fcm.ValdefenFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private Activity activity;

	@Before
	public void startApp() {
		activity = Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	@Test
	public void pushTokenOnlyWithPlayServices() {
		// Without the Play services package installed, GetPushToken sends Unity nothing.
		NotificationHelper.GetPushToken();
		assertTrue(UnityLog.messages().isEmpty());

		PackageInfo playServices = new PackageInfo();
		playServices.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
		shadowOf(activity.getPackageManager()).installPackage(playServices);
		NotificationHelper.GetPushToken();
		// Each call gets its own answer, and both answers carry the same token made of word
		// characters.
		NotificationHelper.GetPushToken();
		List<String> sent = UnityLog.messages();
		assertEquals(2, sent.size());
		assertTrue(sent.get(0).matches("NativeReceiver\\.OnReceivedFirebaseToken \\w+"));
		assertEquals(sent.get(0), sent.get(1));
	}

	@Test
	public void topicsAnswerSuccessOrFailure() {
		NotificationHelper.SubscribeToTopic("news");
		NotificationHelper.SubscribeToTopic("bad topic");
		NotificationHelper.UnsubscribeFromTopic("news");
		// An empty topic fails, so the failure message ends in a space followed by nothing.
		NotificationHelper.UnsubscribeFromTopic("");
		assertEquals(List.of(
				"NativeReceiver.OnSubscribeToTopicSuccessful news",
				"NativeReceiver.OnSubscribeToTopicFailed bad topic",
				"NativeReceiver.OnUnsubscribeFromTopicSuccessful news",
				"NativeReceiver.OnUnsubscribeFromTopicFailed "), UnityLog.messages());
	}

	/**
	 * Builds a bundle shaped like an FCM notification message, with sender, message id and sent
	 * time beside the gcm.notification title and body.
	 */
	private static Bundle push(String title, String body) {
		Bundle bundle = new Bundle();
		bundle.putString("from", "1234");
		bundle.putString("google.message_id", "0:1");
		bundle.putString("google.sent_time", "1700000000000");
		bundle.putString("gcm.notification.title", title);
		bundle.putString("gcm.notification.body", body);
		return bundle;
	}

	private Notification deliver(Bundle bundle) {
		Robolectric.setupService(ValdefenFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
		// The push is read back under notification id 0.
		return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(0);
	}

	@Test
	public void messageGoesToUnityAndShowsBigText() {
		// The empty title makes both the JSON and the notification use "Valdefen" instead.
		Bundle bundle = push("", "Double drops today");
		bundle.putString("key", "k1");
		bundle.putString("action", "open");
		bundle.putString("actionargs", "shop");
		Notification notification = deliver(bundle);

		// The JSON puts title and body first, then key, action and actionargs, and leaves out from
		// and the google fields.
		assertEquals(List.of("NativeReceiver.OnFcmMessageReceived "
				+ "{\"title\":\"Valdefen\",\"body\":\"Double drops today\",\"key\":\"k1\",\"action\":\"open\",\"actionargs\":\"shop\"}"),
				UnityLog.messages());
		assertEquals("Valdefen", notification.extras.getString(Notification.EXTRA_TITLE));
		// Without an image, the notification uses BigTextStyle.
		assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
	}

	@Test
	public void imageUrlShowsBigPicture() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Port 0 lets the system choose a free port, which is read back below to build the image
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/sale.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		try {
			Bundle bundle = push("Sale", "Half price");
			bundle.putString("gcm.notification.image", "http://127.0.0.1:" + server.getAddress().getPort() + "/sale.png");
			Notification notification = deliver(bundle);
			assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
			// A downloadable image switches the style to BigPictureStyle.
			assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
		} finally {
			// stop(0) shuts the server down at once, whether or not an assertion failed.
			server.stop(0);
		}
	}

	@Test
	public void newTokenGoesToUnity() {
		Robolectric.setupService(ValdefenFirebaseMessagingService.class).onNewToken("token-2");
		assertEquals(List.of("NativeReceiver.OnReceivedFirebaseToken token-2"), UnityLog.messages());
	}

	@Test
	public void sendIsRetriedUntilUnityRunsAndThenGivenUp() {
		// With no current activity the first send fails; a second of idling, still with no
		// activity, delivers nothing, so the retry is waiting on the main looper.
		UnityPlayer.currentActivity = null;
		ValdefenFCMHelper.onTokenRefresh("late");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(UnityLog.messages().isEmpty());
		Robolectric.buildActivity(StartActivity.class).setup();
		// Once the activity exists, one retry delay is enough for the queued retry to get through.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ValdefenFCMHelper.RETRY_DELAY_MILLIS_FOR_UNITY_SEND_MESSAGE));
		assertEquals(List.of("NativeReceiver.OnReceivedFirebaseToken late"), UnityLog.messages());

		UnityPlayer.currentActivity = null;
		ValdefenFCMHelper.onTokenRefresh("lost");
		// Idling through every allowed retry while no activity exists uses them all up, so "lost"
		// is dropped, and five more seconds after launch add nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
				ValdefenFCMHelper.RETRY_COUNT_FOR_UNITY_SEND_MESSAGE * ValdefenFCMHelper.RETRY_DELAY_MILLIS_FOR_UNITY_SEND_MESSAGE));
		Robolectric.buildActivity(StartActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(List.of("NativeReceiver.OnReceivedFirebaseToken late"), UnityLog.messages());
	}

	@Test
	public void sendFromServiceWorkerThreadIsRetried() throws Exception {
		UnityPlayer.currentActivity = null;
		// A plain new thread has no Looper, yet the retry from there still runs on the main looper
		// once the activity exists.
		Thread worker = new Thread(() -> ValdefenFCMHelper.onTokenRefresh("worker"));
		worker.start();
		worker.join();
		Robolectric.buildActivity(StartActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ValdefenFCMHelper.RETRY_DELAY_MILLIS_FOR_UNITY_SEND_MESSAGE));
		assertEquals(List.of("NativeReceiver.OnReceivedFirebaseToken worker"), UnityLog.messages());
	}
}
