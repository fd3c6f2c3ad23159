/*
 * Launches StartActivity with an intent shaped like a push-notification tap. It checks that
 * creating the activity sets up the notification channel and that the push data reaches Unity as
 * JSON exactly once.
 */
package jp.valdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import jp.valdefen.app.StartActivity;
import jp.valdefen.libs.notification.NotificationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void pushLaunchHandsItsMessageToUnityOnce() {
		Context context = RuntimeEnvironment.getApplication();
		Intent push = new Intent(context, StartActivity.class)
				.putExtra("google.message_id", "0:1")
				.putExtra("title", "Event")
				.putExtra("key", "k1");
		// setup() drives the activity through onCreate, where NotificationHelper.init runs with
		// this intent.
		Robolectric.buildActivity(StartActivity.class, push).setup();

		NotificationManager manager = context.getSystemService(NotificationManager.class);
		assertNotNull(manager.getNotificationChannel("valdefen_default"));
		// Only title and key appear in the JSON; the google.message_id extra is left out.
		assertEquals("{\"title\":\"Event\",\"key\":\"k1\"}", NotificationHelper.GetNotificationStartParam());

		Robolectric.buildActivity(StartActivity.class).setup();
		// After the first read, a second launch without push extras gives an empty string, not
		// null.
		assertEquals("", NotificationHelper.GetNotificationStartParam());
	}
}
