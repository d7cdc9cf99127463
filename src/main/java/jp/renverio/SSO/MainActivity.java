/*
 * Runs the login screen. GetPref loads the default account from UserDB into plain fields, and from
 * there the screen drives login, device registration, client-certificate request and install, and
 * proxy or SSL retries through chains of dialogs. Network calls run on new threads and report back
 * by posting to the shared handler field, which is created on the main thread just before each
 * such thread starts. Most state passes between dialogs, threads and activity results in mutable
 * fields such as sMailAddress, sPassword, passWordStr and user, so a GetPref call at the wrong
 * moment changes what the next request sends. The first element of each API result array picks the
 * branch: "0", "1", "9", "407", "1565" or anything else. A lock code kept in default preferences
 * can hide the login controls until it is typed in.
 */
package jp.renverio.SSO;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.UnderlineSpan;
import android.util.AndroidRuntimeException;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

import jp.renverio.API.ClientCertChangeStatusAPI;
import jp.renverio.API.ClientCertRequestAPI;
import jp.renverio.API.ClientCertificateAPI;
import jp.renverio.API.CustomApplyFormInfo;
import jp.renverio.API.CustomApplyMessageInfo;
import jp.renverio.API.GetProfileInfoAPI;
import jp.renverio.API.LoginAPI;
import jp.renverio.API.MD5;
import jp.renverio.API.TerminalAPI;
import jp.renverio.CSI.BundleContents;
import jp.renverio.DB.PassEncryption;
import jp.renverio.DB.ProxyInformation;
import jp.renverio.DB.Proxydb;
import jp.renverio.DB.UserDB;
import jp.renverio.DB.UserInformation;
import jp.renverio.SSO.Info.InfoView;
import jp.renverio.SSO.camera.CameraActivity;
import jp.renverio.WEB.BrowserActivity;
import jp.renverio.WEB.CustomUncaughtExceptionHandler;
import jp.renverio.WEB.RegisterID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TOP画面.
 * ログイン画面
 */
public class MainActivity extends Activity implements OnClickListener, LocationListener, Runnable {
    /**
     * Passed to TextView.setHeight for the two labels in ProxySetting; setHeight takes pixels, so
     * the label height is the same number of pixels on every screen density.
     */
    private static final int TextView_Height = 60;
    //プレファレンス
    SharedPreferences pref;

    //ユーザ情報
    UserInformation user;
    /**
     * Set to this in onCreate and read inside posted runnables and OkHttp callbacks, where this
     * refers to the anonymous object rather than the activity.
     */
    Context context;

    /**
     * Opened in onCreate, closed and reopened by every GetPref, and closed in onPause; every
     * helpers.update(user) in this class writes through whichever instance GetPref last opened.
     */
    private UserDB helpers;
    //プロキシ
    ProxyInformation proxy;
    /**
     * Opened for a single read or write and closed straight after, both in ProxyRefresh and in the
     * ProxySetting OK handler.
     */
    Proxydb proxydb;
    //セキュリティコード
    String securitycode;

    //メッセージ表示
    EditText editComment;

    //DB
    int UserNumber;
    //ユーザリスト
    private List<UserInformation> userlist;
    /**
     * Scratch copy of an account's getCheack() flag; the value 1 marks the account that GetPref
     * and ApiSetting treat as the default.
     */
    int sDefault;
    /**
     * Copy of getPasscheack() for the default account; 0 makes GetPref and ApiSetting read the
     * stored password through getEncryptionPassword, and any other value makes login depend on
     * typed input.
     */
    int PasswordCheck;

    //API実行用
    LoginAPI login;
    /**
     * The API objects are kept in fields because runnables posted to the main thread after
     * ApiRequest returns read their result getters, such as terminal.getErrorMessage() or
     * requestClientCert.getClientCertApplyKey().
     */
    TerminalAPI terminal;
    GetProfileInfoAPI get_profile_info;
    ClientCertRequestAPI requestClientCert;
    ClientCertChangeStatusAPI changeStatusClientCert;

    //ユーザーエージェント
    String sUserAgent;

    //ログイン画面
    LinearLayout topLinearLayout;
    /**
     * Visible only while getClientCertificate polls; the top and footer layouts are hidden for
     * that time and made visible again when polling ends.
     */
    LinearLayout clientWebViewLinearLayout;
    LinearLayout footerLinearLayout;
    TextView textVersion;
    TextView textMailAddress;
    TextView textDeviceRegist;
    TextView textError;
    Button btnLogin;
    Button btnDetailRegist;

    /**
     * Stays "" when GetPref finds no default account; together with sAccessKey it decides whether
     * the registration status line is filled.
     */
    String sDeviceId = "";

    //パラメータ用
    String sAccessKey = "";
    /**
     * Address of the default account, or its employee id when the address is empty; "" means no
     * default account, and the menu flows then stop with the MAIL_ENPTY dialog.
     */
    String sMailAddress;
    /**
     * Set from the account only when the address is empty; otherwise it stays "", and
     * InstallClientCertClicked then derives the domain from the text after '@'.
     */
    String sDomain;
    /**
     * Text typed into PassWordDialog; ApiSetting falls back to it whenever no stored password
     * applies, and GetPref does not reset it, so it survives the retries started by login result
     * codes.
     */
    String passWordStr;
    /**
     * Password actually sent by login and registration; GetPref resets it to "" or to the stored
     * password, so its value depends on whether GetPref ran after it was resolved.
     */
    String sPassword;
    /**
     * Comment typed into dialog 0, or returned by AccessApplyActivity, and sent with device
     * registration or the certificate request.
     */
    String sApplyComment;

    //緯度経度
    String sLatitude;
    /**
     * Both coordinates start as "" in onCreate and are replaced by the first location fix;
     * requests made before any fix send empty strings.
     */
    String sLongitude;
    /**
     * Obtained in onCreate; onResume registers for network-provider updates and onPause
     * unregisters, so fixes are only received while this screen is in front.
     */
    LocationManager locationManager;
    /**
     * Runs this activity's own run() method, which performs the device-registration request.
     */
    Thread thread;
    /**
     * Replaced with a new Handler on the main thread right before each background thread starts;
     * the thread posts its UI work through it, so a handler created off the main looper would make
     * those posts fail.
     */
    Handler handler;

    //アプリケーション設定
    private static final int Application_proxy_Setting = 1;
    //ログイン設定
    private static final int Login_Proxy_Setting = 0;
    //メニュー設定
    private static final int Menu_Proxy_Setting = 2;
    /**
     * Built by onCreateDialog(0); callers call showDialog(0) and then replace the positive
     * button's click listener, so an empty comment leaves the dialog open instead of dismissing
     * it.
     */
    AlertDialog dlgComment;

    //パスワード変更処理用
    boolean PasswordMessage;
    /**
     * Extra reason appended to the password-expired prompt; callLoginAPI sets it to "" for inner
     * code "0" and to login.PassChangeerror() for inner code "1".
     */
    String ErrorMessage;
    /**
     * "AUTO" when passCheck sends the stored credentials without prompting, "" when the user typed
     * a password; passed to LoginAPI.setAutoLogin.
     */
    String sAuto_Login;
    /**
     * Non-empty only while a password change is under way: ApiSetting picks the progress text from
     * it, LoginAPI receives it, and the success branch encrypts and stores it. Both cancel buttons
     * and a mismatch reset it to "".
     */
    String sNewPassword;
    //パスワード入力画面から生体認証の設定された端末のエラーコードが返却されたときのフラグ
    Boolean isPasswordInputDirectly;

    //自動ログイン
    boolean sAuto_Login_Again;

    //アプリケーションケーション設定用
    boolean clientCheck;
    // 表示用パスワードの有無
    boolean defaultcheck;
    // クライアント証明書認証後にパスワード入力が必要な場合true
    boolean clientPassCheck;

    //2段階認証
    String Two_Auth_Code;

    //証明書インストール用フラグ
    private static final int REQUESTCODE_CLIENTCERTINSTALL = 1200;
    //証明書ポーリングスレッド継続フラグ
    private boolean keepClientPolling = false;

    //アクセス申請用フラグ
    private static final int REQUESTCODE_ACCESS_APPLY = 1100;

    //顔認証用フラグ
    private static int REQUESTCODE_CAMERA = 1000;

    //認証画像
    Bitmap faceBitmap;
    /**
     * Base64 text of the PNG taken by CameraActivity; onClick clears it at the start of each
     * login, so a face image is sent only on the retry that follows the camera.
     */
    String faceBase64String;

    //二要素認証用
    String sSubject;
    /**
     * Like sSubject, sThumbprint and sCommonName, filled from ClientCertificateAPI only after
     * polling ends with "0", then sent on the next login; onClick clears all four.
     */
    String sSubjectKey;
    String sThumbprint;
    String sCommonName;
    /**
     * Becomes "ACTIVE" only when getClientCertificate was started with AUTHCHECK "1" (inner login
     * code "6"); otherwise it stays "" from the login click.
     */
    String sClientAuthCheck;

    // for dlg requestcode
    EditText tbxRequestCode;
    /**
     * Built by onCreateDialog(DLG_RequestCode_ID); InstallClientCertClicked replaces its positive
     * listener after showing it, in the same way as dlgComment.
     */
    AlertDialog dlgRequestCode;
    /**
     * Dialog id 1 is the request-code dialog; id 0 is the comment dialog, and any other id makes
     * onCreateDialog return null.
     */
    protected static final int DLG_RequestCode_ID = 1;
    /**
     * Request code typed for certificate install and posted as the request_code form field.
     */
    String sRequestCode;

    /**
     * Rebuilt on every resume and after login inner result "1"; onPause cancels it, so it only
     * runs while this screen is in front.
     */
    StatusCheckTimer checkTimer;
    /**
     * ファイルに書き込むキー
     */
    public static final String PREF_NAME = "NextSetSecurityBrowser";

    /**
     * Key under PREF_NAME whose stored stack trace onCreate shows once and then deletes.
     */
    public static final String EX_STACK_TRACE = "exStackTrace";

