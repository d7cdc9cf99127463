/*
 * Firebase messaging service. A new registration token goes to RegisterID.storeToken, and each
 * data message becomes a system notification built by NotificationHelper. Tapping the notification
 * starts PushDialogActivity in a new task.
 */
package jp.renverio.FCM;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.renverio.SSO.NotificationHelper;
import jp.renverio.SSO.PushDialogActivity;
import jp.renverio.SSO.R;
import jp.renverio.WEB.RegisterID;

/**
 * FCM の受信サービス。新しいトークンを保存し、プッシュ通知(data: url, title, body)を表示する。
 * 通知をタップすると PushDialogActivity が extra "URL" を受け取る。
 */
public class PushMessagingService extends FirebaseMessagingService {

	@Override
	public void onNewToken(String token) {
		RegisterID.storeToken(this, token);
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		Map<String, String> data = message.getData();
		// A message without "url" gives an empty extra rather than null. A missing "title" or
		// "body" is passed on as null.
		String url = data.containsKey("url") ? data.get("url") : "";
		Intent intent = new Intent(this, PushDialogActivity.class);
		intent.putExtra("URL", url);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The low 32 bits of the current time are used both as the PendingIntent request code and
		// as the id passed to notify. Messages in different milliseconds therefore get distinct
		// PendingIntents, and FLAG_UPDATE_CURRENT only comes into play when two arrive in the same
		// millisecond.
		int id = (int) System.currentTimeMillis();
		PendingIntent content = PendingIntent.getActivity(this, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationHelper helper = new NotificationHelper(this);
		helper.notify(id, helper.getNotification(R.drawable.ic_icon, data.get("title"), data.get("body"), null,
				content, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null));
	}
}
