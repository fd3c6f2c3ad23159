package jp.valdefen.app;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.unity3d.player.UnityPlayerActivity;

import jp.valdefen.libs.notification.NotificationHelper;
import jp.valdefen.libs.notification.fcm.ValdefenFCMHelper;

/**
 * The launcher activity: Unity's player, with the plug-in started on creation.
 */
public class StartActivity extends UnityPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotificationHelper.init(this);
	}

	/**
	 * Returns the push message saved at launch, or null, and removes it, so that it is handed
	 * to Unity once.
	 */
	public String getNotificationStartParam() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String message = preferences.getString(ValdefenFCMHelper.PREF_KEY_FCM_SAVED_MESSAGE, null);
		preferences.edit().remove(ValdefenFCMHelper.PREF_KEY_FCM_SAVED_MESSAGE).commit();
		return message;
	}
}