    /**
     * 作成時に設定を初期化
     * @param savedInstanceState セーブ前のインスタンス
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            //共通処理のハンドラーをセット
            Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler(getApplicationContext()));

            // A non-empty stored stack trace is shown in an alert, then removed with commit so the
            // same trace does not come back on the next launch.
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
            String stackTrace = sharedPreferences.getString(EX_STACK_TRACE, null);
            if (!TextUtils.isEmpty(stackTrace)) {
                AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this);
                ad.setMessage(stackTrace).setTitle("error").setIcon(android.R.drawable.ic_dialog_alert);
                ad.show();
                sharedPreferences.edit().remove(EX_STACK_TRACE).commit();
            }

            //既に起動している場合は終了
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                // An instance brought to the front by the launcher skips all setup, including
                // setContentView; its onResume then finishes it, and its onPause returns before
                // touching pref or helpers, which are still null.
                return;
            }

            pref = PreferenceManager.getDefaultSharedPreferences(this);
            // Firebase is initialised with these two option values and the push registration id is
            // requested; any failure is only logged, so the screen is still built.
            try {
                String pushKey = "YOUR_FIREBASE_API_KEY";
                String pushid = "YOUR_FIREBASE_APPLICATION_ID";
                FirebaseOptions.Builder builder = new FirebaseOptions.Builder()
                        .setApplicationId(pushid)
                        .setApiKey(pushKey);

                FirebaseApp.initializeApp(getApplicationContext(), builder.build());
                RegisterID.getRegisterID(this);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("", "error:" + e.toString());
            }
            // requestFeature must come before setContentView, or the platform throws.
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            setContentView(R.layout.main);
            Configuration configuration = getResources().getConfiguration();

            // ダークモードに応じた配色
            final RelativeLayout a1_relate = findViewById(R.id.a1_relate);
            final TextView a1_textVersion = findViewById(R.id.a1_textVersion);
            final TextView a1_textMailAddress = findViewById(R.id.a1_textMailAddress);
            final TextView a1_textDeviceRegist = findViewById(R.id.a1_textDeviceRegist);
            final TextView a1_textError = findViewById(R.id.a1_textError);
            final TextView text = findViewById(R.id.text);
            // uiMode holds both the night bits and the device-type bits, so a normal-type device
            // in dark mode reports UI_MODE_NIGHT_YES + UI_MODE_TYPE_NORMAL (0x20 + 0x01 = 0x21).
            // Any value not listed, such as 0x11 for a normal device in light mode, falls to
            // default and gets the light colours.
            switch (configuration.uiMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    a1_relate.setBackgroundColor(Color.WHITE);
                    a1_textVersion.setTextColor(Color.BLACK);
                    a1_textMailAddress.setTextColor(Color.BLACK);
                    text.setTextColor(Color.BLACK);
                    a1_textDeviceRegist.setTextColor(Color.BLACK);
                    a1_textError.setTextColor(Color.BLACK);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                case Configuration.UI_MODE_NIGHT_YES + Configuration.UI_MODE_TYPE_NORMAL:
                    a1_relate.setBackgroundColor(Color.DKGRAY);
                    a1_textVersion.setTextColor(Color.WHITE);
                    a1_textMailAddress.setTextColor(Color.WHITE);
                    text.setTextColor(Color.WHITE);
                    a1_textDeviceRegist.setTextColor(Color.WHITE);
                    a1_textError.setTextColor(Color.WHITE);
                    break;
                default:
                    a1_relate.setBackgroundColor(Color.WHITE);
                    a1_textVersion.setTextColor(Color.BLACK);
                    a1_textMailAddress.setTextColor(Color.BLACK);
                    text.setTextColor(Color.BLACK);
                    a1_textDeviceRegist.setTextColor(Color.BLACK);
                    a1_textError.setTextColor(Color.BLACK);
                    break;
            }
            // Later callbacks use this reference where this would mean an anonymous listener or
            // runnable.
            context = this;

            // PathDB.db is deleted on every creation of this activity, so nothing in it outlives a
            // launch.
            deleteDatabase("PathDB.db");
            // lock check
            securitycode = pref.getString(this.getResources().getStringArray(R.array.preference_ary_security_code)[0], "");
            // Slot [1] of the security-code array holds "RELEASE" once the lock code has been
            // entered correctly; onPause writes "" there, so the lock prompt returns on the next
            // creation.
            String securitycheck = pref.getString(this.getResources().getStringArray(R.array.preference_ary_security_code)[1], "");
            SharedPreferences.Editor editor = pref.edit();
            // Slot [2] of the proxy array is cleared on every start; only the Continue button in
            // SSLSetting writes "1" there, so that choice lasts until the next launch.
            editor.putString(this.getResources().getStringArray(R.array.preference_ary_proxy)[2], "");
            editor.commit();
            btnLogin = findViewById(R.id.a1_btnLogin);
            btnDetailRegist = findViewById(R.id.a1_btnDetailRegist);
            // Hidden at start; GetPref shows it only when the default account has an approval
            // comment or a client-certificate approval comment.
            btnDetailRegist.setVisibility(View.GONE);
            String detailRegistText = CommonFunction.getLanguae(this, R.string.MAIN_BTN_DETAIL_REGIST, "MAIN_BTN_DETAIL_REGIST");
            // The button label is underlined over its whole length by one UnderlineSpan placed on
            // a Spannable copy of the localised text.
            Spannable spannable = Spannable.Factory.getInstance().newSpannable(detailRegistText);
            // 下線
            CharacterStyle underlineSpan = new UnderlineSpan();
            spannable.setSpan(underlineSpan, 0, detailRegistText.length(),
                    spannable.getSpanFlags(underlineSpan));
            btnDetailRegist.setText(spannable, TextView.BufferType.SPANNABLE);
            textVersion = findViewById(R.id.a1_textVersion);
            textMailAddress = findViewById(R.id.a1_textMailAddress);
            textDeviceRegist = findViewById(R.id.a1_textDeviceRegist);
            textError = findViewById(R.id.a1_textError);
            _HeaderImageView = findViewById(R.id.a1_imageHeader);
            //証明書WebView
            topLinearLayout = findViewById(R.id.a1_top_linearlayout);
            clientWebViewLinearLayout = findViewById(R.id.a1_client_webview_linearlayout);
            footerLinearLayout = findViewById(R.id.a1_footer_linearlayout);

            // The login controls stay visible when no lock code is saved or it was already
            // released; otherwise they are hidden and SecurityCodeAlertDialog asks for the code,
            // and only a matching entry in SecurityCodeCheck shows them again.
            if ("".equals(securitycode) || securitycode.length() == 0 || "RELEASE".equals(securitycheck)) {
                btnLogin.setVisibility(View.VISIBLE);
                textMailAddress.setVisibility(View.VISIBLE);
                textDeviceRegist.setVisibility(View.VISIBLE);
                textError.setVisibility(View.VISIBLE);
            } else {
                SecurityCodeAlertDialog();
                btnLogin.setVisibility(View.GONE);
                textMailAddress.setVisibility(View.GONE);
                textDeviceRegist.setVisibility(View.GONE);
                textError.setVisibility(View.GONE);
            }

            //ボタンの初期化
            btnLogin.setOnClickListener(this);
            btnDetailRegist.setOnClickListener(this);
            //アプリバージョンの取得
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            // versionName comes from the installed package, appended after the localised
            // app_version label.
            textVersion.setText(CommonFunction.getLanguae(this, R.string.app_version, "app_version") + " " + packageInfo.versionName);
            //緯度経度
            sLatitude = "";
            sLongitude = "";
            //初期化
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // This WebView is created only to read the default user agent string.
            WebView wv = new WebView(MainActivity.this);
            String userAgent = wv.getSettings().getUserAgentString();
            Log.d("", "userAgent:" + userAgent);
            // WebViewのユーザーエージェントから「wv」「Version」を除き、Chromeの表記が無ければ付与する
            if (userAgent.indexOf("wv") != -1) {
                // The string is rebuilt token by token on spaces. A token starting with "wv"
                // becomes ")", "Version…" tokens are dropped, and "Chrome/50.0.2661.89" is
                // inserted before the Safari and Mobile tokens only when the original lacks
                // "Chrome". For example "Mozilla/5.0 (Linux; Android 10; M Build/B; wv)
                // AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/80.0 Mobile
                // Safari/537.36" becomes "Mozilla/5.0 (Linux; Android 10; M Build/B; )
                // AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0 Mobile Safari/537.36 ",
                // trailing space included.
                String[] uaTokens = userAgent.split(" ", -1);
                userAgentStr = "";
                int size = uaTokens.length;
                for (int i = 0; i < size; ++i) {
                    if (uaTokens[i].startsWith("wv")) {
                        //wvを取り除き括弧を閉じる
                        userAgentStr += ") ";
                    } else if (uaTokens[i].startsWith("Safari")) {
                        //Safariの前にChromeをいれる
                        if (userAgent.indexOf("Chrome") == -1 && userAgent.indexOf("Chrome") == -1) {
                            userAgentStr += "Chrome/50.0.2661.89 " + uaTokens[i] + " ";
                        } else {
                            userAgentStr += uaTokens[i] + " ";
                        }
                    } else if (uaTokens[i].startsWith("Mobile")) {
                        //Mobileの前にChromeをいれる
                        if (userAgent.indexOf("Chrome") == -1) {
                            userAgentStr += "Chrome/50.0.2661.89 " + uaTokens[i] + " ";
                        } else {
                            userAgentStr += uaTokens[i] + " ";
                        }
                    } else if (uaTokens[i].startsWith("Version")) {
                        //Version/4.0はいらない
                    } else {
                        userAgentStr += uaTokens[i] + " ";
                    }
                }
                // Each kept token is followed by a space, so the rebuilt string ends in a space
                // and the suffix added next is joined after it.
                userAgent = userAgentStr;
            }
            // The suffix is added unless the string already ends with it; InstallClientCertClicked
            // makes the same check on sUserAgent before its request.
            if (userAgent.endsWith("/SateraitoSecurityBrowser") == false) {
                userAgent += "/SateraitoSecurityBrowser";
            }
            Log.d("", "userAgentStr:" + userAgent);
            sUserAgent = userAgent;
            // The application object is cast to FavoriteLoadURL, so the app's Application class
            // must be that type; otherwise a ClassCastException reaches the catch below. The
            // rewritten user agent is published there for other screens.
            final FavoriteLoadURL global = (FavoriteLoadURL) this.getApplicationContext();
            global.setUserAgent(sUserAgent);
            //WIFIの起動をする
            if ("".equals(CommonFunction.getMacAddress(this)) && Build.VERSION_CODES.N > Build.VERSION.SDK_INT) {
                // Only below Android N, and only when CommonFunction.getMacAddress returned "",
                // Wi-Fi is switched on and immediately off again if it was not already enabled.
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                int wifiState = wifiManager.getWifiState();
                if (wifiState != WifiManager.WIFI_STATE_ENABLED) {
                    wifiManager.setWifiEnabled(true);
                    wifiManager.setWifiEnabled(false);
                }
            }

            // The account list is loaded here, but GetPref reloads it and reopens the helper on
            // every resume, so login always reads the list as GetPref last saw it.
            helpers = new UserDB(this);
            userlist = new ArrayList<UserInformation>();
            userlist.clear();
            userlist.addAll(helpers.selectAll(this));
            //旧パス暗号化から復号
            PassEncryption passEncryption = new PassEncryption(this);
            // PassWordEncryptionCheck receives the loaded accounts and the DB helper before any
            // account is read for login.
            passEncryption.PassWordEncryptionCheck(userlist, helpers);
            // The application-wide forced flag makes this screen open the forced-termination
            // dialog at startup.
            if (global.getForced()) {
                ForcedTerminalDialog();
            }
            // Loads proxy from Proxydb so that it is set before the first API call; ProxySetting
            // calls proxy.proxyCheck() without a null check.
            ProxyRefresh();
        } catch (Exception e) {
            // Any setup failure is shown as its exception text in an alert; unlike onResume, the
            // activity is not finished.
            e.printStackTrace();
            Log.e("", "error:" + e.toString());
            AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this);
            ad.setMessage(e.toString())
                    .setTitle("error")
                    .setIcon(android.R.drawable.ic_dialog_alert);
            ad.show();
        }
    }


    ImageView _HeaderImageView;
    String userAgentStr;

    @Override
    public void onResume() {
        try {
            super.onResume();
            //既に起動している場合は終了
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                // Completes the early exit begun in onCreate: an instance launched with
                // FLAG_ACTIVITY_BROUGHT_TO_FRONT closes here.
                finish();
                return;
            }
            try {
                // The SecurityBrowser folder under the external directory is deleted on every
                // resume, then the proxy settings are reloaded from Proxydb.
                File fileObjectExternal = new File(CommonFunction.getExternalDirectory(this) + "/SecurityBrowser");
                CommonFunction.PathDelete(fileObjectExternal);
                ProxyRefresh();
                //通知をすべて消す
                NotificationHelper helper = new NotificationHelper(this);
                // All notifications posted through NotificationHelper are cancelled each time this
                // screen comes to the front.
                helper.cancelAll();
                //地域取得
                if (null != locationManager) {
                    // Updates are requested with 0 ms and 0 m thresholds, and onLocationChanged
                    // unregisters after the first fix, so at most one fix is stored per
                    // registration. A SecurityException is only logged, and the rest of onResume
                    // still runs.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                }
            } catch (SecurityException e) {
                CommonFunction.GenerateLog(e.getMessage());
            }

            //初期起動プリファレンス
            GetPref();

            //ステータスのチェック
            checkTimer = new StatusCheckTimer(MainActivity.this, UserNumber, sUserAgent, btnDetailRegist, textDeviceRegist, helpers, user);
            // Both branches call setLayout with the same configuration; setLayout itself chooses
            // the header size from the orientation.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setLayout(getResources().getConfiguration());

            } else {
                setLayout(getResources().getConfiguration());
            }

        } catch (Exception e) {
            // Any failure in onResume shows the exception text and finishes the activity.
            CommonFunction.GenerateLog(e.getMessage());
            AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this);
            ad.setMessage(e.toString())
                    .setTitle("error")
                    .setIcon(android.R.drawable.ic_dialog_alert);
            ad.show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //既に起動している場合は終了
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // Matches the early exit in onCreate, where pref and helpers were never set.
            return;
        }

        if (null != locationManager) {
            // Stops location updates that onResume started and the first fix did not already
            // remove.
            locationManager.removeUpdates(this);
        }
        if (null != checkTimer) {
            // The status timer is only needed while this screen is visible; onResume creates a new
            // one.
            checkTimer.CancelTimer();
        }
        // タブレットロック
        SharedPreferences.Editor editor = pref.edit();
        // Clearing the RELEASE mark in slot [1] makes the next onCreate ask for the lock code
        // again.
        editor.putString(this.getResources().getStringArray(R.array.preference_ary_security_code)[1], "");
        editor.commit();
        // GetPref in the next onResume reopens the helper; anything that calls helpers between
        // these two points uses a closed helper.
        helpers.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied or empty grant only shows a toast; the requesting flow below is still
        // re-entered.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, CommonFunction.getLanguae(this, R.string.ERROR_NO_PERMISSIONS, "ERROR_NO_PERMISSIONS"), Toast.LENGTH_SHORT).show();
        }
        // Codes 1 to 4 match the second argument that RequestClientCertClicked,
        // InstallClientCertClicked, MacAddress and DeviceRegistClicked pass to
        // CommonFunction.getIMEI, so the flow that made that call runs again; code 5 also reruns
        // MacAddress.
        if (requestCode == 1) {
            RequestClientCertClicked();
        } else if (requestCode == 2) {
            InstallClientCertClicked();
        } else if (requestCode == 3) {
            MacAddress();
        } else if (requestCode == 4) {
            DeviceRegistClicked();
        } else if (requestCode == 5) {
            MacAddress();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * メニュー作成
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The header size is recalculated from the new orientation before the framework handles
        // the change.
        setLayout(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The header image is sized from the current display height and the footer is shown or hidden.
     * For example, a 1080 px high landscape display gives 1080 / 5 = 216 px, and a 1920 px high
     * portrait display gives 1920 / 3 = 640 px. An undefined orientation leaves both unchanged.
     */
    private void setLayout(Configuration newConfig) {
        Log.d("", "setLayout");

        DisplayMetrics metrics = new DisplayMetrics();

        ViewGroup.LayoutParams param = _HeaderImageView.getLayoutParams();
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                //横
                Log.d("", "ORIENTATION_LANDSCAPE");
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                param.height = metrics.heightPixels / 5;
                _HeaderImageView.setLayoutParams(param);
                // In landscape the footer is hidden to leave room; portrait shows it again.
                footerLinearLayout.setVisibility(View.GONE);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                //縦
                Log.d("", "ORIENTATION_PORTRAIT");

                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                param.height = metrics.heightPixels / 3;
                _HeaderImageView.setLayoutParams(param);
                footerLinearLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * メニュー表示前の設定
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        //ロックチェック
        securitycode = pref.getString(this.getResources().getStringArray(R.array.preference_ary_security_code)[0], "");
        // With no lock code saved, only the lock-delete item is hidden and the other items keep
        // their menu-XML state; with a code saved, every listed item is enabled and the delete,
        // proxy, app-settings and info items are made visible.
        if ("".equals(securitycode) || securitycode == null || securitycode.length() == 0) {
            menu.findItem(R.id.a1_menu_lock_delete).setVisible(false);
        } else {
            menu.findItem(R.id.a1_menu_account_list).setEnabled(true);
            menu.findItem(R.id.a1_menu_device_regist).setEnabled(true);
            menu.findItem(R.id.a1_menu_request_clientcert).setEnabled(true);
            menu.findItem(R.id.a1_menu_install_clientcert).setEnabled(true);
            menu.findItem(R.id.a1_menu_account_mac).setEnabled(true);
            menu.findItem(R.id.a1_menu_lock).setEnabled(true);
            menu.findItem(R.id.a1_menu_lock_delete).setVisible(true);
            menu.findItem(R.id.a1_menu_lock_delete).setEnabled(true);
            menu.findItem(R.id.a1_menu_proxy_auth).setVisible(true);
            menu.findItem(R.id.a1_menu_proxy_auth).setEnabled(true);
            menu.findItem(R.id.a1_menu_app_setting_transition).setVisible(true);
            menu.findItem(R.id.a1_menu_app_setting_transition).setEnabled(true);
            menu.findItem(R.id.a1_menu_info).setVisible(true);
            menu.findItem(R.id.a1_menu_info).setEnabled(true);
        }

        return true;
    }

