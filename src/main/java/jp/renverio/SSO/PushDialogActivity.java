/*
 * Handles a tap on a push notification by copying the intent's "URL" extra into the application
 * object through setState, unless the stored logout state is "AUTOLOGOUT". onResume then calls
 * finish, so the activity closes right after it starts, whether or not onCreate stored anything.
 */
package jp.renverio.SSO;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;

public class PushDialogActivity extends Activity {
	ListView listView; // リストビュー
	SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception here, such as an intent without extras, is caught and ignored, and
		// onResume still finishes the activity.
		try {
			// プッシュ通知で送られてきたデータを取得する
			Intent i = this.getIntent();
			// 画面設定を読み込む
			pref = PreferenceManager.getDefaultSharedPreferences(this);
			String logoutState = pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "");
			if ("AUTOLOGOUT".equals(logoutState)) {
				// 自動サインアウトの場合は、何もせずActivityを終了
				return;
			}
			
			Bundle extra = i.getExtras();
			// This cast requires the app's Application class to be FavoriteLoadURL.
			FavoriteLoadURL global = (FavoriteLoadURL)getApplicationContext();
			global.setState(extra.getString("URL"));
			setContentView(R.layout.account_list);
			// ListViewの取得
			listView = (ListView) findViewById(R.id.ListView);
			//キャッシュを使わないように設定
			listView.setScrollingCacheEnabled(false);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		finish();
	}
}
