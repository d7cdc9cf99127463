/*
 * Runs a one-shot idle timer that starts when the screen turns off or system dialogs are closed.
 * After the configured delay it writes an automatic-logout or lockout state into default shared
 * preferences. The constructor registers one receiver for three broadcasts. That receiver cancels
 * any pending Timer and calls StartTimer, which records the start Calendar here and in the
 * application object and writes "11" under the first logout preference key. When the task fires,
 * isSignOutCheck and isLockCheck choose the state to write, and the sign-out path also finishes
 * the activity and unregisters the device.
 */
package jp.renverio.WEB;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import jp.renverio.CSI.BundleContents;
import jp.renverio.FCM.GAEClient;
import jp.renverio.SSO.FavoriteLoadURL;
import jp.renverio.SSO.R;

public class SignOutTask {
	Context context;
	SharedPreferences pref;
	Activity activity;
	FavoriteLoadURL appState;

	/**
	 * Delay in seconds before automatic logout; zero turns the sign-out timer off.
	 */
	private int SignoutSeconds;	// ユーザ指定時間
	/**
	 * Delay in seconds before lockout; zero turns the lockout timer off.
	 */
	private int LockOutSecounds;
	private Timer mainTimer;
	private MainTimerTask mainTimerTask;
	/**
	 * Moment the current countdown started; both elapsed-time checks subtract it from the current
	 * time, so StartTimer must set it before a MainTimerTask runs.
	 */
	private Calendar nowcal;

