/*
 * Lists the shared bookmarks held in BundleContents.SHAREDBMURL and SHAREDBMNAME and passes the
 * one the user taps to the rest of the app. The lists are packed into two row lists for
 * ImageListShareAdapter. A tap stores the URL at the same position in the FavoriteLoadURL state
 * and closes the screen. If no URL list exists, onCreate stops early and the list stays empty with
 * no tap handling. Each resume closes the screen once a URL has been chosen and repeats the
 * sign-out check.
 */
package jp.renverio.FAVO;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.renverio.CSI.BundleContents;
import jp.renverio.SSO.CommonFunction;
import jp.renverio.SSO.FavoriteLoadURL;
import jp.renverio.SSO.R;

public class FavoriteShareActivity extends Activity {
    String iPosition;
    SharedPreferences pref;
    /**
     * These are references taken from BundleContents in onCreate; the click handler reads
     * SharedBookMarkURL by position.
     */
    ArrayList<String> SharedBookMarkURL;
    ArrayList<String> SharedBookMarkNAME;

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
        lv.setScrollingCacheEnabled(false);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
   	    //ポジション受け取り
        Intent it = getIntent();
	    Bundle extras = it.getExtras();
	    iPosition = extras.getString("iPosition");
	    //共有ブックマーク一覧取得
	    SharedBookMarkURL = BundleContents.SHAREDBMURL;
	    SharedBookMarkNAME = BundleContents.SHAREDBMNAME;
	    if(SharedBookMarkURL ==null){
	    	// Returning here skips the adapter and the click listener, so the screen shows an
	    	// empty list.
	    	return;
	    }
		//ArrayListを用意
		ArrayList<Map<String,String>> urlRows = new ArrayList<Map<String,String>>();
		//Mapを用意（全行で共有）
		Map<String,String> urlItem = new HashMap<String,String>();

		//各行の値をMapへ登録してArrayListへ
		for(int i=0 ; i < SharedBookMarkURL.size() ; i++){
			// With 3 URLs, urlRows holds three references to one map whose keys are URL0, URL1 and
			// URL2.
			urlItem.put("URL" + i,SharedBookMarkURL.get(i));
			urlRows.add(urlItem);
		}

		//ArrayListを用意
		ArrayList<Map<String,String>> nameRows = new ArrayList<Map<String,String>>();
		//Mapを用意（全行で共有）
		Map<String,String> nameItem = new HashMap<String,String>();

		//各行の値をMapへ登録してArrayListへ
		for(int i=0 ; i < SharedBookMarkNAME.size() ; i++){
			// Built the same way as the URL rows but with NAME-prefixed keys, so index i in the
			// names pairs with index i in the URLs.
			nameItem.put("NAME" + i,SharedBookMarkNAME.get(i));
			nameRows.add(nameItem);
		}

		//使わないので型合わせ
		String[] from = new String[]{};
		int[] to = new int[]{};

		//アダプタ生成
		ImageListShareAdapter adapter = new ImageListShareAdapter(this,urlRows,nameRows,R.layout.favorite_view,from,to);


		//リストビューへセット
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
				FavoriteLoadURL uriapp = ((FavoriteLoadURL)getApplicationContext());
				// position indexes the URL list directly, so the row order must follow
				// SHAREDBMURL.
				uriapp.setState(SharedBookMarkURL.get(position));
				finish();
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
        CommonFunction.SignOutCheck(pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0],""), FavoriteShareActivity.this, pref,this);
    }
	@Override
    protected void onRestart() {
    	super.onRestart();
        CommonFunction.SignOutCheck(pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0],""), FavoriteShareActivity.this, pref,this);
    }
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
			// Closes instead of restoring the list after recreation.
			finish();
	}
}
