/*
 * Displays a text file whose path arrives as the "txtPath" intent extra, decoding it as Shift-JIS
 * into a full-screen scrollable white TextView. The up button and the single menu entry both close
 * the screen. After building the view, it deletes the SecurityBrowser directory under the external
 * directory, whether or not the read succeeded. On resume and restart it runs the shared sign-out
 * check on the stored logout state, and a restored instance finishes at once.
 */
package jp.renverio.WEB;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import jp.renverio.SSO.CommonFunction;
import jp.renverio.SSO.FavoriteLoadURL;
import jp.renverio.SSO.R;

public class TextViewActivity extends Activity {

	private static int API = Build.VERSION.SDK_INT;
	public float disp_w,disp_h;
	/**
	 * Encoding name handed to InputStreamReader; Java accepts "SJIS" as an alias for Shift_JIS.
	 */
	private String jis = "SJIS";											// 文字コード
	String text;						// テキスト内容

	ScrollView scrollView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Window wd = getWindow();
		// アクションバーを使用
		wd.requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		scrollView=new ScrollView(this);
		scrollView.setFillViewport(true);
		// フルスクリーンにする
		wd.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		// The Point from getSize is used above API 12; older versions take the width and height
		// directly from Display.
		if (API > Build.VERSION_CODES.HONEYCOMB_MR1) {
			disp_w = point.x;
			disp_h = point.y;
		}else{
			disp_w = display.getWidth();
			disp_h = display.getHeight();
		}
		LinearLayout linearLayout=new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);


		scrollView.addView(linearLayout);

		try {
			// 前画面から渡されたテキストパスを取得
			Bundle extras = getIntent().getExtras();
			String txtPath = extras.getString("txtPath");

			// ファイルを取得
			File txtFile =  new File(txtPath);
			if(txtFile.exists()){
				FileInputStream fis = new FileInputStream(txtFile);
				// If the extras, path or file are missing, text stays null and the TextView
				// shows nothing.
				text = "";

				BufferedReader br = new BufferedReader(new InputStreamReader(fis,jis));
				String line = br.readLine();
				while(line!=null){
					Log.d("","files:TextViewActivity:"+"txtPath:"+line);
					// readLine strips line terminators, so each line gets "\n" appended; the text
					// therefore always ends with a newline when the file has content.
					text = text + line + "\n";
					line = br.readLine();
				}
				Log.d("","files:TextViewActivity:"+"4");
				fis.close();
				br.close();
			}

		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			TextView textView = new TextView(this);
			textView.setText(text);
			textView.setBackgroundColor(Color.WHITE);
			textView.setTextColor(Color.BLACK);
			//Layoutを読み込む
			LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			linearLayout.addView(textView,layoutParams);
			// Runs in finally, so the directory is removed even when the read threw.
			CommonFunction.PathDelete(new File(CommonFunction.getExternalDirectory(this)+"/SecurityBrowser"));
			this.setContentView(scrollView);
		}

	}
	// オプションメニュー作成時
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, Menu.NONE, Menu.NONE, CommonFunction.getLanguae(this, R.string.BROWSER_MENU_RETURN ,"BROWSER_MENU_RETURN"));
		return true;
	}
	// オプション選択時
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The menu entry was added with id Menu.NONE, so it and the home button both close the
		// screen.
		case Menu.NONE:
			finish();
			break;
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}


	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// finish() does not return early, so the sign-out check below still runs when the state is
		// non-empty.
		if(!"".equals(((FavoriteLoadURL) getApplicationContext()).getState()))
		{
			finish();
		}
		CommonFunction.SignOutCheck(pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0],""),this,pref,this);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		CommonFunction.SignOutCheck(pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0],""),this,pref,this);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// When the activity is recreated from saved state, it closes instead of showing the text
		// again.
		finish();
	}
}
