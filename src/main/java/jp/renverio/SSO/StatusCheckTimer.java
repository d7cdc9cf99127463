/*
 * Checks through a status API whether a user's pending device-use or client-certificate
 * application has been approved. It stores the returned statuses and comments in the user record
 * through UserDB. It then updates a detail button and a status text on the thread that owns
 * handler. The constructor runs one check right away on the calling thread and, if the user has a
 * pending key, schedules one more check five minutes later on a Timer thread. A result code of
 * "1565" instead opens a dialog whose continue button stores a certificate-error preference and
 * checks again.
 */
package jp.renverio.SSO;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import jp.renverio.API.StatusCheckApplyManager;
import jp.renverio.DB.UserDB;
import jp.renverio.DB.UserInformation;

public class StatusCheckTimer {

	private Timer mainTimer;
	private CheckTimerTask checkTimerTask;

	/**
	 * Created during construction, so the Handler posts to the constructing thread's Looper. The
	 * constructor must therefore run on a thread that has one, such as the UI thread.
	 */
	Handler handler = new Handler();
	Button btnDetailRegist;
	TextView textDeviceRegist;
	Context context;
	int iPosition;
	String UserAgent;
	StatusCheckApplyManager statusAPI;
	UserDB helpers;
	UserInformation user = null;

	public StatusCheckTimer(Context context, int iPosition, String UserAgent, Button btnDetailRegist, TextView textDeviceRegist, UserDB helpers, UserInformation user) {
		this.btnDetailRegist = btnDetailRegist;
		this.textDeviceRegist = textDeviceRegist;
		this.context = context;
		this.iPosition = iPosition;
		this.UserAgent = UserAgent;
		statusAPI = new StatusCheckApplyManager(context);
		this.helpers = helpers;
		this.user = user;

		// With no user there is no check and no timer.
		if (user == null) {
			return;
		}
		
		// デバイス利用申請・デバイス証明書有無チェック　どちらも申請中ではない場合処理しない
		if (("".equals(user.getApplyKey()) || user.getApplyKey() == null)
				&& ("".equals(user.getClientCertApplyKey()) || user.getClientCertApplyKey() == null)) {
			// When both the apply key and the client-certificate apply key are null or empty,
			// nothing is pending, so no check runs and no timer starts.
			return;
		}

		// The first check runs synchronously in the constructor, before the timer is created.
		checkStatus();

		// 5分タイマー
		if (mainTimer == null) {
			mainTimer = new Timer();
			checkTimerTask = new CheckTimerTask();
			// schedule with only a delay runs the task once, after 300000 ms (5 × 60 × 1000 ms,
			// that is five minutes); it does not repeat.
			mainTimer.schedule(checkTimerTask, 300000);
		}
	}
	
