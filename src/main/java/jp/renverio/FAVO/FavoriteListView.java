/*
 * Shows the personal favorites stored through MyDBHelper and lets the user open, add, edit or
 * delete them. onResume reloads the whole list from helper.selectAll each time the screen comes
 * forward, so changes made in FavoriteAddView appear on return. A tap stores the row's URL in the
 * application-wide FavoriteLoadURL state and closes the screen. A long press remembers the row in
 * SelectId, SelectTitle, SelectUrl and mFavorite and opens a three-item menu. Its choices start
 * FavoriteAddView with TYPE New or Change, or delete the remembered row. The context menu and
 * options menu reuse the same item numbers: 0 for new, 1 for edit and 2 for delete.
 */
package jp.renverio.FAVO;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.renverio.CSI.BundleContents;
import jp.renverio.DB.Favorite;
import jp.renverio.DB.MyDBHelper;
import jp.renverio.SSO.CommonFunction;
import jp.renverio.SSO.FavoriteLoadURL;
import jp.renverio.SSO.R;

public class FavoriteListView extends Activity {
	SharedPreferences pref;
	/**
	 * SelectTitle, SelectUrl, SelectId and mFavorite hold the last long-pressed row; the edit and
	 * delete actions read them rather than a list position.
	 */
	String SelectTitle;
	String SelectUrl;
	int SelectId;
	String iPosition;
	ListView lv;
	/**
	 * This backing list is shared with the adapter and refilled in place, so the adapter shows the
	 * new rows after notifyDataSetChanged.
	 */
	private List<Favorite> cardList;
	private ImageListAdapter adapter;
	private MyDBHelper helper;
	private Favorite mFavorite;
	public static final int MENU_SELECT_A = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		if(!"AVAILABLE".equals(BundleContents.CLIPBOARD)){
        	// クリップボード利用不可の場合は画面のキャプチャを禁止する
           	getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
         }
		setContentView(R.layout.favorite_view);
		Intent it = getIntent();
		Bundle extras = it.getExtras();
		iPosition = extras.getString("iPosition");

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		lv = findViewById(R.id.FavoriteListView);
		lv.setScrollingCacheEnabled(false);
		//OnItemClickListner設定
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
				FavoriteLoadURL uriapp = ((FavoriteLoadURL)getApplicationContext());
				// position indexes cardList directly because the adapter was built over this same
				// list.
				uriapp.setState(cardList.get(position).getUrl());
				finish();
			}
		});
		//OnItemLongClickListener設定
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, android.view.View view, int position, long id) {

				SelectId = cardList.get(position).getId();
				SelectTitle = cardList.get(position).getTitle();
				SelectUrl = cardList.get(position).getUrl();

				// mFavorite becomes the row object itself, which listdelete later passes to
				// helper.delete.
				mFavorite = cardList.get(position);

				registerAlertDialog();
				//ショートクリックに優先してよばれる
				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Exceptions while reloading are caught and dropped without logging.
		try{
			FavoriteLoadURL uriapp = ((FavoriteLoadURL)this.getApplicationContext());
			// A URL already chosen, here or on another favorites screen, makes this screen close
			// as it comes forward.
			if (!"".equals(uriapp.getState())){
				finish();
		    }
			CommonFunction.SignOutCheck(pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0],""), FavoriteListView.this, pref,this);
			// The helper, the list and the adapter are all recreated on every resume, so nothing
			// from an earlier visit survives except the selection fields.
			helper = new MyDBHelper(this,"NEW",iPosition);

			// リスト初期化
			this.cardList = new ArrayList<Favorite>();
			adapter = new ImageListAdapter(this, cardList);

			// Favoriteがnullの場合
			if (mFavorite == null) {
				mFavorite = new Favorite();
			}

			// アダプター登録
			lv.setAdapter(adapter);
		    if(cardList != null){
			    cardList.clear();
		    	cardList.addAll(helper.selectAll());
		       	adapter.notifyDataSetChanged();
		    }
		}catch(Exception e){}
	}
	/* ３ボタンメニュー */
	public void registerAlertDialog() {
	    final AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
	    // The order of these labels fixes the which values handled below: 0 for new, 1 for edit
	    // and 2 for delete.
	    final String[] items = {CommonFunction.getLanguae(FavoriteListView.this, R.string.FAVORITE_MENU_NEW,"FAVORITE_MENU_NEW"),
	    		CommonFunction.getLanguae(FavoriteListView.this, R.string.FAVORITE_MENU_EDIT,"FAVORITE_MENU_EDIT"),
	    		CommonFunction.getLanguae(FavoriteListView.this, R.string.FAVORITE_MENU_DELETE,"FAVORITE_MENU_DELETE")};
        AlertDialog alert;
	    alertDlg.setTitle(CommonFunction.getLanguae(FavoriteListView.this, R.string.FAVORITE_MENU,"FAVORITE_MENU"))
	    .setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0:
						listnew();
						break;
					case 1:
						// インテントのインスタンス生成
						Intent favoriteaddintent = new Intent(FavoriteListView.this, FavoriteAddView.class);
				        //キーとバリューの組を登録
					    Bundle extras = new Bundle();
					    extras.putString("iPosition", iPosition);
					    extras.putString("TITLE", SelectTitle);
					    extras.putString("URL", SelectUrl);
					    extras.putInt("ID", SelectId);
						// TYPE Change makes FavoriteAddView fill in the fields and call
						// updateclick with the passed ID.
						extras.putString("TYPE", "Change");
					    //インテントへの登録
					    favoriteaddintent.putExtras(extras);

					    // アクティビティを開始
					    FavoriteListView.this.startActivity(favoriteaddintent);
					   	break;
					case 2:
						listdelete();
						break;
					default:
						break;
					}
				}
			});

	    		alertDlg.setNeutralButton(CommonFunction.getLanguae(FavoriteListView.this, R.string.DIALOG_BUTTON_CANCEL,"DIALOG_BUTTON_CANCEL"),
	    			new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
						}
	    			});
	    	alert = alertDlg.create();
			// With cancelling disabled, back or an outside touch does not dismiss the menu; only
			// an item or the cancel button closes it.
			alert.setCancelable(false);
			alert.show();
		}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		switch (v.getId()) {
		case R.id.FavoriteListView:
			menu.setHeaderTitle(CommonFunction.getLanguae(FavoriteListView.this, R.string.FAVORITE_MENU,"FAVORITE_MENU"));
			menu.add(0, 0, 0, CommonFunction.getLanguae(FavoriteListView.this, R.string.FAVORITE_MENU_NEW,"FAVORITE_MENU_NEW"));
			menu.add(0, 1, 0, CommonFunction.getLanguae(FavoriteListView.this, R.string.FAVORITE_MENU_EDIT,"FAVORITE_MENU_EDIT"));
			menu.add(0, 2, 0, CommonFunction.getLanguae(FavoriteListView.this, R.string.FAVORITE_MENU_DELETE,"FAVORITE_MENU_DELETE"));
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Item ids were set in onCreateContextMenu and match the dialog's indexes; unknown ids
		// fall through to the superclass.
		switch (item.getItemId()) {
		case 0:
			listnew();
			return true;
		case 1:
			// インテントのインスタンス生成
			Intent favoriteaddintent = new Intent(FavoriteListView.this,
					FavoriteAddView.class);
			// キーとバリューの組を登録
			Bundle extras = new Bundle();
			extras.putString("iPosition", iPosition);
			extras.putString("TITLE", SelectTitle);
			extras.putString("URL", SelectUrl);
			extras.putInt("ID", SelectId);
			extras.putString("TYPE", "Change");
			// インテントへの登録
			favoriteaddintent.putExtras(extras);

			// アクティビティを開始
			startActivity(favoriteaddintent);
			return true;
		case 2:
			listdelete();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private void listdelete() {
		new AlertDialog.Builder(FavoriteListView.this)
				.setTitle(CommonFunction.getLanguae(FavoriteListView.this, R.string.FAVORITE_MENU_DELETE,"FAVORITE_MENU_DELETE"))
				.setMessage(CommonFunction.getLanguae(FavoriteListView.this, R.string.FAVORITE_DELETE_MESSAGE,"FAVORITE_DELETE_MESSAGE"))
				.setPositiveButton(
						CommonFunction.getLanguae(FavoriteListView.this, R.string.DIALOG_BUTTON_OK,"OK"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								new AlertDialog.Builder(FavoriteListView.this)
										.setTitle(CommonFunction.getLanguae(FavoriteListView.this, R.string.FAVORITE_DELETE_COMPLETE_MESSAGE,"FAVORITE_DELETE_COMPLETE_MESSAGE"))
										.setPositiveButton(
												CommonFunction.getLanguae(FavoriteListView.this, R.string.DIALOG_BUTTON_CLOSE,"DAIALOG_BUTTON_CLOSE"),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
													}
												}).show();
								// The delete and reload run right after the completion dialog is
								// shown, inside the same OK handler; cancel leaves the data
								// untouched.
								helper.delete(mFavorite);

								cardList.clear();
								// Reloading everything from the database, rather than removing one
								// entry, keeps the list in step with what is stored.
								cardList.addAll(helper.selectAll());
								adapter.notifyDataSetChanged();
							}
						})
				.setNegativeButton(CommonFunction.getLanguae(FavoriteListView.this, R.string.DIALOG_BUTTON_CANCEL,"DAIALOG_BUTTON_CANCEL"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 0 here matches case 0 in onOptionsItemSelected, which opens the add form.
		menu.add(0, 0, 0, CommonFunction.getLanguae(FavoriteListView.this, R.string.FAVORITE_MENU_NEW,"FAVORITE_MENU_NEW"));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 選択されたメニューアイテムの取得
		switch(item.getItemId()){
		case 0:
			listnew();
			break;
		default:
			break;
		}
		return true;
	}

	private void listnew() {
		Intent favoriteaddintent = new Intent(FavoriteListView.this, FavoriteAddView.class);
		//キーとバリューの組を登録
	    Bundle extras = new Bundle();
	    extras.putString("iPosition", iPosition);
	    // An empty TITLE and URL plus TYPE New give a blank form that saves through saveclick; no
	    // ID is sent.
	    extras.putString("TITLE", "");
	    extras.putString("URL", "");
		extras.putString("TYPE", "New");
	    //インテントへの登録
	    favoriteaddintent.putExtras(extras);

	    // アクティビティを開始
	    startActivity(favoriteaddintent);
	}

	@Override
    protected void onRestart() {
    	super.onRestart();
    	// Repeats the sign-out check when the screen returns from being stopped, using the first
    	// key of preference_ary_favorite_logout.
    	CommonFunction.SignOutCheck(pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0],""), FavoriteListView.this, pref,this);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
			// Closes instead of restoring after recreation.
			finish();
	}
}
