/*
 * Holds one Unity message and its attempt count so the message can be posted for later; run sends
 * it again through ValdefenFCMHelper.sendMessageToUnity with the count raised by one, so that
 * method can tell how many attempts were made.
 */
package jp.valdefen.libs.notification.fcm;

/**
 * Sends a message to Unity again after a failed UnitySendMessage.
 */
public class RetryUnitySendMessageRunnable implements Runnable {
	private final String gameObject;
	private final String method;
	private final String value;
	private final int retry;

	public RetryUnitySendMessageRunnable(String gameObject, String method, String value, int retry) {
		this.gameObject = gameObject;
		this.method = method;
		this.value = value;
		this.retry = retry;
	}

	@Override
	public void run() {
		ValdefenFCMHelper.sendMessageToUnity(gameObject, method, value, retry + 1);
	}
}
