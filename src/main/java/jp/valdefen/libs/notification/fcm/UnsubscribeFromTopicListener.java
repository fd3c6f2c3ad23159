/*
 * Carries the topic name into the completion callback of an unsubscribe request and reports it,
 * with the task's success flag, to ValdefenFCMHelper.onUnsubscribeFromTopic, which answers Unity.
 */
package jp.valdefen.libs.notification.fcm;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Tells Unity whether unsubscribing from a topic succeeded.
 */
public class UnsubscribeFromTopicListener implements OnCompleteListener<Void> {
	private final String topicName;

	public UnsubscribeFromTopicListener(String topicName) {
		this.topicName = topicName;
	}

	@Override
	public void onComplete(Task<Void> task) {
		ValdefenFCMHelper.onUnsubscribeFromTopic(topicName, task.isSuccessful());
	}
}
