/*
 * Builds a push-notification settings list whose first row is a header message and whose later
 * rows each show a title, body, icon and an on/off switch. Each switch row reads and writes the
 * preference key at index position - 1 of the preference_push_onoff string array. Rows 1 and 2
 * store "True" or "False", while row 3 stores "" for on and "WORKFLOW" for off. Switch changes are
 * committed to the default SharedPreferences on a new background thread, and getView reads the
 * same keys when it builds a row.
 */
package jp.renverio.SSO.Info;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.renverio.SSO.CommonFunction;
import jp.renverio.SSO.R;

public class InfoListAdapter extends ArrayAdapter<String> {

	private LayoutInflater mInflater;
	private Context context;
	List<String> object;

	SharedPreferences pref;

	public InfoListAdapter(Context context, int tvResId, List<String> object) {
		super(context, tvResId, object);
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.object = object;

		// 設定ファイル
		pref = PreferenceManager.getDefaultSharedPreferences(context);
	}

	// Each row has its own layout, text and switch listener, so a view is recycled only into the
	// row it was built for.
	@Override
	public int getViewTypeCount() {
		// The number of view types equals the number of items, so position N maps to view type N
		// and a recycler never mixes rows.
		return getCount();
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		// A non-null convertView is returned untouched, because under the per-position view types
		// it was already built for this same row.
		if (convertView == null) {
			if (position == 0) {
				View view = mInflater.inflate(R.layout.info_cell_message, null);
				TextView t = (TextView) view.findViewById(R.id.infoTextView_Message);
				t.setText(CommonFunction.getLanguae(context,R.string.PUSH_SETTING_HEADER_MESSAGE,"PUSH_SETTING_HEADER_MESSAGE"));
				convertView = view;
			} else {
				View view = mInflater.inflate(R.layout.info_cell, null);

				TextView textView1 = (TextView) view.findViewById(R.id.infoTextView);
				TextView textView2 = (TextView) view.findViewById(R.id.infoMessageText);
				ImageView imgView = (ImageView) view.findViewById(R.id.infoImageView);
				CompoundButton sw = (CompoundButton) view.findViewById(R.id.switch1);
				

				// Row N reads array entry N - 1, so row 3 reads entry 2. A missing key yields "",
				// which matches neither "False" nor "WORKFLOW", so every switch starts checked
				// until a value is stored.
				String message = pref.getString(context.getResources().getStringArray(R.array.preference_push_onoff)[position - 1], "");
				String title = "";
				String body = "";
				if (position == 1) {
					// メール通知
					title = CommonFunction.getLanguae(context,R.string.PUSH_SETTING_MAIL,"PUSH_SETTING_MAIL");
					body = CommonFunction.getLanguae(context,R.string.PUSH_SETTING_MAIL_MESSAGE,"PUSH_SETTING_MAIL_MESSAGE");
					imgView.setImageResource(R.drawable.ic_icon);

					if ("False".equals(message)) {
						sw.setChecked(false);
					} else {
						sw.setChecked(true);
					}

				} else if (position == 2) {
					// イベント通知
					title = CommonFunction.getLanguae(context,R.string.PUSH_SETTING_EVENT,"PUSH_SETTING_EVENT");
					body = CommonFunction.getLanguae(context,R.string.PUSH_SETTING_EVENT_MESSAGE,"PUSH_SETTING_EVENT_MESSAGE");
					imgView.setImageResource(R.drawable.ic_icon);

					if ("False".equals(message)) {
						sw.setChecked(false);
					} else {
						sw.setChecked(true);
					}
				} else if (position == 3) {
					// ワークフロー通知
					title = CommonFunction.getLanguae(context,R.string.PUSH_SETTING_WORKFLOW,"PUSH_SETTING_WORKFLOW");
					body = CommonFunction.getLanguae(context,R.string.PUSH_SETTING_WORKFLOW_MESSAGE,"PUSH_SETTING_WORKFLOW_MESSAGE");
					imgView.setImageResource(R.drawable.info_icon_workflow);

					// The workflow row uses a different marker: only the stored value "WORKFLOW"
					// means off, so a stored "False" here would still show the switch on.
					if ("WORKFLOW".equals(message)) {
						sw.setChecked(false);
					} else {
						sw.setChecked(true);
					}

				}

				textView1.setText(title);
				textView2.setText(body);

				// スイッチが押されたイベント：指定 ---
				sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							final boolean isChecked) {

						// Each toggle starts its own thread, so the commit runs off the UI thread.
						Thread thread = new Thread(new Runnable() {

							@Override
							public void run() {
								String message = "";
								if (position == 1 || position == 2) {
									if (isChecked) {
										// ONの場合
										message = "True";
									} else {
										// OFFの場合
										message = "False";
									}
								} else if (position == 3) {
									if (isChecked) {
										// ONの場合
										message = "";
									} else {
										// OFFの場合
										message = "WORKFLOW";
									}
								}
								// 登録
								SharedPreferences.Editor edit = pref.edit();
								// Writes under the same key that getView read at build time, so
								// the next time this row is built the switch reflects the stored
								// value.
								edit.putString(context.getResources().getStringArray(R.array.preference_push_onoff)[position - 1], message);
								edit.commit();
							}
						});

						thread.start();

					}

				});

				convertView = view;
			}
		}
		return convertView;
	}
}