    /**
     * Menu アイテムセレクト処理
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // メニューアイテム選択

        switch (item.getItemId()) {
            case R.id.a1_menu_account_list:
                AccountListClicked();
                break;

            case R.id.a1_menu_device_regist:
                DeviceRegistClicked();
                break;

            case R.id.a1_menu_request_clientcert:
                RequestClientCertClicked();
                break;

            case R.id.a1_menu_install_clientcert:
                InstallClientCertClicked();
                break;

            case R.id.a1_menu_account_mac:
                MacAddress();
                break;

            case R.id.a1_menu_lock:
                createLockCode();
                break;

            case R.id.a1_menu_lock_delete:
                deleteLockCode();
                break;

            case R.id.a1_menu_proxy_auth:
                // From the menu the proxy dialog passes Menu_Proxy_Setting, so saving only shows
                // CompletionDialog and does not retry any request.
                ProxySetting(Menu_Proxy_Setting);
                break;

            case R.id.a1_menu_app_setting_transition:
                AppSettingTransition();
                break;

            case R.id.a1_menu_info:
                InfoSetting();
                break;

            default:
                break;
        }
        // The handled items still fall through to the framework implementation, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    private void GetPref() {

        //顔認証から戻った場合は再読み込みしない
        if (REQUESTCODE_CAMERA == 1001) {
            // REQUESTCODE_CAMERA is 1001 only between launching CameraActivity and the next
            // GetPref. onActivityResult runs before onResume and has already started ApiSetting's
            // thread, so this skip keeps the account fields that thread reads. The reset to 1000
            // makes later calls reload normally. Being static, the mark is shared by all
            // instances.
            REQUESTCODE_CAMERA = 1000;
            return;
        }
        // Every reload clears all WebView cookies, so each resume and each login starts without a
        // previous web session.
        resetCookies();
        if (helpers != null) {
            // The old helper is closed before a new one is opened, so only one UserDB instance
            // from this method stays open.
            helpers.close();
        }
        helpers = new UserDB(this);
        userlist = new ArrayList<UserInformation>();
        userlist.clear();
        userlist.addAll(helpers.selectAll(this));
        // ログイン時
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Every per-account field is reset before the scan, so with no default account the
        // address, password, device id, domain and access key stay "" and login stays disabled.
        sMailAddress = "";
        sPassword = "";
        sDeviceId = "";
        sDomain = "";
        sAccessKey = "";
        sAuto_Login_Again = false;
        int approvalStatus = 0;
        String clientCertApprovalStatus = "";
        defaultcheck = false;
        clientCheck = false;
        // The first account whose flag is 1 becomes user, and the loop stops there. When no
        // account is flagged, user ends as the blank object made on the last pass; with an empty
        // list it keeps its earlier value.
        for (int i = 0; i < userlist.size(); i++) {
            //アカウント一覧
            user = new UserInformation(this);
            sDefault = userlist.get(i).getCheack();
            if (sDefault == 1) {
                user = userlist.get(i);
                sMailAddress = user.getAddress();
                //AddressがなければEmployeeIDをいれる
                if ("".equals(sMailAddress)) {
                    // When the address is empty, the employee id is shown and sent as the user id,
                    // and only in that case is the account's domain used.
                    sMailAddress = user.getEmployeeid();
                    sDomain = user.getDomain();
                }
                // A value of 0 means the password is kept in the database, so it is loaded into
                // sPassword; any other value leaves sPassword "" and passCheck prompts for it.
                PasswordCheck = user.getPasscheack();
                // パスをデータベースに保存しているのならば、
                // 復号後にパスを代入
                if (PasswordCheck == 0) {
                    sPassword = user.getEncryptionPassword();
                }
                sDeviceId = user.getsDeviceId();
                sAccessKey = user.getAccessKey();
                UserNumber = user.getNumber();
                defaultcheck = true;
                approvalStatus = user.getApprovalStatus();
                //クライアント認証
                clientCertApprovalStatus = user.getClientCertApprovalStatus();
                // The detail button appears when either approval comment is non-null and
                // non-empty; btnDetail later joins both comments.
                if ((user.getApprovalComment() != null && !"".equals(user.getApprovalComment())) ||
                        (user.getClientCertApprovalComment() != null && !"".equals(user.getClientCertApprovalComment()))) {
                    btnDetailRegist.setVisibility(View.VISIBLE);
                } else {
                    btnDetailRegist.setVisibility(View.GONE);

                }
                //クライアント端末チェック
                if (user.getClientCheack() == 1) {
                    //有効なクライアント証明書があるときは「true」
                    clientCheck = true;
                }
                break;
            }
        }
        // Login is possible only when a default account was found.
        btnLogin.setEnabled(defaultcheck);
        if ("".equals(sMailAddress)) {
            //メールアドレス、デバイス未登録
            textMailAddress.setText(CommonFunction.getLanguae(this, R.string.MAIL_ENPTY, "MAIL_ENPTY"));
            textDeviceRegist.setText("");
        } else {
            //メールアドレスがある場合
            textMailAddress.setText(sMailAddress);
            // The approval-status line is filled only when the account has both a device id and an
            // access key; otherwise it is blanked.
            if ("".equals(sDeviceId) || "".equals(sAccessKey)) {
                textDeviceRegist.setText("");
            } else {
                //承認状態に応じてメッセージを表示しかえる
                if ("".equals(sAccessKey)) {
                    approvalStatus = -1;
                }
                // The message is built by CommonFunction from the stored device approval status
                // and the client-certificate approval status.
                String message = CommonFunction.getApprovalStatusMessage(approvalStatus, clientCertApprovalStatus, this);
                textDeviceRegist.setText(message);
            }
        }
        textError.setText("");

        final FavoriteLoadURL global = (FavoriteLoadURL) this.getApplicationContext();
        // The application-wide login flag is cleared on every reload; only the success branch of
        // callLoginAPI sets it back to true before opening the browser.
        global.setLogin(false);
    }

    /**
     * Threadの実行（デバイス登録）
     */
    @Override
    public void run() {
        // Body of the thread started by DeviceRegist. It sends the registration request on this
        // background thread, then posts one of four UI outcomes through handler. The progress
        // dialog is removed after the post, whatever branch ran.
        try {
            terminal = new TerminalAPI(this);
            terminal.setUid(sMailAddress, sDomain, sUserAgent);
            terminal.setPassword(sPassword);
            terminal.setApplyComment(sApplyComment);
            terminal.setDeviceDistinguishId(sDeviceId);
            terminal.setLatitude(sLatitude);
            terminal.setLongitude(sLongitude);
            terminal.setUserAgent(sUserAgent);
            //引数はプロキシ 設定用
            final String strResult[] = terminal.ApiRequest(proxy);
            // Result "1" shows the server's message. If the password had been typed by hand and
            // the error code is PASSWORD_FAILED, closing the dialog opens the password prompt
            // again.
            if ("1".equals(strResult[0])) {
                handler.post(new Runnable() {
                    public void run() {
                        GetPref();
                        //デバイス登録
                        new AlertDialog.Builder(MainActivity.this).setTitle(CommonFunction.getLanguae(MainActivity.this, R.string.MAIN_MENU_DEVICE_RESIST, "MAIN_MENU_DEVICE_RESIST")).setMessage(terminal.getErrorMessage()).setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //生体認証のエラーが発生した場合、パスワード入力から再度登録できるようにする
                                if (isPasswordInputDirectly) {
                                    String resultErrorCode = terminal.getResultErrorCode();
                                    if ("PASSWORD_FAILED".equals(resultErrorCode)) {
                                        setPassWordAndDeviceRegist();
                                    }
                                }
                            }
                        }).setCancelable(false).show();

                        AlertMessage("Result:" + strResult[0], strResult[1]);
                    }
                });

            } else if ("9".equals(strResult[0])) {
                handler.post(new Runnable() {
                    public void run() {
                        GetPref();
                        //つうしんエラー
                        textErrorMessage(CommonFunction.getLanguae(MainActivity.this, R.string.MAIN_MENU_DEVICE_RESIST, "MAIN_MENU_DEVICE_RESIST"), CommonFunction.getLanguae(MainActivity.this, R.string.ERROR_DEVICE_RESIST, "ERROR_DEVICE_RESIST"));
                        AlertMessage("Result:" + strResult[0], strResult[1]);
                    }
                });
            } else if ("0".equals(strResult[0])) {
                handler.post(new Runnable() {
                    public void run() {
                        // On success the device id, access key and apply key returned by the
                        // server replace the account's values, and any earlier approval comment is
                        // cleared.
                        user.setsDeviceId(terminal.getDeviceDistinguishId());
                        user.setAccessKey(terminal.getAccessKey());
                        user.setApplyKey(terminal.getApplyKey());
                        user.setApprovalComment("");
                        // setId uses UserNumber from the last GetPref so that helpers.update
                        // targets the same database row.
                        user.setId(UserNumber);
                        //承認状態
                        int resultStatus = 0;
                        String STRING_MESSAGE = null;
                        String STRING_MESSAGE_APPLY = null;
                        //承認されている情報を取得
                        String approvalStatus = terminal.getresultApprovalStatus();
                        STRING_MESSAGE = CommonFunction.getLanguae(MainActivity.this, R.string.API_OK, "API_OK");
                        // The approval string maps to a stored number: "ENTRY" to 1, "APPROVAL" to
                        // 2, "DENY" to 3, anything else to 0. For example "APPROVAL" stores 2 and
                        // shows the API_OK text, a newline, then DEVICE_REGISTERED_POPUP_APPROVAL;
                        // an unknown value stores 0 and shows API_OK alone.
                        if ("ENTRY".equals(approvalStatus)) {
                            STRING_MESSAGE_APPLY = CommonFunction.getLanguae(MainActivity.this, R.string.DEVICE_REGISTERED_POPUP_ENTRY, "DEVICE_REGISTERED_POPUP_ENTRY");
                            resultStatus = 1;
                        } else if ("APPROVAL".equals(approvalStatus)) {
                            STRING_MESSAGE_APPLY = CommonFunction.getLanguae(MainActivity.this, R.string.DEVICE_REGISTERED_POPUP_APPROVAL, "DEVICE_REGISTERED_POPUP_APPROVAL");
                            resultStatus = 2;
                        } else if ("DENY".equals(approvalStatus)) {
                            STRING_MESSAGE_APPLY = CommonFunction.getLanguae(MainActivity.this, R.string.DEVICE_REGISTERED_POPUP_DENY, "DEVICE_REGISTERED_POPUP_DENY");
                            resultStatus = 3;
                        }
                        if (resultStatus != 0) {
                            STRING_MESSAGE = STRING_MESSAGE + "\n" + STRING_MESSAGE_APPLY;
                        }
                        // 承認状況
                        user.setApprovalStatus(resultStatus);
                        //承認状態をDBに保存してから画面に表示する
                        helpers.update(user);
                        // GetPref runs after the update so the status line shows the value just
                        // saved, not the one read before the request.
                        GetPref();
                        textErrorMessage(CommonFunction.getLanguae(MainActivity.this, R.string.MAIN_MENU_DEVICE_RESIST, "MAIN_MENU_DEVICE_RESIST"), STRING_MESSAGE);
                        AlertMessage("Result:" + strResult[0], strResult[1]);
                    }
                });
            } else {
                handler.post(new Runnable() {
                    public void run() {
                        Log.d("", "ApiRequest:strResult[0]:" + strResult[0]);
                        if ("407".equals(strResult[0])) {
                            // ProxySetting and SSLSetting map the setting constants to different
                            // follow-ups. Here a 407 result goes to
                            // ProxySetting(Application_proxy_Setting), and "1565" goes to
                            // SSLSetting(Login_Proxy_Setting); each of these resumes with
                            // setPassWordAndDeviceRegist, so device registration is repeated in
                            // both cases.
                            ProxySetting(Application_proxy_Setting);
                        } else if ("1565".equals(strResult[0])) {
                            // SSLSetting retries the registration for Login_Proxy_Setting
                            SSLSetting(strResult[1], Login_Proxy_Setting);
                        } else {
                            // Any other code is turned into a localised message by
                            // CommonFunction.getErrStatusCode.
                            GetPref();
                            //つうしんエラー
                            textErrorMessage(CommonFunction.getLanguae(MainActivity.this, R.string.MAIN_MENU_DEVICE_RESIST, "MAIN_MENU_DEVICE_RESIST"), CommonFunction.getErrStatusCode(strResult[0], getBaseContext()));
                            AlertMessage("Result:" + strResult[0], strResult[1]);
                        }
                    }
                });
            }

        } catch (Exception e) {
            CommonFunction.GenerateLog(e.getMessage());
        }
        // Runs after every branch and after a caught exception, so the progress dialog from
        // DeviceRegist is removed even when the request throws; the posted runnables may still be
        // waiting at that point.
        CommonFunction.DeleteProgressDialog();
    }
    @Override
    public void onLocationChanged(Location location) {
        sLatitude = String.valueOf(location.getLatitude());
        sLongitude = String.valueOf(location.getLongitude());
        // Unregistering after the first fix keeps one coordinate pair until the next onResume
        // registers again.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.a1_btnDetailRegist:
                    //承認画面
                    btnDetail();
                    break;

                case R.id.a1_btnLogin:
                    // On API 17 and above, login is refused when the developer option that
                    // destroys activities as soon as they leave the foreground is on. In that
                    // state the values held in this activity's fields would be lost whenever the
                    // camera, KeyChain or browser screens take over.
                    Boolean isAlwaysFinish = false;
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (Settings.System.getInt(context.getContentResolver(),
                                Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1) {
                            isAlwaysFinish = true;
                        }
                    }
                    // The login button stays disabled only for the synchronous part: passCheck
                    // either opens a dialog or starts a thread and then returns.
                    if(isAlwaysFinish==false) {
                        // ログイン時・OK
                        btnLogin.setEnabled(false);
                        //リスト先頭の情報を取得
                        //登録されていない場合は処理されない
                        clientPassCheck = false;
                        // The default account is reloaded, then every per-attempt field that
                        // GetPref leaves alone is cleared: the two-factor code, typed password,
                        // certificate details, client-auth flag and face image.
                        GetPref();
                        sAuto_Login_Again = false;
                        PasswordMessage=false;
                        Two_Auth_Code = "";
                        passWordStr = "";
                        sCommonName = "";
                        sSubject = "";
                        sSubjectKey = "";
                        sThumbprint = "";
                        sClientAuthCheck = "";
                        //認証カメラ
                        faceBase64String = "";
                        //パスワードが設定されているかを確認
                        passCheck();
                        // The button is enabled again as soon as passCheck returns, before any
                        // request has finished.
                        btnLogin.setEnabled(true);
                    }else{
                        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                        dlg.setTitle(CommonFunction.getLanguae(this, R.string.LOGIN_ERR_403, "LOGIN_ERR_403"));
                        dlg.setMessage( CommonFunction.getLanguae(this, R.string.ERROR_ACTIVITY_OPTION, "ERROR_ACTIVITY_OPTION"));
                        dlg.setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), new DialogInterface.OnClickListener() {
                            // OK ボタンクリック処理
                            public void onClick(DialogInterface dialog, int which) {
                            }

                        });
                        dlg.setCancelable(false);
                        dlg.create();
                        dlg.show();
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            CommonFunction.GenerateLog(e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Reached after the KeyChain install screen. Only RESULT_OK reports status "INSTALL"
            // with the unique id that InstallClientCertClicked stored from the install response. A
            // "0" result shows nothing; other results show an error or a retry dialog.
            case REQUESTCODE_CLIENTCERTINSTALL:
                if (resultCode == RESULT_OK) {
                    CommonFunction.CreateProgressDialog(CommonFunction.getLanguae(MainActivity.this, R.string.PROGRESS_BER_AUTH, "PROGRESS_BER_AUTH"), MainActivity.this);
                    handler = new Handler();
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                changeStatusClientCert = new ClientCertChangeStatusAPI(MainActivity.this);
                                changeStatusClientCert.setUid(sMailAddress, sDomain, sUserAgent);
                                changeStatusClientCert.setStatus("INSTALL");
                                // Reads the unique id from user; GetPref or a later update can
                                // replace user before this thread runs.
                                changeStatusClientCert.setUniqueID(user.getClientCertUniqueID());
                                changeStatusClientCert.setLatitude(sLatitude);
                                changeStatusClientCert.setLongitude(sLongitude);
                                changeStatusClientCert.setUserAgent(sUserAgent);
                                final String strResult[] = changeStatusClientCert.ApiRequest(proxy);
                                // Only failures reach the UI; a successful status change ends with
                                // just the progress dialog being removed.
                                if (!"0".equals(strResult[0])) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Log.d("", "ApiRequest:strResult[0]:" + strResult[0]);
                                            if ("407".equals(strResult[0])) {
                                                ProxySetting(Application_proxy_Setting);
                                            } else if ("1565".equals(strResult[0])) {
                                                // Here SSLSetting gets Application_proxy_Setting, so
                                                // Continue goes to passCheck and starts a login
                                                // rather than repeating this status change.
                                                SSLSetting(strResult[1], Application_proxy_Setting);
                                            } else {
                                                GetPref();
                                                //つうしんエラー
                                                textErrorMessage(CommonFunction.getLanguae(MainActivity.this, R.string.MAIN_MENU_INSTALL_CLIENTCERT, "MAIN_MENU_INSTALL_CLIENTCERT"), CommonFunction.getLanguae(MainActivity.this, R.string.CHANGESTATUS_CLIENTCERT_API_FAILED, "CHANGESTATUS_CLIENTCERT_API_FAILED") + " " + changeStatusClientCert.getErrorMessage());
                                                AlertMessage("Result:" + strResult[0], strResult[1]);
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                CommonFunction.GenerateLog(e.getMessage());
                            }
                            CommonFunction.DeleteProgressDialog();
                        }
                    }).start();
                }
                break;
            //顔認証
            case 1000:
            case 1001:
                // Request codes 1000 and 1001 are both accepted, because REQUESTCODE_CAMERA is set
                // to 1001 only just before CameraActivity starts. Any exception, including a null
                // data intent or a missing bitmap, is swallowed, and the login is then not
                // retried.
                if (resultCode == RESULT_OK) {
                    try {
                        /* extra よりビットマップ画像を取得 */
                        faceBitmap = data.getParcelableExtra("BitmapImage");
                        //PNGへ圧縮
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // For PNG the quality argument is ignored because the format is lossless;
                        // the bytes become faceBase64String for the next login.
                        faceBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        byte[] png = bos.toByteArray();
                        /* バイト配列をバイナリから Base64 にエンコード */
                        faceBase64String = Base64.encodeToString(png, Base64.DEFAULT);
                        // ApiSetting resends the login with the face image while the other fields
                        // from the first attempt are still set; GetPref skips its reset on the
                        // following onResume.
                        ApiSetting();
                    } catch (Exception e) {
                    }
                }
                break;
            case REQUESTCODE_ACCESS_APPLY:
                //アクセス申請
                if (resultCode == RESULT_OK) {
                    // The custom form returns its comment in this extra, which is then used for
                    // device registration in the same way as the plain comment dialog.
                    sApplyComment = data.getStringExtra("access_apply_comment");
                    setPassWordAndDeviceRegist();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Joins the device approval comment and the client-certificate comment with the system line
     * separator and shows them in one dialog. For example, "A" and "B" give "A", a newline, "B";
     * "" and "B" give "B". Nothing is shown when both are empty or null.
     */
    private void btnDetail() {
        String Approvalcomment = user.getApprovalComment();
        String clientcertComment = user.getClientCertApprovalComment();
        if (clientcertComment != null && !"".equals(clientcertComment)) {
            if (Approvalcomment != null && !"".equals(Approvalcomment)) {
                Approvalcomment += System.getProperty("line.separator") + clientcertComment;
            } else {
                Approvalcomment = clientcertComment;
            }
        }
        if (!"".equals(Approvalcomment) && Approvalcomment != null) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);
            dlg.setTitle(CommonFunction.getLanguae(MainActivity.this, R.string.DEVICE_REGISTERED_DETAIL_MESSAGE_TITLE, "DEVICE_REGISTERED_DETAIL_MESSAGE_TITLE"));
            dlg.setMessage(Approvalcomment);
            dlg.setNegativeButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), null);
            dlg.show();
        }
    }

    /**
     * Shared non-cancelable dialog with only a close button, used for both success and error
     * messages.
     */
    private void textErrorMessage(String TITLE, String message) {
        new AlertDialog.Builder(this).setTitle(TITLE).setMessage(message).setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), null).setCancelable(false).show();
    }

    /**
     * Chooses between prompting and sending stored credentials. No saved password and no active
     * client certificate opens PassWordDialog. A set clientPassCheck (after inner code "7") also
     * prompts. Otherwise login is sent as "AUTO" with no new password, which includes the case of
     * an empty password with an active client certificate.
     */
    private void passCheck() {
        // パスワードの未設定の場合
        if ("".equals(sPassword) && (!clientCheck)) {
            PassWordDialog();
        } else {
            // 一度クライアント証明書でパスチェックが入っている場合、パスワードをいれさせる
            if (clientPassCheck) {
                PassWordDialog();
            } else {
                sNewPassword = "";
                sAuto_Login = "AUTO";
                ApiSetting();
            }
        }
    }

    private void AppSettingTransition() {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        // Opens the system application-details screen for the package named in the URI.
        intent.setData(Uri.parse("package:jp.renverio.SSO"));
        startActivity(intent);
    }

    private void PassWordDialog() {
        final String STRING_TITLE = CommonFunction.getLanguae(this, R.string.PASSWORD_IMPUT_TITLE, "PASSWORD_IMPUT_TITLE");
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(STRING_TITLE);
        //自動ログイン
        String Passwordmessage = CommonFunction.getLanguae(this, R.string.AUTO_LOGIN_MESSAGE, "AUTO_LOGIN_MESSAGE");
        //メッセージ表示
        if (sAuto_Login_Again || PasswordMessage) {
            // The auto-login message appears only after inner code "2" (sAuto_Login_Again) or
            // after a login that returned FORBIDDEN for auto-login (PasswordMessage).
            ad.setMessage(Passwordmessage);
        }
        //パスワード
        final View view = LayoutInflater.from(this).inflate(R.layout.input_dialog, null);
        final EditText editPass = view.findViewById(R.id.editText);
        editPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ad.setView(view);
        ad.setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_OK, "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // A typed password clears sAuto_Login and sNewPassword, so the login is sent as a
                // manual login with no password change.
                passWordStr = editPass.getText().toString();
                sAuto_Login = "";
                sNewPassword = "";
                // An empty entry opens a new prompt instead of sending; Cancel just closes the
                // dialog.
                if ("".equals(passWordStr)) {
                    PassWordDialog();
                } else {
                    ApiSetting();
                }
            }
        });
        ad.setNegativeButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), null);

        ad.setCancelable(false);
        ad.show();
    }

    private void ApiSetting() {
        // The progress text reflects a password change when sNewPassword is set, and a plain login
        // otherwise.
        CommonFunction.CreateProgressDialog("".equals(sNewPassword) ? CommonFunction.getLanguae(this, R.string.PROGRESS_BER_LOGIN, "PROGRESS_BER_LOGIN") : CommonFunction.getLanguae(this, R.string.PROGRESS_BER_PASSWORD, "PROGRESS_BER_PASSWORD"), this);
        handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                // ログイン時
                for (int i = 0; i < userlist.size(); i++) {
                    // Each pass reads the flag of the account held in user, not of
                    // userlist.get(i); when that flag is 1 the password is resolved and the loop
                    // ends on its first pass.
                    sDefault = user.getCheack();
                    if (sDefault == 1) {
                        PasswordCheck = user.getPasscheack();
                        //パスワードを保存している場合
                        if (PasswordCheck == 0 && sAuto_Login_Again != true) {
                            sPassword = user.getEncryptionPassword();
                            if ("".equals(sPassword)) {
                                sPassword = passWordStr;
                            }
                        } else {
                            sPassword = passWordStr;
                        }
                        sDeviceId = user.getsDeviceId();
                        sAccessKey = user.getAccessKey();
                        UserNumber = user.getNumber();
                        break;
                    }
                }
                // callLoginAPI performs blocking network I/O, so it runs on this background thread
                // and reports back through handler.
                callLoginAPI();
            }
        }).start();
    }

    /**
     * Builds the login request from the shared fields and runs it on the caller's thread, so it is
     * only called from ApiSetting's thread. Each result branch posts its UI work, and the progress
     * dialog is removed at the end.
     */
    private void callLoginAPI() {
        try {
            login = new LoginAPI(this);
            login.setUid(sMailAddress, sDomain, sUserAgent);
            login.setPassword(sPassword);
            login.setDeviceDistinguishId(sDeviceId);
            login.setLatitude(sLatitude);
            login.setLongitude(sLongitude);
            login.setUserAgent(sUserAgent);
            login.setAccessKey(sAccessKey);
            //パスワード再発行
            login.setNewPassword(sNewPassword);
            //自動ログイン
            login.setAutoLogin(sAuto_Login);
            //二段階認証
            login.setTwoAuthCode(Two_Auth_Code);
            //クライアント認証
            login.setCommonName(sCommonName);
            login.setSubject(sSubject);
            login.setSubjectKey(sSubjectKey);
            login.setThumbprint(sThumbprint);
            //顔認証画像
            login.setFace(faceBase64String);
            login.setClientCertificate(sClientAuthCheck);
            final String[] strResult = login.ApiRequest(proxy);
            Log.d("", "strResult:" + strResult[0]);
            Log.d("", "strResult:" + strResult[1]);
            // Result "1" carries a second, inner code in login.getErrorMessage() that picks the
            // next step of a multi-step login.
            if ("1".equals(strResult[0])) {

                handler.post(new Runnable() {
                    public void run() {
                        String ERROR_SIGN_IN_INFO = CommonFunction.getLanguae(MainActivity.this, R.string.SIGN_IN_INFO, "SIGN_IN_INFO");
                        //デバイスとネットワーク情報が取得できない場合
                        if ("".equals(CommonFunction.getMacAddress(context)) && "".equals(CommonFunction.getUUID(context))) {
                            // When neither a MAC address nor a UUID can be read, login stops with
                            // this error before the status timer is made or GetPref runs.
                            String MAC_ADDRESS_MESSAGE_ERROR = CommonFunction.getLanguae(MainActivity.this, R.string.MAC_ADDRESS_MESSAGE_ERROR, "MAC_ADDRESS_MESSAGE_ERROR");
                            textErrorMessage(ERROR_SIGN_IN_INFO, MAC_ADDRESS_MESSAGE_ERROR);
                            return;
                        }

                        //取得したステータスのチェック
                        checkTimer = new StatusCheckTimer(MainActivity.this, UserNumber, sUserAgent, btnDetailRegist, textDeviceRegist, helpers, user);
                        // GetPref reloads the account fields and resets sAuto_Login_Again to
                        // false. It leaves passWordStr, Two_Auth_Code, the certificate fields,
                        // faceBase64String and clientPassCheck alone, and the retries below rely
                        // on those.
                        GetPref();
                        String sErrorMessage = login.getErrorMessage();
                        // With an active client certificate, a PASSWORD_FAILED error is turned
                        // into inner code "7", so the user is asked for a password as the step
                        // after certificate authentication.
                        if (clientCheck == true && "PASSWORD_FAILED".equals(login.IsResultErrorCode())) {
                            sErrorMessage = "7";
                        }
                        // Inner codes: "0" or "1" ask for a new password, "1" with the server's
                        // reason; "2" asks for the password again; "3" or "9" ask for a two-factor
                        // code and "4" or "10" ask again with an error; "5" or "6" start
                        // certificate selection unless a certificate was already chosen; "7" asks
                        // for a password after certificate authentication; "8" takes a face photo.
                        // Any other value is shown as it is.
                        if ("0".equals(sErrorMessage)) {
                            ErrorMessage = "";
                            PasswordExpire();
                        } else if ("1".equals(sErrorMessage)) {
                            ErrorMessage = login.PassChangeerror();
                            //パスワード変更促し
                            PasswordExpire();
                        } else if ("2".equals(sErrorMessage)) {
                            // Clearing sPassword and setting sAuto_Login_Again makes ApiSetting
                            // use the typed password on the retry, even when one is stored.
                            sPassword = "";
                            //パスワード入力
                            sAuto_Login_Again = true;
                            PassWordDialog();
                        } else if ("3".equals(sErrorMessage) || "9".equals(sErrorMessage)) {
                            //二段階認証→コード入力画面呼び出し
                            TwoAuth("");
                        } else if ("4".equals(sErrorMessage) || "10".equals(sErrorMessage)) {
                            //二段階認証コード誤り→コード入力画面呼び出し
                            TwoAuth(CommonFunction.getLanguae(MainActivity.this, R.string.API_ERR_TWO_AUTH_ERROE_MESSAGE, "API_ERR_TWO_AUTH_ERROE_MESSAGE"));
                        } else if ("5".equals(sErrorMessage)) {
                            //無効の証明書があれば、利用可能なクライアント証明書が取得できるようにする
                            if ("".equals(sCommonName))
                                getClientCertificate("0", login.TenantName());
                            else
                                ClientCertificateError();
                        } else if ("6".equals(sErrorMessage)) {
                            //無効の証明書があれば、利用可能なクライアント証明書が取得できるようにする
                            if ("".equals(sCommonName)) {
                                // Code "6" passes AUTHCHECK "1", which later sets sClientAuthCheck
                                // to "ACTIVE"; code "5" passes "0".
                                getClientCertificate("1", login.TenantName());
                            } else {
                                ClientCertificateError();
                            }
                        } else if ("7".equals(sErrorMessage)) {
                            //クライアント証明書認証後のパスワード入力
                            clientPassCheck = true;
                            // With clientPassCheck set, passCheck always opens PassWordDialog,
                            // even when a stored password exists.
                            passCheck();
                        } else if ("8".equals(sErrorMessage)) {
                            //顔認証が行える端末が存在するのかを調べる
                            if (getFrontCameraId() == -1) {
                                // A device with no front camera gets only a toast, and login stops
                                // here.
                                Toast.makeText(getApplicationContext(), "Front Camera Not Detected", Toast.LENGTH_SHORT).show();
                            } else {
                                // Marks the camera round trip so that onActivityResult accepts the
                                // result and the next GetPref skips its reset.
                                REQUESTCODE_CAMERA = 1001;
                                Intent i = new Intent();
                                i.setClass(context, CameraActivity.class);
                                startActivityForResult(i, REQUESTCODE_CAMERA);
                            }
                        } else {
                            //SIGN_IN_INFO=サインイン情報
                            textErrorMessage(ERROR_SIGN_IN_INFO, sErrorMessage);
                            AlertMessage("Result:" + strResult[0], strResult[1]);
                        }
                    }
                });
            } else if ("9".equals(strResult[0])) {
                handler.post(new Runnable() {
                    public void run() {
                        GetPref();
                        //つうしんエラー
                        String ERROR_SIGN_IN_INFO = CommonFunction.getLanguae(MainActivity.this, R.string.SIGN_IN_INFO, "SIGN_IN_INFO");
                        if (!"".equals(strResult[0])) {
                            textErrorMessage(ERROR_SIGN_IN_INFO, CommonFunction.getLanguae(MainActivity.this, R.string.ERROR_DEVICE_RESIST, "ERROR_DEVICE_RESIST"));
                            AlertMessage("Result:" + strResult[0], strResult[1]);
                        }
                    }
                });
            } else if ("0".equals(strResult[0])) {
                handler.post(new Runnable() {
                    public void run() {
                        // UserPass is captured before GetPref resets sPassword; it is the password
                        // handed to the browser, the application object and the SSO post data.
                        String UserPass = "";
                        if ("".equals(sPassword)) {
                            UserPass = passWordStr;
                            sPassword = passWordStr;
                        } else {
                            UserPass = sPassword;
                        }
                        // GetPref reloads the account and resets sPassword, so UserPass keeps the
                        // value for the rest of this branch.
                        GetPref();
                        AlertMessage("Result:" + strResult[0], strResult[1]);
                        //WebViewモードを使うかどうか
                        String usewebviewmode=login.IsUseWebViewMode();
                        // The progress dialog is removed here, before any further dialog or
                        // navigation.
                        CommonFunction.DeleteProgressDialog();

                        //自動ログインが禁止（FORBIDDEN）の場合はパスワードを保存しない
                        String AutoLoginStatus=login.IsForbiddenAutoLogin();
                        // With auto-login forbidden, the saved password is blanked and the account
                        // is marked as not storing one, so the next login prompts; PasswordMessage
                        // makes that prompt show the auto-login message.
                        if("FORBIDDEN".equals(AutoLoginStatus)){
                            PasswordMessage=true;
                            user.setId(UserNumber);
                            user.setAutoLogin(1);
                            user.setPassword("");
                            user.setPasscheack(1);
                        }
                        else {
                            if (!"".equals(sNewPassword)) {
                                //新しいパスワードを暗号化して保存
                                PassEncryption passEncryption = new PassEncryption(MainActivity.this);
                                // After a password change, the browser receives the new password,
                                // and the encrypted form returned by PassEncrypt is what gets
                                // stored.
                                UserPass = sNewPassword;
                                sNewPassword = passEncryption.PassEncrypt(sNewPassword, user, helpers);
                                user.setPassword(sNewPassword);
                            }
                            user.setId(UserNumber);
                            user.setAutoLogin(0);
                        }
                        // An approved apply key is stored only when it is non-empty and differs
                        // from the account's current access key.
                        String approvedApplyKey = login.getApprovedAccessApplyKey();
                        if (!"".equals(approvedApplyKey)) {
                            if (!user.getAccessKey().equals(approvedApplyKey))
                                user.setApplyKey(approvedApplyKey);
                        }
                        //パスワードがない場合は登録されない
                        if("".equals(login.Password())) {
                              // When the login response carries an empty password, an error dialog
                              // is shown, the account record is not updated and the browser is not
                              // opened.
                              SSO_PassWord_NULL();
                        }else {
                            helpers.update(user);
                        // With no WebView-mode value, the account is saved and nothing else
                        // happens.
                        if (usewebviewmode == null) {
                            return;
                        } else if ("USE".equals(usewebviewmode)) {
                            //ＷＥＢを使う場合
                            try {
                                // 保存されたパスワード等を削除
                                WebViewDatabase.getInstance(context).clearHttpAuthUsernamePassword();
                                // WebView's saved HTTP-auth credentials, form passwords and form
                                // data are cleared before the browser starts; a failure is only
                                // logged.
                                WebViewDatabase.getInstance(context).clearUsernamePassword();
                                WebViewDatabase.getInstance(context).clearFormData();
                            } catch (Exception e) {
                                Log.d("", "error:" + e.getMessage());
                            }
                            // The login result, password, domain and login flag are kept on the
                            // application object for later screens.
                            final FavoriteLoadURL global = (FavoriteLoadURL) getApplicationContext();
                            global.setLoginAPIValue(login, UserPass);
                            global.setsDomain(sDomain);
                            global.setLogin(true);
                            String ssodevice = "";
                            String urlPostData = "";
                            // With federation type WSFED the SSO URL and URL-encoded post data are
                            // prepared. With SAMLP login stops with an error. Any other type opens
                            // the browser with both values left "".
                            if ("WSFED".equals(BundleContents.FEDTYPE)) {
                                //SSOとしてURL
                                ssodevice = login.getSSOUrl(MainActivity.this);
                                try {
                                    //SSOとしてPostData
                                    java.util.Map<String, String> sPostParam = login.getSSOPostData(MainActivity.this, UserPass);
                                    urlPostData = CommonFunction.getPostData(sPostParam);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (GeneralSecurityException e) {
                                    e.printStackTrace();
                                }
                            } else if ("SAMLP".equals(BundleContents.FEDTYPE)) {
                                FederationType_Error();
                                return;
                            }
                            String userposition = UserNumber + "";
                            //画面遷移
                            SharedPreferences.Editor editor = pref.edit();
                            // Slots 0 and 1 of the account preference array receive the domain and
                            // the tenant name from the login response.
                            editor.putString(MainActivity.this.getResources().getStringArray(R.array.preference_ary_acount)[0], sDomain);
                            editor.putString(MainActivity.this.getResources().getStringArray(R.array.preference_ary_acount)[1], login.TenantName());
                            editor.commit();
                            Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("Pass", UserPass);
                            // Everything except the password is passed through static fields on
                            // BundleContents; only the password travels in the intent's Bundle.
                            BundleContents.DOMAIN = sDomain;
                            BundleContents.USERAGENT = sUserAgent;
                            BundleContents.USERPOSITION = userposition;
                            BundleContents.SSODEVICE = ssodevice;
                            BundleContents.SSOPOSTDATA = urlPostData;
                            intent.putExtras(bundle);

                            //ロックアウト時間が0の場合はそのままブラウザに遷移
                            SharedPreferences.Editor editor_Lock = pref.edit();
                            // When the lockout time is 0, the browser opens at once. Otherwise a
                            // lock code must exist first: without one, LockPassSet asks the user
                            // to create and confirm a 4-character code before the browser opens.
                            if (BundleContents.LOCKOUTSECOND == 0) {
                                startActivity(intent);
                            } else {
                                securitycode = pref.getString(MainActivity.this.getResources().getStringArray(R.array.preference_ary_security_code)[0], "");
                                if ("".equals(securitycode) || securitycode == null || securitycode.length() == 0) {
                                    LockPassSet(intent, "");
                                } else {
                                    // The existing code is written back unchanged, then the
                                    // browser opens.
                                    editor_Lock.putString(MainActivity.this.getResources().getStringArray(R.array.preference_ary_security_code)[0], securitycode);
                                    editor_Lock.commit();
                                    startActivity(intent);
                                }
                            }
                            //Webが使えない場合
                        } else {
                            // Any WebView-mode value other than "USE" shows an error, after the
                            // account has already been saved.
                            String ERROR_NOT_SECURITYBROWSER = CommonFunction.getLanguae(MainActivity.this, R.string.ERROR_NOT_SECURITYBROWSER, "ERROR_NOT_SECURITYBROWSER");
                            new AlertDialog.Builder(MainActivity.this).setMessage(ERROR_NOT_SECURITYBROWSER).setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), null).setCancelable(false).show();
                        }
                        }
                    }
                });
            } else {
                handler.post(new Runnable() {
                    public void run() {
                        Log.d("", "ApiRequest:strResult[0]:" + strResult[0]);
                        // Here 407 goes to ProxySetting(Login_Proxy_Setting) and "1565" to
                        // SSLSetting(Application_proxy_Setting); both follow-ups call passCheck,
                        // so the login is retried after the user confirms.
                        if ("407".equals(strResult[0])) {
                            ProxySetting(Login_Proxy_Setting);
                        } else if ("1565".equals(strResult[0])) {
                            SSLSetting(strResult[1], Application_proxy_Setting);
                        } else {
                            GetPref();
                            //つうしんエラー
                            String MESSAGE = CommonFunction.getLanguae(MainActivity.this, R.string.SIGN_IN_INFO, "SIGN_IN_INFO");
                            textErrorMessage(MESSAGE, CommonFunction.getErrStatusCode(strResult[0], getBaseContext()));
                            AlertMessage("Result:" + strResult[0], strResult[1]);
                        }
                    }
                });
            }
        } catch (Exception e) {
            CommonFunction.GenerateLog(e.getMessage());
        }
        // Removed after every branch and after exceptions; the success branch has already removed
        // it on the main thread.
        CommonFunction.DeleteProgressDialog();
    }

    // Check the front facing camera
    int getFrontCameraId() {
        // Returns the index of the first front-facing camera in the deprecated Camera list, or -1
        // when there is none.
        Camera.CameraInfo ci = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, ci);
            if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                return i;
        }
        return -1; // No front-facing camera found
    }

    /**
     * Shows the server's SSL message between two localised text parts. Continue records "1" in
     * proxy slot 2 and resumes a flow, Cancel does nothing. The follow-ups differ from
     * ProxySetting: Application_proxy_Setting goes to passCheck, Login_Proxy_Setting to device
     * registration, and Menu_Proxy_Setting restarts DeviceRegistClicked.
     */
    private void SSLSetting(String message, final int SETTING) {
        String STRING_MESSAGE = CommonFunction.getLanguae(MainActivity.this, R.string.ERROR_SSL_MESSAGE_FRONT, "ERROR_SSL_MESSAGE_FRONT");
        STRING_MESSAGE += message;
        STRING_MESSAGE += CommonFunction.getLanguae(MainActivity.this, R.string.ERROR_SSL_MESSAGE_BEHIND, "ERROR_SSL_MESSAGE_BEHIND");
        AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);
        dlg.setTitle(CommonFunction.getLanguae(MainActivity.this, R.string.ERROR_SSL_TITLE, "ERROR_SSL_TITLE"));
        dlg.setMessage(STRING_MESSAGE);
        dlg.setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CONTINUE, "DAIALOG_BUTTON_CONTINUE"), new DialogInterface.OnClickListener() {
            // Continue ボタンクリック処理
            public void onClick(DialogInterface dialog, int which) {
                // The value written here lasts only until the next onCreate, which writes "" into
                // the same slot.
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(MainActivity.this.getResources().getStringArray(R.array.preference_ary_proxy)[2], "1");
                editor.commit();
                if (SETTING == Application_proxy_Setting) {
                    passCheck();
                } else if (SETTING == Login_Proxy_Setting) {
                    setPassWordAndDeviceRegist();
                } else if (SETTING == Menu_Proxy_Setting) {
                    // device registration from the menu, from its first step
                    DeviceRegistClicked();
                }
            }
        });
        dlg.setNegativeButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
            // Cancel ボタンクリック処理
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dlg.setCancelable(false);
        dlg.create();
        dlg.show();

    }

    /**
     * Asks for a new lock code before the browser opens; a non-empty message is appended after a
     * blank line and an asterisk. Any 4 characters pass, not only digits. A wrong length reopens
     * this dialog with ERROR_LOCK, and Cancel abandons opening the browser.
     */
    private void LockPassSet(final Intent intent, String message) {
        String lockmessage = CommonFunction.getLanguae(this, R.string.LOCK_MESSAGE_LOGIN, "LOCK_MESSAGE_LOGIN");
        if (!"".equals(message)) {
            lockmessage += "\n\n*" + message;
        }

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(CommonFunction.getLanguae(this, R.string.LOCK_TITLE, "LOCK_TITLE"));
        ad.setMessage(lockmessage);
        final View view = LayoutInflater.from(this).inflate(R.layout.input_dialog, null);
        final EditText editLock = view.findViewById(R.id.editText);
        editLock.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ad.setView(view);
        ad.setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String error_message;
                // セキュリティーコード桁数チェック
                String securitycode = editLock.getText().toString();
                // Exactly 4 characters are required; for example "123" or "12345" reopens the
                // prompt with the error text.
                if (securitycode.length() != 4) {
                    error_message = CommonFunction.getLanguae(MainActivity.this, R.string.ERROR_LOCK, "ERROR_LOCK");
                    LockPassSet(intent, error_message);
                } else {
                    dialog.dismiss();
                    //再度セキュリティコードの入力を促す
                    LockPassSetMore(intent, securitycode);
                }
            }
        });
        ad.setNegativeButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), null);

        ad.setCancelable(false);
        ad.show();
    }


    /**
     * Confirmation step: a mismatch goes back to LockPassSet with ERROR_LOCK_MORE, so both entries
     * must be typed again. A match saves the code in security-code slot 0 and opens the browser.
     */
    private void LockPassSetMore(final Intent intent, final String code) {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(CommonFunction.getLanguae(this, R.string.LOCK_TITLE, "LOCK_TITLE"));
        ad.setMessage(CommonFunction.getLanguae(this, R.string.LOCK_MESSAGE_MORE, "LOCK_MESSAGE_MORE"));
        final View view = LayoutInflater.from(this).inflate(R.layout.input_dialog, null);
        final EditText editLockMore = view.findViewById(R.id.editText);
        editLockMore.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ad.setView(view);
        ad.setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_OK, "OK"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Compared against the code passed from LockPassSet, not against the
                        // stored preference.
                        String securitycodeMore = editLockMore.getText().toString();
                        //文字が異なる場合
                        if (!code.equals(securitycodeMore)) {
                            String error_message = CommonFunction.getLanguae(MainActivity.this, R.string.ERROR_LOCK_MORE, "ERROR_LOCK_MORE");
                            LockPassSet(intent, error_message);
                        } else {
                            //完了
                            dialog.dismiss();
                            //セキュリティコード
                            SharedPreferences.Editor editor_Lock = pref.edit();
                            // Saving here makes the next onCreate hide the login controls until
                            // SecurityCodeCheck accepts this code.
                            editor_Lock.putString(MainActivity.this.getResources().getStringArray(R.array.preference_ary_security_code)[0], securitycodeMore);
                            editor_Lock.commit();
                            startActivity(intent);
                        }
                    }
                });
        ad.setNegativeButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), null);
        ad.setCancelable(false);
        ad.show();
    }

    /**
     * The lock prompt has no cancel button and cannot be dismissed, so the only way forward is a
     * code that SecurityCodeCheck accepts; each wrong entry opens another prompt.
     */
    private void SecurityCodeAlertDialog() {
        final View view = LayoutInflater.from(this).inflate(R.layout.input_dialog, null);
        //テキストボックス記載
        final AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(CommonFunction.getLanguae(this, R.string.LOCK_IMPUT, "LOCK_IMPUT"));
        final EditText editSecurityCode = view.findViewById(R.id.editText);
        editSecurityCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ad.setView(view);
        ad.setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SecurityCodeCheck(editSecurityCode.getText().toString());
                    }
                });
        // The soft keyboard is requested as visible for the window so the code can be typed at
        // once.
        ad.setCancelable(false);
        ad.show();
        //ソフトキーボードを表示する
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }

    /**
     * フェデレーションタイプが異なるためログインできない旨を表示
     */
    private void FederationType_Error() {
        // Shown when the login response names the SAMLP federation type; login stops there.
        String ERROR_LOGIN_ERR_403 = CommonFunction.getLanguae(this, R.string.LOGIN_ERR_403, "LOGIN_ERR_403");
        String ERROR_MESSAGE_FEDRERATIONYPE = CommonFunction.getLanguae(this, R.string.ERROR_MESSAGE_FEDRERATIONYPE, "ERROR_MESSAGE_FEDRERATIONYPE");
        new AlertDialog.Builder(this)
                .setTitle(ERROR_LOGIN_ERR_403)
                .setMessage(ERROR_MESSAGE_FEDRERATIONYPE)
                .setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), null)
                .setNegativeButton(null, null)
                .setCancelable(false)
                .show();

    }
    /**
     * Shown when the login succeeds but returns an empty password; the account is not updated in
     * that case.
     */
    private void SSO_PassWord_NULL() {
        String ERROR_LOGIN_ERR_403 = CommonFunction.getLanguae(this, R.string.LOGIN_ERR_403, "LOGIN_ERR_403");
        String ERROR_SSO_PASSWORD_NULL = CommonFunction.getLanguae(this, R.string.ERROR_SSO_PASSWORD_NULL, "ERROR_SSO_PASSWORD_NULL");
        new AlertDialog.Builder(this)
                .setTitle(ERROR_LOGIN_ERR_403)
                .setMessage(ERROR_SSO_PASSWORD_NULL)
                .setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), null)
                .setNegativeButton(null, null)
                .setCancelable(false)
                .show();

    }

    /**
     * CookieSyncManager.createInstance must run before getInstance, which throws otherwise. A
     * failure to enable cookies is ignored, and all cookies, session and persistent, are then
     * removed.
     */
    private void resetCookies() {
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        try {
            //クッキーの生成を許可する
            CookieManager.getInstance().setAcceptCookie(true);
        } catch (AndroidRuntimeException e) {

        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeExpiredCookie();
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
    }


    private void SecurityCodeCheck(String value) {
        // Compares with securitycode as last read from preferences in onCreate,
        // onPrepareOptionsMenu or callLoginAPI.
        if (value.equals(securitycode)) {
            btnLogin.setVisibility(View.VISIBLE);
            textMailAddress.setVisibility(View.VISIBLE);
            textDeviceRegist.setVisibility(View.VISIBLE);
            textError.setVisibility(View.VISIBLE);
            // リリースを許可
            SharedPreferences.Editor editor = pref.edit();
            // Writing "RELEASE" to slot 1 keeps the controls unlocked if onCreate runs again
            // before the next onPause clears the mark.
            editor.putString(this.getResources().getStringArray(R.array.preference_ary_security_code)[1], "RELEASE");
            editor.commit();
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            // A mismatch opens a new prompt with ERROR_LOCK_MORE, whose OK calls this method
            // again; there is no way to cancel.
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle(CommonFunction.getLanguae(this, R.string.LOCK_IMPUT, "LOCK_IMPUT"));
            ad.setMessage(CommonFunction.getLanguae(this, R.string.ERROR_LOCK_MORE, "ERROR_LOCK_MORE"));
            final View view = LayoutInflater.from(this).inflate(R.layout.input_dialog, null);
            final EditText editLock = view.findViewById(R.id.editText);
            editLock.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ad.setView(view);
            ad.setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    SecurityCodeCheck(editLock.getText().toString());
                }
            });
            ad.setCancelable(false);
            ad.show();
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }


    /**
     * Requires a default account and at least one device identifier (MAC, UUID or IMEI). It then
     * opens comment dialog 0 and starts RequestClientCert only with a non-empty comment. getIMEI
     * receives code 1, which onRequestPermissionsResult maps back to this method.
     */
    private void RequestClientCertClicked() {
        try {
            if ("".equals(sMailAddress)) {
                //メールアドレス、デバイス未登録です。
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(CommonFunction.getLanguae(this, R.string.MAIN_MENU_REQUEST_CLIENTCERT, "MAIN_MENU_REQUEST_CLIENTCERT")).setMessage(CommonFunction.getLanguae(this, R.string.MAIL_ENPTY, "MAIL_ENPTY")).setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_CLOSE, "DIALOG_BUTTON_CLOSE"), null).setNegativeButton(null, null).setCancelable(false).show();
                return;
            }
            final String macAddress = CommonFunction.getMacAddress(this);
            final String UUID = CommonFunction.getUUID(this);
            String imei = CommonFunction.getIMEI(context, 1, true);
            final String IMEI = imei == null ? "" : imei;
            // All three identifiers empty stops the request with the identifier error dialog.
            if ("".equals(macAddress) && "".equals(UUID) && "".equals(IMEI)) {
                MacAddressErrorMessage();
                return;
            }
            // showDialog shows the managed dialog synchronously, so getButton below returns a real
            // button; the listener has to be attached after showing.
            showDialog(0);
            // Replacing the button's listener bypasses the automatic dismiss, so an empty comment
            // leaves the dialog open.
            dlgComment.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            if (!"".equals(editComment.getText().toString())) {
                                sApplyComment = editComment.getText().toString();
                                // removeDialog destroys the dialog, so the next showDialog(0)
                                // builds a new one and rebinds editComment.
                                removeDialog(0);
                                RequestClientCert();
                            }
                        }
                    }
            );
        } catch (Exception e) {
            CommonFunction.GenerateLog(e.getMessage());
        }
    }

    /**
     * Saves the current account, reloads it with GetPref, then sends the certificate request on a
     * new thread with the comment already in sApplyComment. Success stores the apply key and
     * approval status and clears the old comment.
     */
    private void RequestClientCert() {
        // クライアント証明書申請処理
        try {
            user.setId(UserNumber);
            helpers.update(user);
            GetPref();
            CommonFunction.CreateProgressDialog(CommonFunction.getLanguae(MainActivity.this, R.string.PROGRESS_BER_AUTH, "PROGRESS_BER_AUTH"), MainActivity.this);
            handler = new Handler();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        requestClientCert = new ClientCertRequestAPI(MainActivity.this);
                        requestClientCert.setUid(sMailAddress, sDomain, sUserAgent);
                        requestClientCert.setApplyComment(sApplyComment);
                        requestClientCert.setLatitude(sLatitude);
                        requestClientCert.setLongitude(sLongitude);
                        requestClientCert.setUserAgent(sUserAgent);
                        final String strResult[] = requestClientCert.ApiRequest(proxy);
                        if ("1".equals(strResult[0])) {
                            handler.post(new Runnable() {
                                public void run() {
                                    GetPref();
                                    new AlertDialog.Builder(MainActivity.this).setTitle(CommonFunction.getLanguae(MainActivity.this, R.string.MAIN_MENU_REQUEST_CLIENTCERT, "MAIN_MENU_REQUEST_CLIENTCERT")).setMessage(requestClientCert.getErrorMessage()).setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).setCancelable(false).show();
                                    AlertMessage("Result:" + strResult[0], strResult[1]);
                                }
                            });

                        } else if ("9".equals(strResult[0])) {
                            handler.post(new Runnable() {
                                public void run() {
                                    GetPref();
                                    //つうしんエラー
                                    textErrorMessage(CommonFunction.getLanguae(MainActivity.this, R.string.MAIN_MENU_REQUEST_CLIENTCERT, "MAIN_MENU_REQUEST_CLIENTCERT"), CommonFunction.getLanguae(MainActivity.this, R.string.ERROR_DEVICE_RESIST, "ERROR_DEVICE_RESIST"));
                                    AlertMessage("Result:" + strResult[0], strResult[1]);
                                }
                            });
                        } else if ("0".equals(strResult[0])) {
                            handler.post(new Runnable() {
                                public void run() {
                                    user.setId(UserNumber);
                                    // The certificate apply key and approval status from the
                                    // response are saved with the account; GetPref then refreshes
                                    // the status line from them.
                                    user.setClientCertApplyKey(requestClientCert.getClientCertApplyKey());
                                    String STRING_MESSAGE = CommonFunction.getLanguae(MainActivity.this, R.string.REQUEST_CLIENTCERT_API_OK, "REQUEST_CLIENTCERT_API_OK");
                                    //承認状態
                                    user.setClientCertApprovalStatus(requestClientCert.getClientCertApprovalStatus());
                                    //承認画面用変数の保存
                                    user.setClientCertApprovalComment("");
                                    helpers.update(user);
                                    GetPref();
                                    textErrorMessage(CommonFunction.getLanguae(MainActivity.this, R.string.MAIN_MENU_REQUEST_CLIENTCERT, "MAIN_MENU_REQUEST_CLIENTCERT"), STRING_MESSAGE);
                                    AlertMessage("Result:" + strResult[0], strResult[1]);
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                public void run() {
                                    Log.d("", "ApiRequest:strResult[0]:" + strResult[0]);
                                    if ("407".equals(strResult[0])) {
                                        // After saving proxy credentials, ProxySetting's
                                        // Application_proxy_Setting follow-up runs device
                                        // registration, not this certificate request; SSLSetting's
                                        // Continue with the same constant runs passCheck.
                                        ProxySetting(Application_proxy_Setting);
                                    } else if ("1565".equals(strResult[0])) {
                                        SSLSetting(strResult[1], Application_proxy_Setting);
                                    } else {
                                        GetPref();
                                        //つうしんエラー
                                        textErrorMessage(CommonFunction.getLanguae(MainActivity.this, R.string.MAIN_MENU_REQUEST_CLIENTCERT, "MAIN_MENU_REQUEST_CLIENTCERT"), CommonFunction.getErrStatusCode(strResult[0], getBaseContext()));
                                        AlertMessage("Result:" + strResult[0], strResult[1]);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        CommonFunction.GenerateLog(e.getMessage());
                    }
                    CommonFunction.DeleteProgressDialog();
                }
            }).start();
        } catch (Exception e) {
            CommonFunction.GenerateLog(e.getMessage());
            textErrorMessage(CommonFunction.getLanguae(MainActivity.this, R.string.MAIN_MENU_REQUEST_CLIENTCERT, "MAIN_MENU_REQUEST_CLIENTCERT"), e.getMessage());
        }
    }

    /**
     * Requires a default account, asks for a request code in dialog 1, and then posts it with the
     * device identifiers to the install endpoint through OkHttp. Code 0 in the JSON reply stores
     * the unique id and hands the certificate to KeyChain.
     */
    private void InstallClientCertClicked() {
        if ("".equals(sMailAddress)) {
            //メールアドレス、デバイス未登録です。
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(CommonFunction.getLanguae(this, R.string.MAIN_MENU_REQUEST_CLIENTCERT, "MAIN_MENU_REQUEST_CLIENTCERT")).setMessage(CommonFunction.getLanguae(this, R.string.MAIL_ENPTY, "MAIL_ENPTY")).setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_CLOSE, "DIALOG_BUTTON_CLOSE"), null).setNegativeButton(null, null).setCancelable(false).show();
            return;
        }

        // getIMEI is called with code 2 and its result is not used here; code 2 in
        // onRequestPermissionsResult calls this method again.
        CommonFunction.getIMEI(context, 2, true);

        // Dialog 1 is shown before its button listener is replaced below, for the same reason as
        // with dialog 0.
        showDialog(DLG_RequestCode_ID);

        dlgRequestCode.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {
                        if (!"".equals(tbxRequestCode.getText().toString())) {
                            sRequestCode = tbxRequestCode.getText().toString();
                            // The request-code dialog is destroyed, so the next install builds a
                            // new one and rebinds tbxRequestCode.
                            removeDialog(DLG_RequestCode_ID);

                            try {
                                final String macAddress = CommonFunction.getMacAddress(context);
                                final String UUID = CommonFunction.getUUID(context);
                                final String imei = CommonFunction.getIMEI(context, 2, true);
                                final String IMEI = imei == null ? "" : imei;
                                //端末識別ID
                                String devices = macAddress;
                                // Non-empty identifiers are joined with commas in the order MAC,
                                // UUID, IMEI; for example MAC "m", UUID "" and IMEI "i" give
                                // "m,i".
                                if (!"".equals(UUID)) {
                                    if (!"".equals(devices)) {
                                        devices += ",";
                                    }
                                    devices += UUID;
                                }
                                if (!"".equals(IMEI)) {
                                    if (!"".equals(devices)) {
                                        devices += ",";
                                    }
                                    devices += IMEI;
                                }
                                // The browser suffix is added to the sUserAgent field itself if
                                // missing, so later requests use the changed value too.
                                if (sUserAgent.endsWith("/SateraitoSecurityBrowser") == false) {
                                    sUserAgent += "/SateraitoSecurityBrowser";
                                }

                                final String Address = sMailAddress; // メールアドレス
                                final String ContextRootURL = context.getString(R.string.root_url);// API用ルートURL
                                final String ApiUrl = context.getString(R.string.install_clientcert_api_url); // API ベースURL（テナント名付け加える）
                                // The ck check value is the MD5 digest of the address, the GMT
                                // date-time obtained by CommonFunction and the md5_key string
                                // resource, joined in that order.
                                final String CK = MD5.digestMd5(Address + CommonFunction.getGMTDateTime(context, ContextRootURL, sUserAgent, 0) + context.getString(R.string.md5_key)); // CK
                                // The domain is the text after the first '@'; for "user@host" that
                                // gives "host". Without an '@', indexOf returns -1, +1 gives 0,
                                // and the whole address is used. A non-empty sDomain overrides it.
                                String Domain = Address.substring((Address.indexOf("@") + 1));// ドメイン(@以降)
                                if (!"".equals(sDomain)) {
                                    if (null != sDomain) {
                                        Domain = sDomain;
                                    }
                                }
                                // The @DOMAIN@ placeholder in the configured API path is replaced
                                // with the domain and the result appended to the root URL.
                                final String URL = ContextRootURL + ApiUrl.replaceAll("@DOMAIN@", Domain); // API URL

                                if (null != proxy) {
                                    if (!"".equals(proxy.getHost()) && !"".equals(proxy.getUser())) {
                                        // Authenticator.setDefault is process-wide, so this answer
                                        // to proxy challenges with the stored proxy user and
                                        // password stays in effect for later java.net connections
                                        // as well.
                                        Authenticator.setDefault(new Authenticator() {

                                            @Override
                                            protected PasswordAuthentication getPasswordAuthentication() {
                                                return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(proxy.getUser(), proxy.getPass().toCharArray()) : null;
                                            }

                                        });
                                    }
                                }

                                OkHttpClient client = new OkHttpClient.Builder()
                                        .build();

                                // The form carries the user id, app id, ck, request code, joined
                                // device ids, app version, platform, JSON output format and the
                                // last known coordinates.
                                FormBody body = new FormBody.Builder()
                                        .add("uid", sMailAddress)
                                        .add("appid", context.getString(R.string.application_id))
                                        .add("ck", CK)
                                        .add("request_code", sRequestCode)
                                        .add("device_distinguish_ids", devices)
                                        .add("app_version", CommonFunction.getVersionCode(MainActivity.this.context))
                                        .add("target_type", "android")
                                        .add("output_format", "JSON")
                                        .add("latitude", sLatitude)
                                        .add("longitude", sLongitude)
                                        .build();

                                Request request = new Request.Builder().url(URL).post(body).header("User-Agent", sUserAgent).build();
                                // enqueue runs the callbacks on an OkHttp worker thread, so every
                                // UI update inside them is posted through a Handler on the main
                                // looper.
                                client.newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, final IOException e) {
                                        // String.valueOf turns a null exception message into the
                                        // text "null" instead of failing.
                                        final String message = String.valueOf(e.getMessage());
                                        Log.d("failure", message);

                                        Handler handler = new Handler(context.getMainLooper());
                                        handler.post(new RunnableWithMessage(message) {
                                            @Override
                                            public void run() {
                                                textErrorMessage(CommonFunction.getLanguae(context, R.string.MAIN_MENU_INSTALL_CLIENTCERT, "MAIN_MENU_INSTALL_CLIENTCERT"),
                                                        CommonFunction.getLanguae(context, R.string.INSTALL_CLIENTCERT_API_FAILED, "INSTALL_CLIENTCERT_API_FAILED") + " " + message);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // The response body is read once, fully, as a string
                                        // before JSON parsing.
                                        String responseJson = response.body().string();

                                        try {
                                            JSONObject jsonObject = new JSONObject(responseJson);
                                            if (jsonObject.getInt("code") == 0) {
                                                user.setId(UserNumber);
                                                // The unique id is saved first because
                                                // onActivityResult for REQUESTCODE_CLIENTCERTINSTALL
                                                // sends it with the INSTALL status.
                                                user.setClientCertUniqueID(jsonObject.getString("unique_id"));
                                                helpers.update(user);
                                                importCertificate(jsonObject);
                                            } else {
                                                Handler handler = new Handler(context.getMainLooper());
                                                // A non-zero code shows the failure dialog; the
                                                // server's msg text is handed to the posted
                                                // runnable.
                                                handler.post(new RunnableWithMessage(jsonObject.getString("msg")) {
                                                    public void run() {
                                                        textErrorMessage(CommonFunction.getLanguae(context, R.string.MAIN_MENU_INSTALL_CLIENTCERT, "MAIN_MENU_INSTALL_CLIENTCERT"),
                                                                CommonFunction.getLanguae(context, R.string.INSTALL_CLIENTCERT_API_FAILED, "INSTALL_CLIENTCERT_API_FAILED") + " " + message);
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {
                                            // JSON errors from parsing or from importCertificate
                                            // land here and show the install-failed dialog.
                                            CommonFunction.GenerateLog(e.getMessage());

                                            Handler handler = new Handler(context.getMainLooper());
                                            handler.post(new RunnableWithMessage(e.getMessage()) {
                                                public void run() {
                                                    textErrorMessage(CommonFunction.getLanguae(context, R.string.MAIN_MENU_INSTALL_CLIENTCERT, "MAIN_MENU_INSTALL_CLIENTCERT"),
                                                            CommonFunction.getLanguae(context, R.string.INSTALL_CLIENTCERT_API_FAILED, "INSTALL_CLIENTCERT_API_FAILED") + " " + message);
                                                }
                                            });
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                // Exceptions while building the request are raised on the main
                                // thread, so their message is shown directly without posting.
                                CommonFunction.GenerateLog(e.getMessage());
                                textErrorMessage(CommonFunction.getLanguae(context, R.string.MAIN_MENU_INSTALL_CLIENTCERT, "MAIN_MENU_INSTALL_CLIENTCERT"), e.getMessage());
                            }
                        }
                    }
                });
    }

    /**
     * Builds a KeyChain install intent from the JSON reply: a readable alias taken from
     * certificate_subject, the base64-decoded certificate bytes, and the certificate_kind field
     * choosing certificate or PKCS#12. The result comes back to onActivityResult under
     * REQUESTCODE_CLIENTCERTINSTALL.
     */
    private void importCertificate(JSONObject jsonObject) throws JSONException {
        try {
            String certificateAlias = "";
            if (jsonObject.has("certificate_subject") && !"".equals(jsonObject.getString("certificate_subject"))) {
                // Spaces after commas and around '=' are removed, and the DC and OU parts are cut
                // off before the alias is built. For example "CN=user1, O=org.test, OU=unit,
                // DC=test" becomes "CN=user1,O=org.test,OU=unit,DC=test", then
                // "CN=user1,O=org.test", and the next step turns it into "user1_org_test".
                String certificateSubject = jsonObject.getString("certificate_subject").replaceAll(", ", ",").replace(" =", "=").replace("= ", "=");
                int indexDC = certificateSubject.indexOf("DC=");
                // The cut happens only when DC= is not at the start; indexDC - 1 also drops the
                // comma before it. Everything after the first DC= is discarded, whatever follows
                // it.
                if (indexDC > 0) {
                    certificateSubject = certificateSubject.substring(0, indexDC - 1);
                }
                int indexOU = certificateSubject.indexOf("OU=");
                if (indexOU > 0) {
                    certificateSubject = certificateSubject.substring(0, indexOU - 1);
                }
                // "CN=" is removed, ",O=" becomes "_" and every dot becomes "_".
                certificateAlias = certificateSubject.replace("CN=", "").replace(",O=", "_").replace(".", "_");
            }

            // The certificate field is base64 text; decoding failures are not JSONExceptions and
            // propagate to the caller.
            byte[] Certificateimport = Base64.decode(jsonObject.getString("certificate"), Base64.DEFAULT);

            Intent intent = KeyChain.createInstallIntent();
            // "cer" is installed as a bare certificate; any other kind is treated as a PKCS#12
            // bundle.
            if ("cer".equals(jsonObject.getString("certificate_kind"))) {
                intent.putExtra(KeyChain.EXTRA_CERTIFICATE, Certificateimport);
            } else {
                intent.putExtra(KeyChain.EXTRA_PKCS12, Certificateimport);
            }
            // Without a subject, no name is suggested and the system installer asks for one.
            if (!"".equals(certificateAlias)) {
                intent.putExtra(KeyChain.EXTRA_NAME, certificateAlias);
            }
            startActivityForResult(intent, REQUESTCODE_CLIENTCERTINSTALL);
        } catch (JSONException e) {
            // JSON errors are rethrown unchanged, so the onResponse catch shows the install-failed
            // dialog.
            throw e;
        }
    }

    /**
     * Requires a default account and at least one device identifier, then fetches profile
     * information on a new thread; the follow-up dialogs are opened from that thread's posted
     * results.
     */
    private void DeviceRegistClicked() {
        try {
            if ("".equals(sMailAddress)) {
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(CommonFunction.getLanguae(this, R.string.MAIN_MENU_DEVICE_RESIST, "MAIN_MENU_DEVICE_RESIST")).setMessage(CommonFunction.getLanguae(this, R.string.MAIL_ENPTY, "MAIL_ENPTY")).setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), null).setNegativeButton(null, null).setCancelable(false).show();
            } else {
                final String macAddress = CommonFunction.getMacAddress(this);
                final String UUID = CommonFunction.getUUID(this);
                // Code 4 passed to getIMEI matches the case in onRequestPermissionsResult that
                // calls this method again.
                String imei_permission = CommonFunction.getIMEI(this, 4, true);
                final String IMEI = imei_permission == null ? "" : imei_permission;
                if ("".equals(macAddress) && "".equals(UUID) && "".equals(IMEI)) {
                    MacAddressErrorMessage();
                    return;
                }
                // The handler must exist on the main thread before callGetProfileInfoAPI posts
                // through it.
                handler = new Handler();
                new Thread(new Runnable() {
                    public void run() {
                        callGetProfileInfoAPI();
                    }
                }).start();
            }
        } catch (Exception e) {
            CommonFunction.GenerateLog(e.getMessage());
        }
    }

    /**
     * Runs on the thread started by DeviceRegistClicked. "0" leads on to the registration
     * confirmation, "9" and unknown codes show errors, and 407 or "1565" open the proxy or SSL
     * dialogs.
     */
    private void callGetProfileInfoAPI() {
        //プロフィール情報取得
        try {
            get_profile_info = new GetProfileInfoAPI(this);
            get_profile_info.setUid(sMailAddress, sDomain, sUserAgent);
            get_profile_info.setUserAgent(sUserAgent);
            final String strResult[] = get_profile_info.ApiRequest(proxy);
            Log.d("", "strResult:" + strResult[0]);
            Log.d("", "strResult:" + strResult[1]);
            // For result "1" only AlertMessage is reached; no dialog is opened from this branch.
            if ("1".equals(strResult[0])) {
                handler.post(new Runnable() {
                    public void run() {
                        AlertMessage("Result:" + strResult[0], strResult[1]);
                    }
                });

            } else if ("9".equals(strResult[0])) {
                handler.post(new Runnable() {
                    public void run() {
                        GetPref();
                        if (!"".equals(strResult[0])) {
                            //つうしんエラー
                            textErrorMessage(CommonFunction.getLanguae(MainActivity.this, R.string.SIGN_IN_INFO, "SIGN_IN_INFO"), CommonFunction.getLanguae(MainActivity.this, R.string.ERROR_DEVICE_RESIST, "ERROR_DEVICE_RESIST"));
                            AlertMessage("Result:" + strResult[0], strResult[1]);
                        }
                    }
                });
            } else if ("0".equals(strResult[0])) {
                handler.post(new Runnable() {
                    public void run() {

                        // 承認申請画面の表示有無
                        String sApplyConfirmMessage;
                        CustomApplyMessageInfo customApplyMessageInfo = get_profile_info.getCustomApplyMessageInfo();
                        // Without custom apply text the default confirmation text is shown; with
                        // it, the trimmed custom message is used, and an empty result skips the
                        // confirmation and goes straight to the comment form.
                        if (customApplyMessageInfo.getIsCustomApplyActive() == false) {
                            sApplyConfirmMessage = CommonFunction.getLanguae(MainActivity.this, R.string.DEVICE_RESIST_MESSAGE, "DEVICE_RESIST_MESSAGE");
                        } else {
                            sApplyConfirmMessage = customApplyMessageInfo.getMessage().trim();
                        }

                        //承認申請確認画面を表示
                        if ("".equals(sApplyConfirmMessage) == false) {
                            // Register opens the comment form or the custom apply screen; Cancel
                            // ends the registration there.
                            new AlertDialog.Builder(MainActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(CommonFunction.getLanguae(MainActivity.this, R.string.MAIN_MENU_DEVICE_RESIST, "MAIN_MENU_DEVICE_RESIST")).setMessage(sApplyConfirmMessage).setCancelable(false).setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_REGIST, "DAIALOG_BUTTON_REGIST"), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    showApplyCommentInputForm();
                                }
                            }).setNegativeButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
                                // Cancel ボタンクリック処理
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                        } else {
                            showApplyCommentInputForm();
                        }
                    }
                });
            } else {
                handler.post(new Runnable() {
                    public void run() {
                        Log.d("", "ApiRequest:strResult[0]:" + strResult[0]);
                        if ("407".equals(strResult[0])) {
                            // A 407 here leads, after the proxy is saved, to passCheck and so to a
                            // login, not back to registration.
                            ProxySetting(Login_Proxy_Setting);
                        } else if ("1565".equals(strResult[0])) {
                            // Menu_Proxy_Setting makes SSLSetting's Continue restart
                            // DeviceRegistClicked from its first step.
                            SSLSetting(strResult[1], Menu_Proxy_Setting);
                        } else {
                            GetPref();
                            //つうしんエラー
                            textErrorMessage(CommonFunction.getLanguae(MainActivity.this, R.string.SIGN_IN_INFO, "SIGN_IN_INFO"), CommonFunction.getErrStatusCode(strResult[0], getBaseContext()));
                            AlertMessage("Result:" + strResult[0], strResult[1]);
                        }
                    }
                });
            }


        } catch (Exception e) {
            CommonFunction.GenerateLog(e.getMessage());
        }
        // Called whether or not a progress dialog exists; DeviceRegistClicked does not create one
        // before this thread.
        CommonFunction.DeleteProgressDialog();
    }

    /**
     * Uses the profile fetched just before: with no custom form, comment dialog 0 collects the
     * comment and registration follows; with a custom form, AccessApplyActivity receives the form
     * info and returns the comment through REQUESTCODE_ACCESS_APPLY.
     */
    private void showApplyCommentInputForm() {
        CustomApplyFormInfo customApplyFormInfo = get_profile_info.getCustomApplyFormInfo();
        // As in RequestClientCertClicked, the positive listener is replaced after showing, so an
        // empty comment keeps the dialog open.
        if (customApplyFormInfo.getIsCustomApplyActive() == false) {
            showDialog(0);
            dlgComment.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!"".equals(editComment.getText().toString())) {
                        sApplyComment = editComment.getText().toString();
                        removeDialog(0);
                        setPassWordAndDeviceRegist();
                    }
                }
            });
        } else {
            // The form info object is passed as an intent extra for AccessApplyActivity to build
            // its fields from.
            Intent intent = new Intent(MainActivity.this, AccessApplyActivity.class);
            intent.putExtra("custom_apply_form_info", customApplyFormInfo);
            startActivityForResult(intent, REQUESTCODE_ACCESS_APPLY);
        }
    }


    private void AccountListClicked() {
        try {
            Intent intent = new Intent(this, AccountListActivity.class);
            startActivity(intent);

        } catch (Exception e) {
            CommonFunction.GenerateLog(e.getMessage());
        }
    }

    /**
     * Shows the device identifiers in an editable text box. A null IMEI result returns without any
     * dialog, and code 3 in onRequestPermissionsResult calls this method again. All three
     * identifiers empty shows the error dialog instead.
     */
    private void MacAddress() {
        String macAddress = CommonFunction.getMacAddress(this);
        String UUID = CommonFunction.getUUID(this);
        //端末識別ID（IMEI)

        String imei_permission = CommonFunction.getIMEI(this, 3, false);
        // Only null stops the method here; an empty IMEI string still continues to the checks
        // below.
        if (imei_permission == null) {
            return;
        }
        final String IMEI = imei_permission;
        if ("".equals(macAddress) && "".equals(UUID) && "".equals(IMEI)) {
            MacAddressErrorMessage();
        } else {
            //端末識別IDが取得できた場合
            String sTitle = CommonFunction.getLanguae(this, R.string.DEVICE_DISTINGUISH_ID_TITLE, "DEVICE_DISTINGUISH_ID_TITLE");
            //端末識別ID
            String sMessage = "";
            // Non-empty identifiers are joined with newlines in the order MAC, UUID, IMEI.
            if (!"".equals(macAddress)) {
                sMessage += macAddress;
            }
            if (!"".equals(UUID)) {
                if (!"".equals(sMessage)) {
                    sMessage += "\n";
                }
                sMessage += UUID;
            }
            if (!"".equals(IMEI)) {
                if (!"".equals(sMessage)) {
                    sMessage += "\n";
                }
                sMessage += IMEI;
                // The alternative title is used whenever an IMEI is part of the list.
                sTitle = CommonFunction.getLanguae(this, R.string.DEVICE_DISTINGUISH_ID_TITLE2, "DEVICE_DISTINGUISH_ID_TITLE2");
            }

            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle(sTitle);
            final View view = LayoutInflater.from(this).inflate(R.layout.input_dialog, null);
            final EditText editText = view.findViewById(R.id.editText);
            // The identifiers go into an EditText rather than a plain message, so the text can be
            // selected.
            editText.setText(sMessage);
            ad.setView(view);

            ad.setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            ad.setCancelable(false);
            ad.show();
        }
    }

    /**
     * Chooses the password for registration: with no saved password, a prompt asks for one and
     * repeats on empty input, and isPasswordInputDirectly becomes true; with a saved password,
     * registration starts at once with the flag false. run() relies on this flag.
     */
    private void setPassWordAndDeviceRegist() {
        if ("".equals(sPassword)) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle(CommonFunction.getLanguae(this, R.string.PASSWORD_IMPUT_TITLE, "PASSWORD_IMPUT_TITLE"));
            final View view = LayoutInflater.from(this).inflate(R.layout.input_dialog, null);
            final EditText editText = view.findViewById(R.id.editText);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ad.setView(view);

            ad.setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (!"".equals(editText.getText().toString())) {
                        // The flag lets run() reopen this prompt when registration fails with
                        // PASSWORD_FAILED.
                        isPasswordInputDirectly = true;
                        DeviceRegist(editText.getText().toString());
                    } else {
                        setPassWordAndDeviceRegist();
                    }

                }
            });
            ad.setNegativeButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), null);
            ad.setCancelable(false);
            ad.show();
        } else {
            isPasswordInputDirectly = false;
            DeviceRegist(sPassword);
        }
    }
    /**
     * Saves the account, reloads it with GetPref (which resets sPassword to the stored value or
     * ""), falls back to the given password when nothing is stored, and starts run() on a new
     * thread with a fresh main-thread handler.
     */
    private void DeviceRegist(String password) {
        try {
            user.setId(UserNumber);
            helpers.update(user);
            // GetPref must run before the check below, because it decides whether a stored
            // password exists.
            GetPref();
            //保存されたパスワードがない場合は入力値を使う
            if("".equals(sPassword)){
                sPassword=password;
            }
            CommonFunction.CreateProgressDialog(CommonFunction.getLanguae(MainActivity.this, R.string.PROGRESS_BER_AUTH, "PROGRESS_BER_AUTH"), MainActivity.this);
            handler = new Handler();
            //デバイス登録処理のThreadの起動
            thread = new Thread(this);
            // The thread executes this activity's run(), which reads the fields set above.
            thread.start();
        } catch (Exception e) {
            CommonFunction.GenerateLog(e.getMessage());
        }
    }

    /**
     * Menu path for setting a lock code: exactly 4 characters are required before
     * createLockCodeConfirmation asks for the same code again. A wrong length only shows an error
     * and leaves no dialog open to retry.
     */
    private void createLockCode() {
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(CommonFunction.getLanguae(this, R.string.MAIN_MENU_LOCK, "MAIN_MENU_LOCK"))
                .setMessage(CommonFunction.getLanguae(this, R.string.PASS_NEW_MESSAGE, "PASS_NEW_MESSAGE"))
                .setView(editText)
                .setCancelable(false)
                .setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // For example "12345" shows ERROR_LOCK; "abcd" passes, since only the
                        // length is checked.
                        if (4 != editText.getText().toString().length()) {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(CommonFunction.getLanguae(MainActivity.this, R.string.INPUT_ERR, "INPUT_ERR"))
                                    .setMessage(CommonFunction.getLanguae(MainActivity.this, R.string.ERROR_LOCK, "ERROR_LOCK"))
                                    .setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        } else {
                            createLockCodeConfirmation(editText.getText().toString());
                        }
                    }
                })
                .setNegativeButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        final AlertDialog alertDialog = builder.create();
        // When the field gains focus, the dialog's window is set to keep the keyboard visible.
        editText.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Saves the code only when the second entry matches. Besides security-code slot 0, the root
     * URL is stored under "SaveString". A mismatch shows an error, and nothing is saved.
     */
    private void createLockCodeConfirmation(final String securityCode) {
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(CommonFunction.getLanguae(this, R.string.MAIN_MENU_LOCK, "MAIN_MENU_LOCK"))
                .setMessage(CommonFunction.getLanguae(this, R.string.PASS_MESSAGE_MORE, "PASS_MESSAGE_MORE"))
                .setView(editText)
                .setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (editText.getText().toString().equals(securityCode)) {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(CommonFunction.getLanguae(MainActivity.this, R.string.LOCK_COMPLETE, "LOCK_COMPLETE"))
                                    .setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString(MainActivity.this.getResources().getStringArray(R.array.preference_ary_security_code)[0], editText.getText().toString());
                            // The chained commit writes both values at once; the commit on the
                            // next line then has nothing left to write.
                            editor.putString("SaveString", context.getString(R.string.root_url)).commit();
                            editor.commit();
                        } else {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(CommonFunction.getLanguae(MainActivity.this, R.string.INPUT_ERR, "INPUT_ERR"))
                                    .setMessage(CommonFunction.getLanguae(MainActivity.this, R.string.ERROR_LOCK_MORE, "ERROR_LOCK_MORE"))
                                    .setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                    }
                })
                .setNegativeButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false);

        final AlertDialog alertDialog = builder.create();
        editText.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * After the user confirms, the completion dialog is shown and then the stored code is set to
     * "", which makes onPrepareOptionsMenu hide the delete item and onCreate skip the lock prompt.
     */
    private void deleteLockCode() {
        new AlertDialog.Builder(this)
                .setTitle(CommonFunction.getLanguae(this, R.string.MAIN_MENU_LOCK_DELETE, "MAIN_MENU_LOCK_DELETE"))
                .setMessage(CommonFunction.getLanguae(this, R.string.LOCK_DELETE_MESSAGE, "LOCK_DELETE_MESSAGE"))
                .setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //削除完了
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(CommonFunction.getLanguae(MainActivity.this, R.string.LOCK_DELETE_TITLE, "LOCK_DELETE_TITLE"))
                                .setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setCancelable(false)
                                .show();
                        SharedPreferences.Editor editor = pref.edit();
                        // The root URL is written under "SaveString" here as well, just as when a
                        // code is created.
                        editor.putString(MainActivity.this.getResources().getStringArray(R.array.preference_ary_security_code)[0], "");
                        editor.putString("SaveString", context.getString(R.string.root_url)).commit();
                        editor.commit();
                    }
                })
                .setNegativeButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Shown whenever no MAC address, UUID or IMEI could be read.
     */
    private void MacAddressErrorMessage() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(CommonFunction.getLanguae(this, R.string.MAC_ADDRESS_TITLE, "MAC_ADDRESS_TITLE"));
        String message = CommonFunction.getLanguae(this, R.string.ERROR_MAC_ADDRESS, "ERROR_MAC_ADDRESS");
        //メッセージ表示
        ad.setMessage(message);
        ad.setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        ad.setCancelable(false);
        Dialog dialog = ad.create();
        dialog.show();
    }

    private void AlertMessage(String result, String message) {
    }

    /**
     * Asks for a new password after inner code "0" or "1", adding ErrorMessage after a blank line
     * when it is set. A non-empty entry goes to PasswordExpireConf, an empty one shows an error,
     * and Cancel clears sNewPassword.
     */
    private void PasswordExpire() {
        String message = CommonFunction.getLanguae(this, R.string.API_ERR_PASSWORD_NEW, "API_ERR_PASSWORD_NEW");
        if (!"".equals(ErrorMessage)) message += "\n\n＊" + ErrorMessage;
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(CommonFunction.getLanguae(this, R.string.API_ERR_PASSWORD_EXPIRE, "API_ERR_PASSWORD_EXPIRE"))
                .setMessage(message)
                .setView(editText)
                .setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // sNewPassword is set before the confirmation so that PasswordExpireConf
                        // can compare against it.
                        if (!"".equals(editText.getText().toString())) {
                            sNewPassword = editText.getText().toString();
                            PasswordExpireConf();
                        } else {
                            sNewPassword = "";
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(CommonFunction.getLanguae(MainActivity.this, R.string.INPUT_ERR, "INPUT_ERR"))
                                    .setMessage(CommonFunction.getLanguae(MainActivity.this, R.string.INPUT_ERR_PASSWORD_EMPTY, "INPUT_ERR_PASSWORD_EMPTY"))
                                    .setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                    }
                })
                .setNegativeButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing it means any later ApiSetting sends a plain login with no
                        // password change.
                        sNewPassword = "";
                    }
                })
                .setCancelable(false);

        final AlertDialog alertDialog = builder.create();
        editText.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Second entry for the new password: a match resends login through ApiSetting with
     * sNewPassword set, and callLoginAPI then encrypts and stores it on success. A mismatch or
     * Cancel clears sNewPassword and ends the change.
     */
    private void PasswordExpireConf() {
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(CommonFunction.getLanguae(this, R.string.API_ERR_PASSWORD_EXPIRE, "API_ERR_PASSWORD_EXPIRE"))
                .setMessage(CommonFunction.getLanguae(this, R.string.API_ERR_PASSWORD_NEW_MORE, "API_ERR_PASSWORD_NEW_MORE"))
                .setView(editText)
                .setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // On a match ApiSetting is called from the dialog, on the main thread, and
                        // the request runs on a new thread.
                        if (sNewPassword.equals(editText.getText().toString())) {
                            ApiSetting();
                        } else {
                            sNewPassword = "";
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(CommonFunction.getLanguae(MainActivity.this, R.string.INPUT_ERR, "INPUT_ERR"))
                                    .setMessage(CommonFunction.getLanguae(MainActivity.this, R.string.API_ERR_PASSWORD_FAILED_title, "API_ERR_PASSWORD_FAILED_title"))
                                    .setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                    }
                })
                .setNegativeButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sNewPassword = "";
                    }
                })
                .setCancelable(false);

        final AlertDialog alertDialog = builder.create();
        editText.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Prompts for the two-factor code, adding a reason after a blank line when one is given, and
     * resends login with the code in Two_Auth_Code. Empty input is sent as it is, and Cancel ends
     * the login there.
     */
    private void TwoAuth(String message) {
        String STRING_MESSAGE = CommonFunction.getLanguae(this, R.string.API_ERR_TWO_AUTH_MESSAGE, "API_ERR_TWO_AUTH_MESSAGE");
        if (!"".equals(message)) STRING_MESSAGE += "\n\n＊" + message;
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(CommonFunction.getLanguae(MainActivity.this, R.string.API_ERR_TWO_AUTH_TITLE, "API_ERR_TWO_AUTH_TITLE"))
                .setMessage(STRING_MESSAGE)
                .setView(editText)
                .setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //二段階認証コード
                        Two_Auth_Code = editText.getText().toString();
                        // Two_Auth_Code survives GetPref, so the retry carries it; the next press
                        // of the login button clears it.
                        ApiSetting();
                    }
                })
                .setNegativeButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false);

        final AlertDialog alertDialog = builder.create();
        editText.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Builds the two managed dialogs with null positive listeners; callers attach their own
     * listener to the positive button after showDialog. The EditText fields are rebound every time
     * a dialog is built.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        switch (id) {
            // Request-code dialog for certificate install; tbxRequestCode points at the field of
            // the most recently built instance.
            case DLG_RequestCode_ID:
                View v2 = LayoutInflater.from(this).inflate(R.layout.input_requestcode, null);
                tbxRequestCode = v2.findViewById(R.id.a1_request_code);

                // リクエストコード入力ダイアログ
                builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle(CommonFunction.getLanguae(this, R.string.INPUT_REQUEST_CODE_TITLE, "INPUT_REQUEST_CODE_TITLE"));
                builder.setView(v2);
                builder.setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_INSTALL, "DIALOG_BUTTON_INSTALL"), null);
                builder.setNegativeButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), null);
                builder.setCancelable(false);
                dlgRequestCode = builder.create();
                return dlgRequestCode;

            // Comment dialog used both for the certificate request and for device registration.
            case 0:
                View v = LayoutInflater.from(this).inflate(R.layout.input_comment, null);
                editComment = v.findViewById(R.id.a1_edit_comment);

                // 申請コメント入力ダイアログ
                builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle(CommonFunction.getLanguae(this, R.string.DEVICE_RESIST_COMMENT_TITLE, "DEVICE_RESIST_COMMENT_TITLE"));
                builder.setView(v);
                builder.setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_REGIST, "DAIALOG_BUTTON_REGIST"), null);
                builder.setNegativeButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), null);
                builder.setCancelable(false);
                dlgComment = builder.create();
                return dlgComment;

            default:
                // Unknown ids return null, and the framework then shows nothing.
                return null;
        }
    }

    /**
     * Credential dialog for the stored proxy. It reloads the proxy first, lets the user edit user
     * and password (or shows them read-only from the menu when proxyCheck() is true), saves
     * through Proxydb on OK, and resumes a flow. Login_Proxy_Setting resumes with passCheck,
     * Application_proxy_Setting with device registration, and Menu_Proxy_Setting with
     * CompletionDialog.
     */
    private void ProxySetting(final int type_setting) {
        // Reloading first makes the dialog show what Proxydb currently holds, not a copy read
        // earlier.
        ProxyRefresh();
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        // Layout
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        //クリアーボタン
        Drawable dRight;
        // The theme-aware getDrawable overload exists only from API 21; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dRight = getResources().getDrawable(R.drawable.ic_action_delete, getTheme());
        } else {
            dRight = getResources().getDrawable(R.drawable.ic_action_delete);
        }

        LinearLayout name_layout = new LinearLayout(this);
        name_layout.setOrientation(LinearLayout.VERTICAL);

        TextView textViewUser = new TextView(this); // ユーザー名の表記
        textViewUser.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        textViewUser.setHeight(TextView_Height);
        textViewUser.setText(CommonFunction.getLanguae(this, R.string.PROXY_USER, "PROXY_USER"));

        final EditText editTextPopupUserName = new EditText(this); // ユーザー名の入力
        editTextPopupUserName.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        editTextPopupUserName.setInputType(InputType.TYPE_CLASS_TEXT);
        editTextPopupUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, dRight, null);

        LinearLayout pass_layout = new LinearLayout(this);
        pass_layout.setOrientation(LinearLayout.VERTICAL);

        TextView textViewPass = new TextView(this); // パスワードの表記
        textViewPass.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        textViewPass.setHeight(TextView_Height);
        textViewPass.setText(CommonFunction.getLanguae(this, R.string.PROXY_PASSWORD, "PROXY_PASSWORD"));

        final EditText editTextPopupPass = new EditText(this);
        editTextPopupPass.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        editTextPopupPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editTextPopupPass.setCompoundDrawablesWithIntrinsicBounds(null, null, dRight, null);

        // Stored credentials are filled in only when proxyCheck() returns false.
        if (false == proxy.proxyCheck()) {
            editTextPopupUserName.setText(proxy.getUser());
            editTextPopupPass.setText(proxy.getPass());
        }

        //メニューからでプロキシ設定が無い場合は入力不可
        if (type_setting == Menu_Proxy_Setting && proxy.proxyCheck()) {
            // From the menu, when proxyCheck() is true, both fields are disabled and get no clear
            // button, and the message switches to the not-set text.
            editTextPopupUserName.setEnabled(false);
            editTextPopupPass.setEnabled(false);
        } else {
            editTextPopupUserName.setEnabled(true);
            editTextPopupPass.setEnabled(true);
            setEditTextClean(editTextPopupUserName, dRight);
            setEditTextClean(editTextPopupPass, dRight);
        }
        // Layout設定
        name_layout.addView(textViewUser);
        name_layout.addView(editTextPopupUserName);
        pass_layout.addView(textViewPass);
        pass_layout.addView(editTextPopupPass);

        layout.addView(name_layout);
        layout.addView(pass_layout);

        ad.setTitle(CommonFunction.getLanguae(this, R.string.PROXY_TITLE, "PROXY_TITLE")); //TITLE=プロキシ設定

        // From the menu, proxyCheck() true selects the not-set text; every other case shows the
        // host and port with the menu message.
        ad.setMessage(type_setting==Menu_Proxy_Setting?
                (proxy.proxyCheck()?
                        CommonFunction.getLanguae(this, R.string.PROXY_MENU_MESSAGE_NOT_SETTING, "PROXY_MENU_MESSAGE_NOT_SETTING"):
                        CommonFunction.getLanguae(this, R.string.PROXY_HOST, "PROXY_HOST") + proxy.getHost() + CommonFunction.getLanguae(this, R.string.PROXY_PORT, "PROXY_PORT") + proxy.getPort() + CommonFunction.getLanguae(this, R.string.PROXY_MENU_MESSAGE, "PROXY_MENU_MESSAGE")):

        CommonFunction.getLanguae(this, R.string.PROXY_HOST, "PROXY_HOST") + proxy.getHost() + CommonFunction.getLanguae(this, R.string.PROXY_PORT, "PROXY_PORT") + proxy.getPort() + CommonFunction.getLanguae(this, R.string.PROXY_MENU_MESSAGE, "PROXY_MENU_MESSAGE"));
        ad.setView(layout);
        ad.setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_OK, "DAIALOG_BUTTON_OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The typed values replace the user and password in the loaded proxy object; host
                // and port stay as loaded.
                proxy.setUser(editTextPopupUserName.getText().toString());
                proxy.setPass(editTextPopupPass.getText().toString());
                proxydb = new Proxydb(MainActivity.this);
                // insertorUpdate saves the edited proxy, the helper is closed right away, and
                // ProxyRefresh reads the saved state back.
                proxydb.insertorUpdate(proxy);
                proxydb.close();
                ProxyRefresh();
                if (type_setting == Login_Proxy_Setting) {
                    passCheck();
                } else if (type_setting == Application_proxy_Setting) {
                    setPassWordAndDeviceRegist();
                } else if (type_setting == Menu_Proxy_Setting) {
                    CompletionDialog();
                }
            }
        });
        ad.setNegativeButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        ad.setCancelable(false);
        ad.show();
    }

    public void CompletionDialog() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        //TITLE=プロキシ設定
        ad.setTitle(CommonFunction.getLanguae(this, R.string.PROXY_TITLE, "PROXY_TITLE"));
        //更新完了メッセージ（OK設定）
        ad.setMessage(CommonFunction.getLanguae(this, R.string.PROXY_COMPLETE_MESSAGE, "PROXY_COMPLETE_MESSAGE"));
        ad.setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_OK, "DAIALOG_BUTTON_OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        ad.setCancelable(false);
        Dialog dialog = ad.create();
        dialog.show();
    }

    //右テキストボタンのタッチリスナーをセットする
    public void setEditTextClean(final EditText textField, final Drawable dRight) {
        // Turns the right-hand drawable into a clear button. On ACTION_UP inside its band the text
        // is cleared and the event is changed to ACTION_CANCEL; returning false lets normal touch
        // handling continue.
        textField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (dRight != null) {
                        Rect bounds = dRight.getBounds();
                        final int x = (int) event.getX();
                        final int y = (int) event.getY();
                        // The band is checked horizontally from getRight() minus the drawable
                        // width up to getRight() minus the right padding, and vertically inside
                        // the padding. For example, with getRight() 600, a 40 px drawable and 20
                        // px padding, x must be between 560 and 580.
                        if (x >= (textField.getRight() - bounds.width()) &&
                                x <= (textField.getRight() - textField.getPaddingRight()) &&
                                y >= textField.getPaddingTop() && y <= (textField.getHeight() - textField.getPaddingBottom())) {
                            textField.setText("");
                            // Changing the action to cancel keeps the EditText from treating this
                            // touch as a normal tap.
                            event.setAction(MotionEvent.ACTION_CANCEL);//use is cancelled.
                        }
                    }
                }
                return false;
            }
        });
    }

    private void ProxyRefresh() {
        proxy = new ProxyInformation();
        proxydb = new Proxydb(this);
        // proxy ends as whatever selectAll returns; the object created just above is replaced.
        proxy = proxydb.selectAll();
        proxydb.close();
    }

    /**
     * Shown from onCreate when the application object's forced flag is set; closing it has no
     * other effect.
     */
    public void ForcedTerminalDialog() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        //強制終了のタイトル
        ad.setTitle(CommonFunction.getLanguae(this, R.string.ERROR_FORCED_TERMINATION, "ERROR_FORCED_TERMINATION"));
        //強制終了のメッセージ
        ad.setMessage(CommonFunction.getLanguae(this, R.string.ERROR_FORCED_TERMINATION_MESSAGE, "ERROR_FORCED_TERMINATION_MESSAGE"));
        ad.setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        ad.setCancelable(false);
        Dialog dialog = ad.create();
        dialog.show();
    }

    private void InfoSetting() {
        Intent intent = new Intent(this, InfoView.class);
        Bundle bundle = new Bundle();
        // The intent carries an empty Bundle; InfoView gets no parameters.
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * WebView client for the certificate-selection page in getClientCertificate. Most callbacks
     * only log, and the API 21 overloads forward to the older string-based ones.
     * Client-certificate requests are answered from the Android KeyChain.
     */
    private class ClientCertificateWebClient extends WebViewClient {
        @Override
        @Deprecated
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("", "shouldOverrideUrlLoading");
            return super.shouldOverrideUrlLoading(view, url);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload forwards the URL string to the older overload, so both
            // paths behave the same.
            return shouldOverrideUrlLoading(view, (request.getUrl()).toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d("", "onPageStarted");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("", "onPageFinished");
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Log.d("", "onLoadResource");
        }

        /*
         * エラー時に呼び出される
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d("", "onReceivedError");
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The API 21 error callback is reduced to code, description and URL and passed to the
            // older overload, which only logs.
            onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), (request.getUrl()).toString());
        }

        @Override
        @Deprecated
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Log.d("", "shouldInterceptRequest");
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Log.d("", "shouldInterceptRequest");
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            Log.d("", "onReceivedHttpAuthRequest");
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            Log.d("", "onScaleChanged");
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d("", "onReceivedSslError");
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedClientCertRequest(final WebView view, final ClientCertRequest request) {
            Log.e("ClientCertRequest", "===> certificate required!");
            KeyChain.choosePrivateKeyAlias( // ① エイリアスの選択
                    MainActivity.this, // アクティビティ
                    new KeyChainAliasCallback() { // ② コールバック
                        @Override
                        public void alias(final String alias) {
                            Log.v(this.getClass().getSimpleName(), "===>Key alias is: " + alias);
                            // the user cancelled the chooser
                            if (alias == null) {
                                // A cancelled chooser cancels the WebView request, so the page
                                // receives no certificate.
                                request.cancel();
                                return;
                            }
                            // The private key and full certificate chain stored under the chosen
                            // alias are read from KeyChain and handed to the request; a KeyChain
                            // failure or an interruption makes the request continue without a
                            // certificate.
                            try {
                                // 秘密鍵(PrivateKey)の取得
                                PrivateKey privateKey = KeyChain.getPrivateKey(
                                        MainActivity.this, // アクティビティ
                                        alias); // エイリアス

                                // 証明書の取得
                                X509Certificate[] certificateChain = KeyChain.getCertificateChain(
                                        MainActivity.this, // アクティビティ
                                        alias); // エイリアス

                                Log.v(this.getClass().getSimpleName(), "===>Getting Private Key Success!");

                                // プライベートキー, 証明書をサーバに通知する(WebViewのメソッド)
                                request.proceed(privateKey, certificateChain);

                            } catch (final KeyChainException e) {
                                Log.e(this.getClass().getSimpleName(), "" + e);
                                request.ignore();
                            } catch (final InterruptedException e) {
                                Log.e(this.getClass().getSimpleName(), "" + e);
                                request.ignore();
                            }
                        }
                    },
                    new String[]{"RSA",}, // キータイプ
                    null, //
                    null, // ホスト
                    -1, // ポート番号(指定なしは-1)
                    null); // エイリアス
        }

    }

    /**
     * Lets the user select a client certificate in a WebView while a background thread polls
     * ClientCertificateAPI. When polling ends, the normal layout returns, and on success the
     * certificate details are stored and login resent. AUTHCHECK "1" marks the login as
     * client-auth "ACTIVE".
     */
    private void getClientCertificate(final String AUTHCHECK, final String tenantName) {

        // One-element arrays let the polling thread, the cancel button and the posted runnable
        // share results through final references.
        final String[] title = new String[1];
        final String[] message = new String[1];
        // The API object receives the current proxy at construction, so later proxy edits do not
        // reach this polling.
        final ClientCertificateAPI client = new ClientCertificateAPI(this, proxy);
        client.setUid(sMailAddress, sDomain, tenantName, sUserAgent);
        String webURL = client.getClientCertificateUrl();

        //パスワード入力画面からクライアントWebViewへ遷移
        topLinearLayout.setVisibility(View.GONE);
        // The login screen is hidden and the certificate WebView shown until polling ends.
        footerLinearLayout.setVisibility(View.GONE);
        clientWebViewLinearLayout.setVisibility(View.VISIBLE);

        //取得したWebviewにセット
        final WebView webview = findViewById(R.id.client_webview);

        //クッキーの生成を許可する
        try {
            CookieManager.getInstance().setAcceptCookie(true);
        } catch (AndroidRuntimeException e) {

        }
        //キャッシュをクリア
        webview.clearHistory();
        // History, cache and stored SSL decisions are cleared so the page loads fresh.
        webview.clearCache(true);
        webview.clearSslPreferences();

        final Button cancel = findViewById(R.id.button_cancel);
        // Cancel stops the loop after the request in progress and marks the title "CANCEL", which
        // restores the layout without a dialog.
        cancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                keepClientPolling = false;
                title[0] = "CANCEL";
            }
        });

        Log.d("", "webURL:" + webURL);
        // The client's onReceivedClientCertRequest answers certificate prompts from this page
        // through KeyChain.
        webview.setWebViewClient(new ClientCertificateWebClient());
        webview.loadUrl(webURL);

        keepClientPolling = true;
        // Created on the main thread before the poller starts, because the final post from the
        // poller goes through it.
        handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                while (keepClientPolling) {
                    // ApiRequest blocks, so each pass sends one request and waits for its answer.
                    String[] ret = client.ApiRequest();
                    // Result "1" ends polling with the API's error message; "9" with the returned
                    // message; "0" with an empty title, meaning success; any other code with a
                    // status-code message. Only "2" continues.
                    if ("1".equals(ret[0])) {
                        keepClientPolling = false;
                        title[0] = CommonFunction.getLanguae(MainActivity.this, R.string.CLIENT_CERTIFICATE_TITLE, "CLIENT_CERTIFICATE_TITLE");
                        message[0] = client.getErrorMessage();
                    } else if ("2".equals(ret[0])) {
                        // The wait is skipped if Cancel was pressed during the last request.
                        if (keepClientPolling) {
                            // Get second for local time
                            SimpleDateFormat sdfSecond = new SimpleDateFormat("ss");
                            // The poller waits until the seconds field of the local clock changes,
                            // so "2" results are polled at most about once per clock second; for
                            // example, a request finishing at 12.3 s leads to the next one at 13.0
                            // s.
                            String timeNow = sdfSecond.format(new Date());
                            // Until local time updated to next second
                            while (timeNow.equals(sdfSecond.format(new Date()))) {
                                // Wait...
                            }
                        }
                    } else if ("9".equals(ret[0])) {
                        keepClientPolling = false;
                        title[0] = CommonFunction.getLanguae(MainActivity.this, R.string.CLIENT_CERTIFICATE_TITLE, "CLIENT_CERTIFICATE_TITLE");
                        message[0] = ret[1];
                    } else if ("0".equals(ret[0])) {
                        keepClientPolling = false;
                        title[0] = "";
                        message[0] = "";
                    } else {
                        keepClientPolling = false;
                        title[0] = CommonFunction.getLanguae(MainActivity.this, R.string.CLIENT_CERTIFICATE_TITLE, "CLIENT_CERTIFICATE_TITLE");
                        message[0] = CommonFunction.getErrStatusCode(ret[0], getBaseContext());
                    }
                }
                // UI changes after polling are posted to the main thread, because this loop runs
                // on the background thread.
                handler.post(new Runnable() {
                    public void run() {
                        // A blank page replaces the certificate page, so it does not stay loaded
                        // in the hidden WebView.
                        webview.loadDataWithBaseURL("file:///android_asset/", getInitialHtml(), "text/html", "utf-8", null);

                        topLinearLayout.setVisibility(View.VISIBLE);
                        footerLinearLayout.setVisibility(View.VISIBLE);
                        clientWebViewLinearLayout.setVisibility(View.GONE);

                        // Any non-empty title is a failure or a cancel: the account is reloaded,
                        // and a dialog is shown unless the title is "CANCEL".
                        if (!"".equals(title[0])) {
                            GetPref();
                            if (!"CANCEL".equals(title[0])) textErrorMessage(title[0], message[0]);
                        } else {
                            // On success the certificate's common name, subject, subject key and
                            // thumbprint are kept for the next login, and a non-empty sCommonName
                            // makes inner codes "5" and "6" show the other-certificate error
                            // instead of selecting again.
                            sCommonName = client.getCommonName();
                            sSubject = client.getSubject();
                            sSubjectKey = client.getSubjectKey();
                            sThumbprint = client.getThumbprint();
                            Log.d("", "sClientAuthCheck:" + AUTHCHECK);
                            if ("1".equals(AUTHCHECK)){
                                sClientAuthCheck = "ACTIVE";
                            }
                            // The login is resent with the certificate details, using the password
                            // state and other fields left from the first attempt.
                            ApiSetting();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Minimal HTML loaded into the certificate WebView once polling ends.
     */
    private String getInitialHtml() {
        return "<html><head><p></p></head><body></body></html>";
    }

    /**
     * Shown for inner code "5" or "6" when a certificate has already been chosen in this attempt.
     */
    private void ClientCertificateError() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(CommonFunction.getLanguae(this, R.string.LOGIN_ERR_403, "LOGIN_ERR_403"));
        String message = CommonFunction.getLanguae(this, R.string.API_ERR_OTHER_CLIENT, "API_ERR_OTHER_CLIENT");
        //メッセージ表示
        ad.setMessage(message);
        ad.setPositiveButton(CommonFunction.getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        ad.setCancelable(false);
        Dialog dialog = ad.create();
        dialog.show();
    }

    /**
     * Timer task whose run posts to handler and reads the class name of the top activity in the
     * most recent task. handler must already hold a Handler when it runs, or the post throws
     * NullPointerException.
     */
    public class CheckTimerTask extends TimerTask {
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    ActivityManager am;
                    am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    // getRunningTasks(1) returns at most one task, and get(0) takes it.
                    List<ActivityManager.RunningTaskInfo> runingTaskInfo = am.getRunningTasks(1);
                    ActivityManager.RunningTaskInfo taskInfo = runingTaskInfo.get(0);
                    ComponentName componentName = taskInfo.topActivity;
                    String sActivity = componentName.getClassName();

                }
            });

        }

    }


}
