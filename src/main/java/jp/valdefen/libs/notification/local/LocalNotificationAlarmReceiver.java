/*
 * Turns an alarm broadcast into a posted notification: onReceive reads the id, title and body
 * extras, gets a builder from createNotificationBuilder, sets the tap action to a view intent for
 * a URI made from two string resources, and posts the notification under that id. On releases
 * before Lollipop it also attaches a scaled large icon and a ticker. The extra keys are public so
 * a sender can fill the intent with the same names.
 */
package jp.valdefen.libs.notification.local;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import jp.valdefen.app.AppResource;
import jp.valdefen.util.LogUtil;

public class LocalNotificationAlarmReceiver extends BroadcastReceiver {
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";

    /**
     * From Oreo on, a notification must name a channel, so this builder gets the channel id looked
     * up by name in the resources; older releases use the constructor without a channel. A builder
     * is returned on both paths.
     */
    private NotificationCompat.Builder createNotificationBuilder(Context context) {
        NotificationCompat.Builder notificationCompatBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = AppResource.getString("notification_channel_id", context);
            notificationCompatBuilder = new NotificationCompat.Builder(context, channelId);
        } else {
            notificationCompatBuilder = new NotificationCompat.Builder(context);
        }
        return notificationCompatBuilder;
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        // ID、タイトル、本文を取り出す
        int id = intent.getIntExtra(EXTRA_ID, 0);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String body = intent.getStringExtra(EXTRA_BODY);

        int smallIcon = AppResource.getDrawableResourceId("ic_notification0", context);

        String valdefenAppScheme = AppResource.getString("valdefen_app_scheme", context);
        String valdefenAppSchemeHost = AppResource.getString("valdefen_app_scheme_host", context);
        Uri uri = Uri.parse(valdefenAppScheme + "://" + valdefenAppSchemeHost);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context, 0,
                new Intent(Intent.ACTION_VIEW, uri),
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationCompatBuilder = createNotificationBuilder(context);

        if (notificationCompatBuilder != null) {
            notificationCompatBuilder
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(smallIcon)
                    .setContentIntent(resultPendingIntent)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND)
                    .setAutoCancel(true);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                int largeIconResourceId = AppResource.getDrawableResourceId("ic_notification_large",context);
                Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), largeIconResourceId);
                int maxWidth = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                int maxHeight = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                if (largeIconBitmap.getWidth() > maxWidth || largeIconBitmap.getHeight() > maxHeight) {
                    // The bitmap is scaled to exactly the maximum size without keeping its aspect
                    // ratio, so a 200x100 icon with a 64x64 limit becomes 64x64; an icon already
                    // within both limits is left as it is.
                    largeIconBitmap = Bitmap.createScaledBitmap(largeIconBitmap, maxWidth, maxHeight, true);
                }
                notificationCompatBuilder.setLargeIcon(largeIconBitmap).setTicker(title);
            }

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);

            notificationManager.notify(id, notificationCompatBuilder.build());

            LogUtil.i("Unity", "SuccessReceive");
        }
    }
}
