/*
 * Static helpers shared by screens and API calls. They cover JSON reads with fixed defaults, form
 * encoding, a GMT timestamp taken from a server Date header, device identifiers, mapping server
 * codes to string resources, one app-wide progress dialog, file and clipboard utilities, and the
 * lock check made when a screen returns. The only shared state is the static progress dialog and
 * the set of request codes for which the phone permission was already asked; both last for the
 * life of the process. Most methods need a Context for resources or system services.
 */
package jp.renverio.SSO;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * 各画面・APIから呼ばれる共通処理
 */
public class CommonFunction {
	private static final String TAG = "SSO";
	// 端末UUIDの保存キー
	private static final String PREF_UUID = "device_uuid";
	/**
	 * Only one progress dialog exists at a time, because CreateProgressDialog dismisses the
	 * previous one first.
	 */
	private static ProgressDialog progressDialog;
	// 電話の権限を要求済みのリクエストコード
	private static final Set<Integer> imeiRequested = new HashSet<Integer>();

	/**
	 * 画面表示文言の取得
	 */
	public static String getLanguae(Context context, int resId, String key) {
		// Returns the localized string for resId in the context's current locale.
		return context.getString(resId);
	}

	public static void GenerateLog(String message) {
		// String.valueOf turns a null message, which getMessage() often returns, into the text
		// "null" before logging.
		Log.e(TAG, String.valueOf(message));
	}

	/* JSON */
	public static String JsonParserToString(JSONObject json, String key) {
		// A missing key and a JSON null both give an empty string. Otherwise optString turns
		// numbers and booleans into text, so 5 becomes "5".
		if (json == null || json.isNull(key)) {
			return "";
		}
		return json.optString(key, "");
	}

	public static JSONObject JsonParserToJsonObject(JSONObject json, String key) {
		return json == null ? null : json.optJSONObject(key);
	}

	public static JSONArray JsonParserToJsonArray(JSONObject json, String key) {
		return json == null ? null : json.optJSONArray(key);
	}

	public static JSONObject JsonArrayToJsonObject(JSONArray array, int index) {
		return array == null ? null : array.optJSONObject(index);
	}

	public static boolean JsonParserToBool(JSONObject json, String key) {
		return json != null && json.optBoolean(key, false);
	}

	public static int JsonParserToInt(JSONObject json, String key) {
		// A null object, a missing key, or a value that cannot be read as a number all give 1, not
		// 0.
		return json == null ? 1 : json.optInt(key, 1);
	}

	/* 文字列変換 */
	public static String URLEncode(String value, String enc) throws UnsupportedEncodingException {
		// A null value encodes to an empty string, so getPostData writes "key=" for it. URLEncoder
		// encodes a space as "+".
		return value == null ? "" : URLEncoder.encode(value, enc);
	}

