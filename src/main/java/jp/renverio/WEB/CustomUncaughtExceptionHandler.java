/*
 * Saves the stack trace of an uncaught exception in MainActivity's preferences under
 * EX_STACK_TRACE. It then passes the exception to whatever handler was the default when this
 * object was created.
 */
package jp.renverio.WEB;

import android.app.Activity;
import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

import jp.renverio.SSO.MainActivity;

/**
 * 未処理の例外のスタックトレースを保存し、次回起動時に MainActivity が表示する。
 * 保存後は元のハンドラーに処理を渡す。
 */
public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public CustomUncaughtExceptionHandler(Context context) {
		mContext = context;
		// The previous default is read here, so this object must be constructed before it is
		// installed with Thread.setDefaultUncaughtExceptionHandler.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		mContext.getSharedPreferences(MainActivity.PREF_NAME, Activity.MODE_PRIVATE).edit()
				.putString(MainActivity.EX_STACK_TRACE, sw.toString()).commit();
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
