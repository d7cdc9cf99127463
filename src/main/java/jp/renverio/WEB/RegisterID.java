/*
 * Requests the Firebase Cloud Messaging token without blocking and writes it to the default
 * SharedPreferences under the second key of preference_ary_favorite_logout. A failed request or a
 * missing Firebase only logs an error. storeToken is the one place that writes the token.
 */
package jp.renverio.WEB;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import jp.renverio.SSO.R;

/**
 * Firebase Cloud Messaging のトークンを取得し、preference_ary_favorite_logout[1] に保存する。
 * BrowserActivity.pushSignUp と SignOutTask がこのトークンでサーバーに登録・解除する。
 */
public class RegisterID {
	private static final String TAG = "RegisterID";

	public static void getRegisterID(final Context context) {
		try {
			// getToken returns a Task and the listener runs later, so the token is not yet stored
			// when getRegisterID returns.
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
				@Override
				public void onComplete(Task<String> task) {
					if (task.isSuccessful() && task.getResult() != null) {
						storeToken(context, task.getResult());
					} else {
						Log.e(TAG, "getToken failed:" + task.getException());
					}
				}
			});
		} catch (Exception e) {
			// Google Play 開発者サービス・Firebase が利用できない端末
			Log.e(TAG, "FCM unavailable:" + e);
		}
	}

	/** トークンを共通プリファレンスに保存する(PushMessagingService.onNewToken からも呼ばれる) */
	public static void storeToken(Context context, String token) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously, unlike apply, and its boolean result is ignored; a later
		// token overwrites the earlier one under the same key.
		pref.edit().putString(context.getResources().getStringArray(R.array.preference_ary_favorite_logout)[1], token).commit();
	}
}
