/*
 * Lists the stored accounts followed by an add-account row, and opens AccountActivity for the
 * tapped row. onResume rebuilds the rows from UserDB each time the screen becomes visible, so
 * changes made in AccountActivity show on return. The tapped position goes out as POSITION, and
 * the last row's position equals the account count, which AccountActivity treats as a new account.
 * A RESULT_OK from AccountActivity finishes this screen too, while any other result leaves it
 * open.
 */
package jp.renverio.SSO;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.renverio.DB.UserDB;
import jp.renverio.DB.UserInformation;

/**
 * アカウント情報選択画面クラス
 */
public class AccountListActivity extends Activity{
	/**
	 * Matched in onActivityResult so that only results from AccountActivity are handled.
	 */
	private static final int REQUEST_CODE = 1;

	// データベースヘルパー
	private UserDB helpers;

	// ユーザ情報リスト
	private List<UserInformation> userlist;

	// List設定用リスト
	List<String> listData = new ArrayList<String>();

	// ListView
	ListView listView;

	// ユーザデータ格納
	String[] sMailAddress;
	/**
	 * Parallel arrays one slot longer than the user list; the final slot, for the add row, is
	 * never filled.
	 */
	int[] sDefault;

	// 最終ユーザ番号
	int LastUserNumber;

	// preferences
	SharedPreferences pref;

	// ArrayAdapter
	ArrayAdapter<String> adapter;

	/**
	 * 初期化処理
	 * @param savedInstanceState:前回の設定情報
	 * @return なし
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.account_list);

			// アカウントListView表示設定
			listView = (ListView) findViewById(R.id.ListView);
			listView.setScrollingCacheEnabled(false);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// 選択した項目をアカウント設定画面に渡す
					Intent intent = new Intent(AccountListActivity.this, AccountActivity.class);
					// The row index lines up with the list AccountActivity loads, because both
					// lists come from selectAll and the rows are added in list order.
					intent.putExtra("POSITION", position);
					intent.putExtra("LastUserNumber", LastUserNumber);
					//アカウント登録画面へ遷移
					startActivityForResult(intent, REQUEST_CODE);
				}

			});
		}
		catch(Exception e)
		{
			CommonFunction.GenerateLog(e.getMessage());
		}
	}

	/**
	 * 再表示処理
	 * @return なし
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		// ユーザデータを読み込む
		try
		{

			// データベースヘルパー生成
			helpers = new UserDB(this);

			// ユーザ情報クリア
			userlist = new ArrayList<UserInformation>();

			// Reloading here instead of in onCreate keeps the rows current after an edit, insert
			// or delete.
			userlist.clear();
			userlist.addAll(helpers.selectAll(this));


			pref = PreferenceManager.getDefaultSharedPreferences(this);

			// The adapter wraps listData, so adapter.clear also empties listData; without it, rows
			// from an earlier onResume would repeat.
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1 , listData ){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Viewを生成する
					TextView view = (TextView) super.getView(position, convertView, parent);

					// テキストサイズを設定
					view.setTextSize(16);

					// 生成したViewを返す
					return view;
				}
			};

			//リストをクリア
			adapter.clear();

			//ListViewにアダプタを使用
			listView.setAdapter(adapter);

			// ユーザ数分+1の配列を作成する
			sMailAddress = new String[userlist.size() + 1];
			sDefault = new int[userlist.size() + 1];


			// ユーザ一覧の末尾にアカウント追加の項目を加える
			for (int i = 0; i < userlist.size() + 1; i++) {

				String strItem = null;

				if (userlist.size() != i) {
					sMailAddress[i] = userlist.get(i).getAddress();

					// Accounts saved with employee ID and domain have no address, so the employee
					// ID is shown instead.
					if("".equals(sMailAddress[i])){
						sMailAddress[i] = userlist.get(i).getEmployeeid();
					}

					// デフォルト
					sDefault[i] = userlist.get(i).getCheack();

					// Ends with the number of the last listed account; with no accounts it keeps
					// its previous value.
					if (userlist.size() - 1 == i) {
						LastUserNumber = userlist.get(i).getNumber();
					}

					strItem = sMailAddress[i];

					// The default account gets a second line with the localized default label.
					if (sDefault[i] == 1) {
						strItem = strItem + "\n" + CommonFunction.getLanguae(AccountListActivity.this,R.string.ACCOUNT_MANAGEMENT_DEFAULT , "ACCOUNT_MANAGEMENT_DEFAULT");
					}
				} else {
					// The extra final iteration, where i equals the list size, adds the
					// add-account row; for example, 2 accounts give rows 0 and 1 and the add row
					// at 2.
					strItem = CommonFunction.getLanguae(AccountListActivity.this,R.string.ADD_ACCOUNT , "ADD_ACCOUNT");
				}
				adapter.add(strItem);
			}

		}
		catch(Exception e)
		{
			CommonFunction.GenerateLog(e.getMessage());
		}
	}
	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, Intent data) {
		if(requestCode != REQUEST_CODE) {
			return;
		}

		switch(resultCode) {
			// OK comes from a save, or from a validation dialog's OK in AccountActivity; in either
			// case this screen closes as well.
			case RESULT_OK:
				finish();
				break;

			default:
				break;
		}
	}
}
