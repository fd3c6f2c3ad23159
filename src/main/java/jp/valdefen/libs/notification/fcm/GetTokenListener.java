/*
 * Receives the result of an FCM token request: on failure it logs the exception and sends nothing,
 * and on success it passes the token to ValdefenFCMHelper.onTokenRefresh, which forwards it to
 * Unity.
 */
package jp.valdefen.libs.notification.fcm;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import jp.valdefen.util.LogUtil;

/**
 * Hands the FCM registration token to Unity.
 */
public class GetTokenListener implements OnCompleteListener<String> {
	@Override
	public void onComplete(Task<String> task) {
		if (!task.isSuccessful()) {
			LogUtil.e(ValdefenFCMHelper.TAG, "getToken failed: " + task.getException());
			return;
		}
		ValdefenFCMHelper.onTokenRefresh(task.getResult());
	}
}