	public SignOutTask(int idleTime,int lockidleTime , Context pContext,Activity pActivity){
		SignoutSeconds = idleTime;
		LockOutSecounds = lockidleTime;
		context = pContext;
		activity=pActivity;


		this.mainTimer                  = null;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		appState = (FavoriteLoadURL) context.getApplicationContext();
		// Clears any start time left in the application object, so no countdown appears to be
		// running until StartTimer is called.
		appState.setCalendar(null);
		// The same receiver instance is registered once per action, and FinishTimer removes all
		// three registrations with one unregister call.
		context.registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		context.registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		context.registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( action == null )
				;
			else if( action.equals(Intent.ACTION_SCREEN_ON)){
				// do nothing
			}else if( action.equals(Intent.ACTION_SCREEN_OFF)){
				// ログアウト時間が指定されている場合
				if( SignoutSeconds != 0 || LockOutSecounds != 0){
					// Index 0 of the logout preference array is the key holding the session state.
					// "11" marks a running countdown and "LOCKOUT" or "AUTOLOGOUT" mark a finished
					// one, so in any of these states a screen-off event leaves the timer alone.
					String state  =	pref.getString(context.getResources().getStringArray(R.array.preference_ary_favorite_logout)[0],"");
					if(("11".equals(state))||("LOCKOUT".equals(state))||("AUTOLOGOUT".equals(state))
						){
						// プログラム起動中の場合処理を行わない
					}else{
						// タイマ終了
						if ( mainTimer != null ){
							// The old Timer is cancelled and nulled first, because StartTimer only
							// schedules when mainTimer is null.
							mainTimer.cancel();
							mainTimer   = null;
						}
						// StartTimer開始待ち
						if( nowcal != null ){
							nowcal = null;
						}
						StartTimer();
					}
				}
			}else if( action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
				// ログアウト時間が指定されている場合
				if( SignoutSeconds != 0 || LockOutSecounds != 0){
					String state  =	pref.getString(context.getResources().getStringArray(R.array.preference_ary_favorite_logout)[0],"");
					if(("11".equals(state))||("LOCKOUT".equals(state))||("AUTOLOGOUT".equals(state))
						){
							// プログラム起動中の場合処理を行わない
					}else{
						// タイマ終了
						if ( mainTimer != null ){
							// Same restart as for screen-off; StartTimer replaces nowcal with a
							// fresh Calendar when it schedules.
							mainTimer.cancel();
							mainTimer   = null;
						}
						// StartTimer開始待ち
						StartTimer();
					}
				}
			}

		}
	};
	public void StartTimer(){
		// Sign-out wins: once this block creates the Timer, the lockout block below is skipped
		// because mainTimer is no longer null. For example, idleTime 600 and lockidleTime 60 give
		// a single task after 600 s.
		if( SignoutSeconds != 0 && this.mainTimer == null) {
			nowcal= Calendar.getInstance();
			appState.setCalendar(nowcal);
			this.mainTimer                  = new Timer();							// タイマーを生成
			this.mainTimerTask              = new MainTimerTask();					// タイマークラスを生成
			// The delay is in milliseconds and the task runs once, so 300 seconds becomes 300000
			// ms.
			this.mainTimer.schedule(this.mainTimerTask, SignoutSeconds * 1000);		// 一度だけ処理
			SharedPreferences.Editor edt            = pref.edit();
			edt.putString(context.getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "11"); // 処理中
			edt.commit();
		}
		if( LockOutSecounds != 0&& this.mainTimer == null){
			nowcal= Calendar.getInstance();
			appState.setCalendar(nowcal);
			this.mainTimer                  = new Timer();							// タイマーを生成
			this.mainTimerTask              = new MainTimerTask();					// タイマークラスを生成
			this.mainTimer.schedule(this.mainTimerTask, LockOutSecounds * 1000);		// 一度だけ処理
			SharedPreferences.Editor edt            = pref.edit();
			edt.putString(context.getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "11"); // 処理中
			edt.commit();
		}
	}
	/**
	 * Only unregisters the receiver; a Timer that is already scheduled keeps running until
	 * CancelTimer.
	 */
	public void FinishTimer(){
		if(this.broadcastReceiver != null) {
			context.unregisterReceiver(this.broadcastReceiver);
		}
	}

	/**
	 * Stops the pending task and clears the start time here and in the application object, so the
	 * next StartTimer begins a fresh countdown.
	 */
	public void CancelTimer(){
			if ( this.mainTimer != null){
				// Timer終了
				this.mainTimer.cancel();
				this.mainTimer = null;
			}
			if( nowcal != null ){
				nowcal = null;
				appState.setCalendar(null);
			}
	}
	// ログアウト猶予タイマー処理
	public class MainTimerTask extends TimerTask{
		// 実行する処理
		@Override
		public void run() {
			// アプリ終了処理
			if( !isSignOutCheck() ){
				// Reached whenever isSignOutCheck returns false, which includes a stored state of
				// "11" after the full delay.
				SharedPreferences.Editor edt            = pref.edit();
				edt.putString(context.getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "AUTOLOGOUT");
				edt.commit();
				activity.finish();
				//デバイストークンを削除
				UnregisterById();
			}else if( !isLockCheck() ){
				SharedPreferences.Editor edt            = pref.edit();
				edt.putString(context.getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "LOCKOUT");
				edt.commit();
			}
			// Cancelling stops the Timer's thread after this single run, and nulling lets a later
			// StartTimer create a new one.
			if ( mainTimer != null){
				// Timer終了
				mainTimer.cancel();
				mainTimer = null;
			}
		}
	}
	/**
	 * Returns true when sign-out is off, or when at least SignoutSeconds have passed since nowcal
	 * and the stored state is empty; otherwise false. With SignoutSeconds 300, a run 300 s later
	 * with state "11" returns false.
	 */
	private boolean isSignOutCheck() {
		if( SignoutSeconds == 0){
			return true;

		}else{
			String state  =	pref.getString(context.getResources().getStringArray(R.array.preference_ary_favorite_logout)[0],"");

			Calendar end = Calendar.getInstance();
			long diff = end.getTimeInMillis() - nowcal.getTimeInMillis();
			// 経過秒数
			long nowsec = diff/1000;
			if((SignoutSeconds > nowsec))
				;
			else if("".equals(state))
				return true;
		}
		return false;

	}
	/**
	 * Same rule as isSignOutCheck, using LockOutSecounds.
	 */
	private boolean isLockCheck() {
		if( LockOutSecounds == 0){
			return true;

		}else{
			String state  =	pref.getString(context.getResources().getStringArray(R.array.preference_ary_favorite_logout)[0],"");

			Calendar end = Calendar.getInstance();
			long diff = end.getTimeInMillis() - nowcal.getTimeInMillis();
			// 経過秒数
			long nowsec = diff/1000;
			if((LockOutSecounds > nowsec))
				;
			else if("".equals(state))
				return true;
		}
		return false;

	}
	/**
	 * Sends the device id stored under index 1 of the logout key array to the unregister endpoint.
	 * The tenant comes from account preference index 1 and falls back to BundleContents.TENANT
	 * when that is empty. get() blocks the timer thread until the request ends, and failures are
	 * only printed.
	 */
	private void UnregisterById(){
		GAEClient client = new GAEClient(context);
		try{
			String deviceId = pref.getString(activity.getResources().getStringArray(R.array.preference_ary_favorite_logout)[1], "");
			String reqMethod =  "/gcm_365/unregister_by_id";
			String company_id=BundleContents.TENANT;
			String tenant = pref.getString(activity.getResources().getStringArray(R.array.preference_ary_acount)[1], "");
			if(!("".equals(tenant))&&!(tenant==null))
			{
				company_id=tenant;
			}
			client.setTenant(company_id);
			client.execute(reqMethod,deviceId).get();

		}catch(InterruptedException e){
			e.printStackTrace();
		}catch(ExecutionException e){
			e.printStackTrace();
		}
	}
}
