/*
 * Runs one scenario in a fixed order: a launch from a push tap, local alarms, FCM token and
 * topics, an incoming push message, then location. It prints results instead of asserting them.
 * The print helper keeps a cursor into the growing Unity log so that each step shows only the
 * messages it caused, and it cancels shown notifications so that each step lists only its own.
 */
package jp.valdefen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import jp.valdefen.app.StartActivity;
import jp.valdefen.libs.notification.NotificationHelper;
import jp.valdefen.libs.notification.fcm.ValdefenFirebaseMessagingService;
import jp.valdefen.location.LocationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Unity's part: starts the app as Android does, calls the plug-in's static methods as the
 * game's C# does, and prints what Unity is sent and which notifications are posted.
 * Run it with: mvn test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
	/**
	 * How many Unity log messages have been printed so far.
	 */
	private int printed;

	private void print(String step) {
		System.out.println("== " + step);
		List<String> messages = UnityLog.messages();
		// subList from printed to the end gives only the new messages; with 3 printed and 5
		// logged, the last 2 are printed.
		for (String message : messages.subList(printed, messages.size())) {
			System.out.println("Unity got: " + message);
		}
		printed = messages.size();
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			System.out.println("Notification shown: " + notification.extras.getString(Notification.EXTRA_TITLE)
					+ " / " + notification.extras.getString(Notification.EXTRA_TEXT));
		}
		// Clearing the posted notifications keeps them out of the next step's listing.
		manager.cancelAll();
	}

	@Test
	public void run() throws Exception {
		// A tap on a push notification launches the app with the message's data as extras.
		Intent push = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)
				.putExtra("google.message_id", "0:1").putExtra("title", "Welcome back").putExtra("key", "login");
		Activity activity = Robolectric.buildActivity(StartActivity.class, push).setup().get();
		System.out.println("GetNotificationStartParam: " + NotificationHelper.GetNotificationStartParam());
		// The quotes make an empty second answer visible.
		System.out.println("GetNotificationStartParam again: \"" + NotificationHelper.GetNotificationStartParam() + "\"");

		NotificationHelper.Register(1, "Stamina", "Your stamina is full", 60);
		NotificationHelper.Register(2, "Event", "The event starts", 3600);
		// The device: the first alarm comes due.
		shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
		// Idling the main looper lets the broadcast be handled, so the 60 s notification is posted
		// before print lists it.
		shadowOf(Looper.getMainLooper()).idle();
		print("Register(1, 60 s), Register(2, 3600 s), first alarm fired");
		// Cancel(2) removes the hour-long alarm, and CancelAll then clears whatever ids are still
		// stored.
		NotificationHelper.Cancel(2);
		NotificationHelper.CancelAll();
		System.out.println("alarms left after Cancel(2), CancelAll(): "
				+ shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().size());

		// Without the Play services package installed, this call sends Unity nothing, so the step
		// prints no message.
		NotificationHelper.GetPushToken();
		print("GetPushToken without Google Play services");
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
		// The availability check here only looks the package up by name, so installing an empty
		// PackageInfo under that name makes Play services count as present.
		shadowOf(activity.getPackageManager()).installPackage(playServices);
		NotificationHelper.GetPushToken();
		NotificationHelper.SubscribeToTopic("news");
		NotificationHelper.UnsubscribeFromTopic("news");
		// A name with a space is expected to produce the failed callback, as PushTest checks.
		NotificationHelper.SubscribeToTopic("not a topic");
		print("GetPushToken, SubscribeToTopic, UnsubscribeFromTopic");

		// FCM delivers one push message.
		Bundle message = new Bundle();
		// The keys follow FCM's bundle layout: the gcm.notification entries give the shown title
		// and body, and plain keys such as action carry data.
		message.putString("from", "1234");
		message.putString("google.message_id", "0:2");
		message.putString("gcm.notification.title", "Double drops");
		message.putString("gcm.notification.body", "Today only");
		message.putString("action", "open");
		message.putString("actionargs", "event");
		// setupService runs the service's creation before onMessageReceived is called directly.
		Robolectric.setupService(ValdefenFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
		print("push message delivered");

		// The device: location permitted, GPS on, a fix.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.6812);
		fix.setLongitude(139.7671);
		shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		LocationHelper.init(activity);
		// Java evaluates the concatenation left to right, so isEnable is read before getMyLocation
		// sends its result.
		System.out.println("isEnable: " + LocationHelper.isEnable() + ", getMyLocation: " + LocationHelper.getMyLocation());
		LocationHelper.end();
		// isInit is read after end(), so it is expected to print false, as LocationTest asserts.
		print("location, then end(); isInit: " + LocationHelper.isInit());
	}
}
