/*
 * Lists the bookmark folders a user can open: the shared folder always, and the personal folder
 * unless the launching intent carries FORBIDDEN under the FORBIDDEN key. Tapping row 0 opens
 * FavoriteShareActivity and row 1 opens FavoriteListView, and each receives the same iPosition
 * this screen got. On every resume the screen closes if the FavoriteLoadURL state already holds a
 * chosen URL, so it steps aside once a bookmark has been picked on a deeper screen.
 */
package jp.renverio.FAVO;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jp.renverio.CSI.BundleContents;
import jp.renverio.SSO.CommonFunction;
import jp.renverio.SSO.FavoriteLoadURL;
import jp.renverio.SSO.R;

public class FavoriteFolderActivity extends Activity {
    String iPosition;
    SharedPreferences pref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!"AVAILABLE".equals(BundleContents.CLIPBOARD)){
        	// クリップボード利用不可の場合は画面のキャプチャを禁止する
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // アクションバー使用
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        // レイアウトセット
        setContentView(R.layout.favorite_folder);
        ListView lv = findViewById(R.id.FavoriteFolderListView);
        // Kept in a field because onResume and onRestart read the logout setting from it.
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        Intent it = getIntent();
        lv.setScrollingCacheEnabled(false);
      //ポジション受け取り
        Bundle extras = it.getExtras();
        iPosition = extras.getString("iPosition");
        String SharedFlag = extras.getString("FORBIDDEN");
        // フォルダ一覧を作成
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1);
        adapter.add(CommonFunction.getLanguae(FavoriteFolderActivity.this, R.string.FAVORITE_SHARE_BOOKMARK,"FAVORITE_SHARE_BOOKMARK"));
        // When the personal folder is hidden, the list has one row and position 1 can never be
        // tapped.
        if(!"FORBIDDEN".equals(SharedFlag)){
        	adapter.add(CommonFunction.getLanguae(FavoriteFolderActivity.this, R.string.FAVORITE_PERSONAL_BOOKMARK,"FAVORITE_PERSONAL_BOOKMARK"));
        }

        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  @Override
			  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				   // Positions follow the order the rows were added above: 0 is the shared folder
				   // and 1 the personal one.
				   if(position == 0) {
				        Intent intent = new Intent(FavoriteFolderActivity.this, FavoriteShareActivity.class);
					    Bundle bundleObj = new Bundle();
					    bundleObj.putString("iPosition", iPosition);
				        intent.putExtras(bundleObj);
				        // アクティビティを開始
				        FavoriteFolderActivity.this.startActivity(intent);
				   }else if(position == 1) {
				        Intent intent = new Intent(FavoriteFolderActivity.this, FavoriteListView.class);
					    Bundle bundleObj = new Bundle();
					    bundleObj.putString("iPosition", iPosition);
				        intent.putExtras(bundleObj);
				        // アクティビティを開始
				        FavoriteFolderActivity.this.startActivity(intent);
				   }
			  }
		});
	}
	@Override
    public void onResume(){
        super.onResume();
        FavoriteLoadURL uriapp = ((FavoriteLoadURL)this.getApplicationContext());
        if (!"".equals(uriapp.getState())){
        	finish();
        }
        // The logout preference key is the first entry of preference_ary_favorite_logout, with an
        // empty default when it is unset.
        CommonFunction.SignOutCheck(pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0],""), FavoriteFolderActivity.this, pref,this);
    }
	@Override
    protected void onRestart() {
    	super.onRestart();
        CommonFunction.SignOutCheck(pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0],""), FavoriteFolderActivity.this, pref,this);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
			// Closes rather than rebuilding the folder list from saved state.
			finish();
	}    
}
