/*
 * Takes a local notification from registration to cancellation: it registers alarms through
 * NotificationHelper, fires the earliest one by hand, inspects the posted notification, then
 * cancels one id and finally all of them. After each step it checks both the stored id list and
 * the scheduled alarms.
 */
package jp.valdefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import jp.valdefen.app.StartActivity;
import jp.valdefen.libs.notification.NotificationHelper;
import jp.valdefen.libs.notification.local.LocalNotificationAlarmReceiver;
import jp.valdefen.libs.notification.local.LocalNotificationPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    @Test
    public void alarmPostsNotificationAndCancelStopsIt() throws Exception {
        Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        long now = System.currentTimeMillis();

        NotificationHelper.Register(1, "Stamina", "Your stamina is full", 60);
        NotificationHelper.Register(2, "Event", "The event starts", 120);
        // Registering id 2 again must neither add an alarm nor duplicate the id.
        NotificationHelper.Register(2, "Event", "The event starts", 120);
        assertArrayEquals(new Integer[] {1, 2}, LocalNotificationPlugin.getRegisteredNotificatinos());
        assertEquals(2, alarms.getScheduledAlarms().size());

        // The earliest alarm is id 1 at now plus 60000 ms; the 5000 ms margin covers the time
        // spent between reading now and calling Register.
        ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertTrue(Math.abs(first.getTriggerAtMs() - now - 60000) < 5000);
        // Sending the operation delivers the broadcast, and idling the main looper lets the
        // receiver post the notification.
        first.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // The notification is posted under the registered id, 1.
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Stamina", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your stamina is full", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("valdefen_default", notification.getChannelId());
        // The icon is found by name, so the test resolves ic_notification0 the same way rather
        // than through R.
        assertEquals(activity.getResources().getIdentifier("ic_notification0", "drawable", activity.getPackageName()),
                notification.getSmallIcon().getResId());
        // Resolving the tap intent checks that it opens StartActivity, whatever form the intent
        // takes.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(),
                activity.getPackageManager().resolveActivity(tap, 0).activityInfo.name);

        NotificationHelper.Cancel(1);
        List<ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        // The one alarm left is the one whose extras carry id 2.
        assertEquals(2, shadowOf(left.get(0).operation).getSavedIntent().getIntExtra(LocalNotificationAlarmReceiver.EXTRA_ID, 0));
        assertArrayEquals(new Integer[] {2}, LocalNotificationPlugin.getRegisteredNotificatinos());

        NotificationHelper.CancelAll();
        // CancelAll leaves neither alarms nor stored ids.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertArrayEquals(new Integer[0], LocalNotificationPlugin.getRegisteredNotificatinos());
    }
}
