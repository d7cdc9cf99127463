/*
 * Shows a two-field form for a favorite's title and URL and saves it through MyDBHelper, either as
 * a new record or as an update to an existing one. The launching screen supplies iPosition, TITLE,
 * URL, TYPE and, for edits, ID as extras. onCreate keeps these in fields and fills in the form
 * when TYPE is New or Change. Pressing save checks that both fields are non-empty, then calls
 * updateclick when TYPE is Change and saveclick otherwise, and both paths close the screen.
 * onResume also closes it once the application-wide FavoriteLoadURL state holds a URL, and a
 * sign-out check runs on each resume and restart.
 */
package jp.renverio.FAVO;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import jp.renverio.CSI.BundleContents;
import jp.renverio.DB.Favorite;
import jp.renverio.DB.MyDBHelper;
import jp.renverio.SSO.CommonFunction;
import jp.renverio.SSO.FavoriteLoadURL;
import jp.renverio.SSO.R;

public class FavoriteAddView extends Activity implements View.OnClickListener
{
    Button ReturnButton;
    Button AddButton;
    SharedPreferences pref;
    String URL;
    String Title;
    String Type;
    EditText TitleEditText;
    EditText UrlEditText;
	/**
	 * Built in onCreate with the NEW argument and the received iPosition; every insert and update
	 * on this screen goes through it.
	 */
	private MyDBHelper  helper;
	/**
	 * One Favorite object is made per screen and filled from the form just before it is written.
	 */
	private Favorite mFavorite;
	int ID;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		// Every step, including reading the extras, runs inside this try, so a missing extra or
		// view is logged through GenerateLog instead of crashing the activity.
		try {
	        super.onCreate(savedInstanceState);
	        Intent it = getIntent();
	        
	        if(!"AVAILABLE".equals(BundleContents.CLIPBOARD)){
	        	// クリップボード利用不可の場合は画面のキャプチャを禁止する
	        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	        }
	        // ポジションを受け取る
	        Bundle extras = it.getExtras();
	        String iPosition = extras.getString("iPosition");
	        helper = new MyDBHelper(this,"NEW",iPosition);
	        // Favoriteがnullの場合
			if (mFavorite == null) {
				mFavorite = new Favorite();
			}
	        setContentView(R.layout.favorite_addview);

	        URL = extras.getString("URL");
	        Title = extras.getString("TITLE");
	        Type = extras.getString("TYPE");
	        // getInt yields 0 when no ID extra was sent, as for new entries; only updateclick
	        // reads it.
	        ID = extras.getInt("ID");
	     
		    ReturnButton = findViewById(R.id.favoriteadd_cancle_button);
		    AddButton = findViewById(R.id.favoriteadd_save_button);
		    TitleEditText = findViewById(R.id.TitleEditText);
		    UrlEditText = findViewById(R.id.UrlEditText);	
		    // 起動時にキーボードを表示する
		    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	    	// 戻るボタンクリックリスナーを追加
		 	ReturnButton.setOnClickListener(this);
		    // 保存ボタンクリックリスナーを追加
			AddButton.setOnClickListener(this);
			// listnew sends an empty TITLE and URL with TYPE New, so the fields start blank; an
			// edit sends the selected row's values with TYPE Change.
			if("New".equals(Type) || "Change".equals(Type)){
			    TitleEditText.setText(Title);
			    UrlEditText.setText(URL);
		    }
			if("Change".equals(Type)){
				AddButton.setText(CommonFunction.getLanguae(FavoriteAddView.this, R.string.DIALOG_BUTTON_SAVE,"DAIALOG_BUTTON_SAVE"), null);
			}
		} catch(Exception e) {
            CommonFunction.GenerateLog(e.getMessage());
		}
	}
	    // クリック時の挙動
	    @Override
	    public void onClick(View v)
	    {
	    	try{
		        switch( v.getId() )
		        {
		        case R.id.favoriteadd_save_button:
		        	String uri = UrlEditText.getText().toString();
		        	String title = TitleEditText.getText().toString();

		        	// Both fields must be non-empty; if either is blank, an error dialog appears
		        	// and the screen stays open for correction.
		        	if(uri == null || "".equals(uri) || title == null || "".equals(title)){
		        		AlertMessage(CommonFunction.getLanguae(FavoriteAddView.this, R.string.INPUT_ERR,"INPUT_ERR"),
		        				CommonFunction.getLanguae(FavoriteAddView.this, R.string.ERROR_FAVORITE,"ERROR_FAVORITE"));
		        	} else {
					    // レコードの登録処理
				    	if("Change".equals(Type)){

							updateclick();
				    	}else{

					        saveclick();
					    }
			        }
		            break;
		        case R.id.favoriteadd_cancle_button:
		            finish();
		            break;
		        }
	    	} catch(Exception e) {
	            CommonFunction.GenerateLog(e.getMessage());
			}
	    }
	    
	    /**
	     * レコードの登録
	     */
	    public void saveclick() {

	    	//入力項目内容取得
	    	String uri = UrlEditText.getText().toString();
	    	String title = TitleEditText.getText().toString();

	    	if(uri != null && !"".equals(uri) && title != null && !"".equals(title)){
				mFavorite.setUrl(uri);
				mFavorite.setTitle(title);

				helper.insert(mFavorite);
		    }
			// finish runs even if the fields were empty, so this method always leaves the screen.
			finish();
		}
	    		    
	    /**
	     * レコードの更新
	     */
	    private void updateclick(){

	    	// The ID taken from the extras selects which stored row the update replaces.
	    	mFavorite.setId(ID);

	    	//入力項目内容取得
	    	String uri = UrlEditText.getText().toString();
	    	String title = TitleEditText.getText().toString();

	    	if(uri != null && !"".equals(uri) && title != null && !"".equals(title)){
				mFavorite.setUrl(uri);
				mFavorite.setTitle(title);

				helper.update(mFavorite);
		    }

			finish();
		}
	    
	    /**
	     * アラートダイアログの表示
	     * @param title			タイトル
	     * @param Message		メッセージ
	     */
	    private void AlertMessage(String title,String Message){
	        try {
			    //ダイアログ作成
			    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			    dialog.setTitle(title);
			    dialog.setMessage(Message);
			    dialog.setPositiveButton(CommonFunction.getLanguae(FavoriteAddView.this, R.string.DIALOG_BUTTON_OK,"DAIALOG_BUTTON_OK"), new  DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK only records RESULT_OK; the form stays open for another try.
						setResult(RESULT_OK);
					}
			    });
			    dialog.create();
			    dialog.show();
		  	} catch(Exception e) {
	    		CommonFunction.GenerateLog(e.getMessage());
		  	}
	    }
	    
		@Override
	    public void onResume(){
	        super.onResume();
	        FavoriteLoadURL uriapp = ((FavoriteLoadURL)this.getApplicationContext());
	        // A non-empty state means a favorite URL has already been chosen, so this screen
	        // closes instead of waiting for input.
	        if (!"".equals(uriapp.getState())){
	        	finish();
	        }
	        pref = PreferenceManager.getDefaultSharedPreferences(this);
	        CommonFunction.SignOutCheck(pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0],""), FavoriteAddView.this, pref,this);
	    }
		
		@Override
	    protected void onRestart() {
	    	super.onRestart();
	        pref = PreferenceManager.getDefaultSharedPreferences(this);
	        CommonFunction.SignOutCheck(pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0],""), FavoriteAddView.this, pref,this);
	    }
		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
			// After the system recreates the activity, it closes instead of rebuilding the form
			// from saved state.
			finish();
		}
}
