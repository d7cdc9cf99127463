/*
 * Activity that shows the push notification settings list from info_view. It fills the list with
 * four placeholder rows so that InfoListAdapter builds one header row and three switch rows.
 */
package jp.renverio.SSO.Info;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import jp.renverio.SSO.R;

/**
 * プッシュ通知設定画面。InfoListAdapter が行 0 に説明文、行 1-3 にメール・イベント・ワークフローの
 * スイッチを表示する(行の文字列は使われない)。
 */
public class InfoView extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_view);
		ListView listView = (ListView) findViewById(R.id.info_list);
		// With the scrolling cache off, the list redraws its rows while scrolling instead of
		// drawing them from a cached bitmap.
		listView.setScrollingCacheEnabled(false);
		List<String> rows = Arrays.asList("HEADER", "MAIL", "EVENT", "WORKFLOW");
		listView.setAdapter(new InfoListAdapter(this, R.layout.info_cell, rows));
	}
}