	private void checkStatus()  {
		if (this.user == null) {
			CancelTimer();
			return;
		}

		statusAPI.setUid(user.getAddress(), user.getDomain(), user.getApplyKey(), user.getClientCertApplyKey(), UserAgent);
		// resultCode[0] holds the result code, and for code "1565" resultCode[1] holds the text
		// shown in the dialog.
		final String[] resultCode = statusAPI.ApiRequest();
		if (!"0".equals(resultCode[0])) {
			// Result "1565" shows the SSL dialog, with resultCode[1] as the error text. Other
			// nonzero codes are ignored. The dialog is shown through handler, as the timer's
			// thread has no Looper.
			if ("1565".equals(resultCode[0])) {
				handler.post(new Runnable() {
					public void run() {
						SSLSetting(resultCode[1]);
					}
				});
			}
		} else {
			// ステータス確認APIが正常終了した場合
			// 内部データを更新する。
			int approvalStatus = statusAPI.getApprovalStatus();
			final String approvalComment = statusAPI.getApprovalComment();
			final String clientCertApprovalComment = statusAPI.getClientCertApprovalComment();
			String clientCertApprovalStatus = statusAPI.getClientCertApprovalStatus();

			// The record's id is overwritten with the list position given to the constructor
			// before helpers.update saves it.
			if (iPosition != user.getId()) {
				user.setId(iPosition);
			}
			user.setApprovalStatus(approvalStatus);
			user.setApprovalComment(approvalComment);
			user.setClientCertApprovalStatus(clientCertApprovalStatus);
			user.setClientCertApprovalComment(clientCertApprovalComment);
			helpers.update(user);

			handler.post(new Runnable() {
				public void run() {
					// デバイス利用状況確認　メッセージ処理
					if (null != btnDetailRegist) {
						// The detail button is shown when either comment is non-empty, so a
						// comment on only the certificate application is enough to show it.
						if (!("".equals(approvalComment) || approvalComment == null) 
								|| !("".equals(clientCertApprovalComment) || clientCertApprovalComment == null)) {
							// 理由が空の場合は、詳細ボタンを表示しない
							btnDetailRegist.setVisibility(View.VISIBLE);
						} else {
							btnDetailRegist.setVisibility(View.GONE);
						}
					}
					
					// The status is passed as -1 when there is no device-use apply key, so the
					// stored device status is ignored for that message.
					int approval = -1;
					if (user.getApplyKey() != null && !"".equals(user.getApplyKey())) {
						approval = user.getApprovalStatus();
					}

					String message = CommonFunction.getApprovalStatusMessage(approval, user.getClientCertApprovalStatus(), context);
										
					if (null != textDeviceRegist) {
						textDeviceRegist.setText(message);
					}
				}
			});
			
		}
		
		
	}

	// タイマー終了処理
	public void CancelTimer() {
		// Cancelling drops a check that has not run yet, and the null lets the next call to this
		// method skip.
		if (mainTimer != null) {
			mainTimer.cancel();
			mainTimer = null;
		}
	}

	// タイマー処理実装メソッド
	public class CheckTimerTask extends TimerTask {
		public void run() {
			// Runs on the Timer's background thread, which is why checkStatus sends all view
			// changes through handler.
			checkStatus();
		}
	}

	// SSL
	private void SSLSetting(String sslError) {
		// SSLエラーが発生
		String strMessage = CommonFunction.getLanguae(context,R.string.ERROR_SSL_MESSAGE_FRONT,"ERROR_SSL_MESSAGE_FRONT")
				+ sslError + CommonFunction.getLanguae(context,R.string.ERROR_SSL_MESSAGE_BEHIND,"ERROR_SSL_MESSAGE_BEHIND");

		// AlertDialogビルダーを生成
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(CommonFunction.getLanguae(context,R.string.ERROR_SSL_TITLE,"ERROR_SSL_TITLE"));
		dialog.setMessage(strMessage);
		// OKボタンを生成するよ！
		dialog.setPositiveButton( CommonFunction.getLanguae(context,R.string.DIALOG_BUTTON_CONTINUE,
				"DAIALOG_BUTTON_CONTINUE"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 設定ファイルに継続を設定
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor edit = pref.edit();
				// 証明書エラーは無視するに設定
				edit.putString(context.getResources().getStringArray(R.array.preference_ary_proxy)[2], "1");
				edit.commit();
	
				// The new check runs in the click callback, on the dialog's thread, right after
				// the preference is committed.
				checkStatus();
				return;
			}
		});
		// NGボタンを生成するよ！
		dialog.setNegativeButton(
				CommonFunction.getLanguae(context,R.string.DIALOG_BUTTON_CANCEL,"DAIALOG_BUTTON_CANCEL"),
	                new DialogInterface.OnClickListener() {
	                    // Cancel only closes the dialog: no preference is written and no new check
	                    // runs.
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	
	                    }
	                    });
		// キャンセル不可に設定
		dialog.setCancelable(false);
		// ダイアログ生成！
		dialog.create();
		// ダイアログ表示！
		dialog.show();
	}
}