	public static String base64Encode(byte[] data) {
		// NO_WRAP keeps the output on one line with no trailing newline, so it can go into a
		// header or form value as is.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * 16文字の倍数になるよう空白で埋める
	 */
	public static String fits16(String value) {
		StringBuilder sb = new StringBuilder(value);
		// Pads with spaces up to the next multiple of 16 characters; a 20-character string becomes
		// 32. A length already divisible by 16, including 0, is returned unchanged. Length counts
		// UTF-16 chars, not bytes.
		while (sb.length() % 16 != 0) {
			sb.append(' ');
		}
		return sb.toString();
	}

	/**
	 * POSTデータ（application/x-www-form-urlencoded）を作成する
	 */
	public static String getPostData(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// The ampersand goes before every pair except the first, so an empty map gives an
			// empty string. Pair order follows the map's iteration order.
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncode(entry.getKey(), "UTF-8")).append('=').append(URLEncode(entry.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * チェックキー用のGMT日時（mode 0:yyyyMMddHHmm、1:yyyyMMddHHmmss）
	 * サーバーのDateヘッダーから取得し、取得できない場合は端末の時刻を使う
	 */
	public static String getGMTDateTime(Context context, String rootUrl, String userAgent, int mode) {
		long time = System.currentTimeMillis();
		// The server is asked only off the main thread, because Android refuses network I/O on the
		// main thread. On the main thread the device clock is used.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(rootUrl).openConnection();
				// A HEAD request fetches headers only. getDate returns 0 when the response has no
				// Date header, and in that case the device time is kept.
				con.setRequestMethod("HEAD");
				con.setRequestProperty("User-Agent", userAgent);
				con.setConnectTimeout(10000);
				con.setReadTimeout(10000);
				if (con.getDate() != 0) {
					time = con.getDate();
				}
				con.disconnect();
			} catch (Exception e) {
				GenerateLog(e.getMessage());
			}
		}
		// Mode 0 gives 12 digits down to the minute; any other mode gives 14 digits down to the
		// second. Locale.US keeps the digits ASCII.
		SimpleDateFormat format = new SimpleDateFormat(mode == 0 ? "yyyyMMddHHmm" : "yyyyMMddHHmmss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(time));
	}

	/* 端末情報 */
	public static String getVersionCode(Context context) {
		try {
			// Returns the integer version code as text. A package that cannot be found gives an
			// empty string.
			return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getMacAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getUUID(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String uuid = pref.getString(PREF_UUID, "");
		// The UUID is created on the first call and stored in the default preferences, so later
		// calls return the same value until app data is cleared.
		if ("".equals(uuid)) {
			uuid = UUID.randomUUID().toString();
			pref.edit().putString(PREF_UUID, uuid).apply();
		}
		return uuid;
	}

	/**
	 * IMEIの取得。権限がない場合はActivityから一度だけ要求し、要求した場合はnullを返す
	 */
	public static String getIMEI(Context context, int requestCode, boolean request) {
		// Below Android M, permissions are granted at install time, so this check only applies
		// from M onward.
		if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			// Set.add returns false for a request code that was already asked, so each code shows
			// the permission dialog at most once per process. Later calls, and contexts that are
			// not an Activity, get an empty string. A null return tells the caller that a request
			// is pending and the result will arrive in onRequestPermissionsResult.
			if (context instanceof Activity && imeiRequested.add(requestCode)) {
				((Activity) context).requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, requestCode);
				return null;
			}
			return "";
		}
		try {
			String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			return imei == null ? "" : imei;
		} catch (SecurityException e) {
			return "";
		}
	}

	/* エラーメッセージ */

	/**
	 * サーバーのエラーコードを判定する
	 * kind 0（ログイン）は画面の処理コード、それ以外はメッセージを返す
	 */
	public static String getErrorCode(String authErrorCode, String returnCode, int kind, Context context) {
		// For login (kind 0), the listed auth codes map to the screen codes "0" to "8"; "7" is
		// never returned. Any other code, and every other kind, falls through to the message
		// lookup.
		if (kind == 0) {
			if ("PASSWORD_EXPIRED".equals(authErrorCode) || "PASSWORD_CHANGE_REQUIRED".equals(authErrorCode)) {
				return "0";
			} else if ("PASSWORD_CHANGE_FAILED".equals(authErrorCode)) {
				return "1";
			} else if ("PASSWORD_FAILED".equals(authErrorCode) || "PASSWORD_REQUIRED".equals(authErrorCode)) {
				return "2";
			} else if ("TWO_FACTOR_AUTH_REQUIRED".equals(authErrorCode)) {
				return "3";
			} else if ("TWO_FACTOR_AUTH_FAILED".equals(authErrorCode)) {
				return "4";
			} else if ("CLIENT_CERTIFICATE_REQUIRED".equals(authErrorCode)) {
				return "5";
			} else if ("CLIENT_CERTIFICATE_AUTH_REQUIRED".equals(authErrorCode)) {
				return "6";
			} else if ("FACE_AUTH_REQUIRED".equals(authErrorCode)) {
				return "8";
			}
		}
		// The auth error code is used when present; otherwise the return code is used. For
		// example, auth "" and return "E01" look up API_ERR_E01. An unknown code gives the
		// API_ERR_CODE text formatted with the code.
		String code = (authErrorCode == null || "".equals(authErrorCode)) ? returnCode : authErrorCode;
		String message = getApiErrorMessage(code, context);
		return "".equals(message) ? context.getString(R.string.API_ERR_CODE, code) : message;
	}

	/**
	 * パスワード変更エラーのメッセージ（不明なコードは空文字）
	 */
	public static String getPassErrorMessage(String passwordChangeErrorCode, Context context) {
		return getApiErrorMessage(passwordChangeErrorCode, context);
	}

	private static String getApiErrorMessage(String code, Context context) {
		// Strings are found by name at run time, so supporting a new code only needs a string
		// resource named API_ERR_ followed by the code. getIdentifier returns 0 when no such
		// string exists.
		int id = (code == null || "".equals(code)) ? 0
				: context.getResources().getIdentifier("API_ERR_" + code, "string", context.getPackageName());
		return id == 0 ? "" : context.getString(id);
	}

	/**
	 * 通信結果コード（HTTPステータス等）のメッセージ
	 */
	public static String getErrStatusCode(String code, Context context) {
		// "9" maps to the connection error and the other matches are HTTP statuses. Any other code
		// shows the unknown text followed by the code; "500" gives ERROR_UNKNOWN followed by "
		// (500)".
		if ("9".equals(code)) {
			return context.getString(R.string.ERROR_CONNECT);
		} else if ("401".equals(code)) {
			return context.getString(R.string.ERROR_AUTHENTICATION);
		} else if ("407".equals(code)) {
			return context.getString(R.string.ERROR_PROXY_AUTHENTICATION);
		} else if ("404".equals(code)) {
			return context.getString(R.string.ERROR_FILE_NOT_FOUND);
		} else if ("408".equals(code)) {
			return context.getString(R.string.ERROR_TIMEOUT);
		}
		return context.getString(R.string.ERROR_UNKNOWN) + " (" + code + ")";
	}

	/**
	 * 承認状況のメッセージ（1,6:申請中 2,7:承認 3,8:拒否 4:期限切れ 5:削除、-1:端末の申請なし）
	 */
	public static String getApprovalStatusMessage(int status, String clientCertStatus, Context context) {
		String message = "";
		if (status == 1 || status == 6) {
			message = context.getString(R.string.APPROVAL_STATUS_ENTRY);
		} else if (status == 2 || status == 7) {
			message = context.getString(R.string.APPROVAL_STATUS_APPROVAL);
		} else if (status == 3 || status == 8) {
			message = context.getString(R.string.APPROVAL_STATUS_DENY);
		} else if (status == 4) {
			message = context.getString(R.string.APPROVAL_STATUS_EXPIRE);
		} else if (status == 5) {
			message = context.getString(R.string.APPROVAL_STATUS_DELETE);
		}
		// The client certificate status is added on its own line. If status matches none of the
		// cases, only that line is returned; with neither, the result is an empty string.
		if (clientCertStatus != null && !"".equals(clientCertStatus)) {
			message += ("".equals(message) ? "" : "\n") + context.getString(R.string.CLIENTCERT_STATUS, clientCertStatus);
		}
		return message;
	}

	/* 進捗ダイアログ */
	public static void CreateProgressDialog(String message, Context context) {
		// Any earlier dialog is dismissed first so only one is shown. The dialog cannot be
		// cancelled with back or by touching outside it, so callers must call
		// DeleteProgressDialog.
		DeleteProgressDialog();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public static void DeleteProgressDialog() {
		// dismiss can throw if the owning window is already gone. The error is logged and the
		// reference is cleared anyway.
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			GenerateLog(e.getMessage());
		}
		progressDialog = null;
	}

	/* ファイル */

	/**
	 * アプリ用の外部ダウンロードフォルダ（取得できない場合はnull）
	 */
	public static String getExternalDirectory(Context context) {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// getExternalFilesDir returns null when external storage is not available.
		return dir == null ? null : dir.getAbsolutePath();
	}

	/**
	 * ファイル・フォルダを削除する（フォルダは中身ごと）
	 */
	public static void PathDelete(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// listFiles returns null for plain files, so they go straight to delete. Directories are
		// emptied depth first, because a directory that still has contents cannot be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				PathDelete(child);
			}
		}
		file.delete();
	}

