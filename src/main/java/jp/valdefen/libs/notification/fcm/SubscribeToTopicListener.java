/*
 * Carries the topic name into the completion callback of a subscribe request and reports it, with
 * the task's success flag, to ValdefenFCMHelper.onSubscribeToTopic, which answers Unity.
 */
package jp.valdefen.libs.notification.fcm;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Tells Unity whether a topic subscription succeeded.
 */
public class SubscribeToTopicListener implements OnCompleteListener<Void> {
	private final String topicName;

	public SubscribeToTopicListener(String topicName) {
		this.topicName = topicName;
	}

	@Override
	public void onComplete(Task<Void> task) {
		ValdefenFCMHelper.onSubscribeToTopic(topicName, task.isSuccessful());
	}
}