	/**
	 * Uriからファイルパスを取得する
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// A file: URI carries its path directly. Other URIs are looked up through the DATA column;
		// a provider may not supply that column, and then null is returned.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			GenerateLog(e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * クリップボードの利用が許可されていない場合は内容をtextで上書きする（keepがtrueの時は今回のみ残す）
	 */
	public static void copyToClipboard(String text, Context context, boolean isAvailableClipboard, boolean keep) {
		// The clipboard is left alone when its use is allowed or when keep is set. Otherwise its
		// primary clip is replaced by text with an empty label.
		if (isAvailableClipboard || keep) {
			return;
		}
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard != null) {
			clipboard.setPrimaryClip(ClipData.newPlainText("", text));
		}
	}

	/**
	 * 画面復帰時のサインアウト・ロック判定（SignOutTaskが保存した状態）
	 * AUTOLOGOUT:画面を閉じる LOCKOUT:ロックコードの入力 11:タイマー待ちを解除
	 */
	public static void SignOutCheck(String state, Context context, final SharedPreferences pref, final Activity activity) {
		// The state key is the first entry of the preference_ary_favorite_logout array. The same
		// key is cleared on "11" and after a correct lock code is entered.
		final String stateKey = context.getResources().getStringArray(R.array.preference_ary_favorite_logout)[0];
		if ("AUTOLOGOUT".equals(state)) {
			activity.finish();
		} else if ("LOCKOUT".equals(state)) {
			// Any other state, including an empty one, does nothing.
			LockCodeDialog(pref, activity, stateKey, "");
		} else if ("11".equals(state)) {
			pref.edit().putString(stateKey, "").apply();
		}
	}

	private static void LockCodeDialog(final SharedPreferences pref, final Activity activity, final String stateKey, String message) {
		View layout = LayoutInflater.from(activity).inflate(R.layout.input_dialog, null);
		final EditText editText = (EditText) layout.findViewById(R.id.editText);
		// The dialog can only be closed with OK. A wrong code opens a new dialog with the error
		// message, so the prompt repeats until the stored security code is entered.
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.LOCK_IMPUT))
				.setMessage(message)
				.setView(layout)
				.setCancelable(false)
				.setPositiveButton(activity.getString(R.string.DIALOG_BUTTON_OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String code = pref.getString(activity.getResources().getStringArray(R.array.preference_ary_security_code)[0], "");
						if (code.equals(editText.getText().toString())) {
							pref.edit().putString(stateKey, "").apply();
						} else {
							LockCodeDialog(pref, activity, stateKey, activity.getString(R.string.ERROR_LOCK_MORE));
						}
					}
				}).show();
	}
}
