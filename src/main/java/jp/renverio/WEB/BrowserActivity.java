/*
 * Runs a tabbed in-app web browser for a signed-in user. onCreate wipes cookies and web storage,
 * copies session settings from the static BundleContents fields into instance fields, builds the
 * action bar, drawer and URL box, and opens a first tab on the sign-in or redirect address. Tabs
 * are LightningView objects kept in mWebViews, mirrored by id numbers in mIdList and listed in the
 * left drawer through LightningViewAdapter; showTab swaps the displayed one into mBrowserFrame and
 * records it as mCurrentView. The tabs call back through the BrowserController methods for URL
 * text, progress, file choosing, new windows and tab closing. The options menu adds bookmarks, a
 * one-time token generator, a two-step password change dialog and sign-out. The lifecycle methods
 * handle clipboard text, stored web credentials and the push registration as the screen comes and
 * goes.
 */
package jp.renverio.WEB;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.util.AndroidRuntimeException;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.renverio.API.MD5;
import jp.renverio.API.PassChangeAPI;
import jp.renverio.CSI.BundleContents;
import jp.renverio.DB.PassEncryption;
import jp.renverio.DB.Path;
import jp.renverio.DB.PathDB;
import jp.renverio.DB.ProxyInformation;
import jp.renverio.DB.Proxydb;
import jp.renverio.DB.UserDB;
import jp.renverio.DB.UserInformation;
import jp.renverio.FAVO.FavoriteAddView;
import jp.renverio.FAVO.FavoriteFolderActivity;
import jp.renverio.FCM.GAEClient;
import jp.renverio.SSO.AES;
import jp.renverio.SSO.CommonFunction;
import jp.renverio.SSO.FavoriteLoadURL;
import jp.renverio.SSO.R;

public class BrowserActivity extends Activity implements BrowserController {
    /**
     * Next id handed to a new tab. It is private, static and only incremented in createNewTab and
     * createNewTabWeb, so it counts every tab created in the process and is 0 only before the very
     * first one.
     */
    private static int mIdGenerator;
    /**
     * Ids of open tabs, kept at the same index as their tab in mWebViews: both create methods
     * append to both lists, and deletetab removes the same position from both.
     */
    private static List<Integer> mIdList = new ArrayList<Integer>();
    /**
     * Open tabs in drawer order. LightningViewAdapter is built on this same list instance, so any
     * add or remove shows in the drawer once notifyDataSetChanged runs.
     */
    private List<LightningView> mWebViews = new ArrayList<LightningView>();
    /**
     * Tab currently shown in mBrowserFrame. The forward, back, reload, bookmark and refresh
     * actions fall back to the first tab in mWebViews when this is null.
     */
    private LightningView mCurrentView;
    /**
     * View and black container of a page's fullscreen mode. onHideCustomView takes the container
     * off the window decor and sets both fields back to null.
     */
    private static View mCustomView;
    private static FullscreenHolder mFullscreenContainer;
    private static AutoCompleteTextView mSearch;
    private static ProgressBar mProgress;
    private static Context mContext;
    private static Activity mActivity;
    private static DrawerLayout mDrawerLayout;
    private static TextView mNewTab;
    private static RelativeLayout mDrawer;
    private static ListView mDrawerList;
    private static LightningViewAdapter mTitleAdapter;
    private static ActionBarDrawerToggle mDrawerToggle;
    private static ActionBar mActionBar;
    private static Drawable mDeleteIcon;
    /**
     * Action bar height in pixels, raised by initialize to at least 48 dp. It sizes the tab-count
     * icon bitmap; mActionBarSizeDp holds the same height in dp and picks the text size.
     */
    private static int mActionBarSize;
    private static int mActionBarSizeDp;
    private static Drawable dRight = null;
    private static final int API = Build.VERSION.SDK_INT;
    /**
     * Text color of the tab-count icon, read from the theme attribute numberColor in initialize.
     */
    private static int mNumberIconColor;
    private static ClickHandler mClickHandler;
    /**
     * When true, closing a tab that is on screen also sends the task to the back. createNewTab,
     * createNewTabWeb and the drawer click all reset it to false.
     */
    private static boolean mIsNewIntent = false;
    SharedPreferences pref;
    EditText PassTokenText;
    /**
     * Set when the one-time token is copied to the clipboard. The lifecycle clipboard calls
     * receive it, and onStop resets it after its call.
     */
    boolean isAuthTokenCopied;
    String AuthTokenbase64Text, sDomain, InitialURL, iPosition, sUserAgent;
    /**
     * Session switches. URLBar tracks whether the address bar is shown; OneTimeAuth false adds the
     * token menu item and DisableOneTimeAuth greys it out; PasswordChange true leaves the password
     * item out; sateraitoReload redirects deletetab.
     */
    boolean sateraitoReload,URLBar,OneTimeAuth,IsAvailableClipboard,DisableOneTimeAuth,PasswordChange,URLPattern;
    /**
     * Tab that deletetab shows instead of a neighbour while sateraitoReload is true; the flag is
     * cleared once it has been used.
     */
    LightningView sateraitonumber;
    EditText editText;
    Handler handler;
    AlertDialog.Builder ad;
    String Pass;
    String UserId_InputText, Password_InputText;
    String SignIn_Button;
    String Account_Tile_Link_ID, Office365URL;
    /**
     * Files recorded in PathDB. getBundle deletes each listed file from disk and then empties the
     * table.
     */
    private List<Path> pathList;
    Path path;
    PathDB pathDB;
    private ProxyInformation proxy;
    SignOutTask signouttask;
    /**コールバック定義*/
    private static ValueCallback<Uri> mUploadMessage;
    /**
     * Request code shared by both file chooser entry points. onActivityResult tells them apart by
     * which of the two callbacks is waiting.
     */
    private final static int FILE_CHOOSER_REQUEST = 1;
    /**アプリケーションState*/
    FavoriteLoadURL appState;
    /**
     * Post data for the first tab, taken from BundleContents. An empty value is turned into null
     * before the tab is created.
     */
    String ssoPostData = null;
    String SSOUrl="";


    /**
     * Callback of the multi-file chooser that OpenFileChooser opens. It is answered once in
     * onActivityResult and then cleared.
     */
    private static ValueCallback<Uri[]> filePathCallback;
    /**
     * Menu item ids. onCreateOptionsMenu adds items under these ids, and onPrepareOptionsMenu and
     * onOptionsItemSelected find them again by the same values.
     */
    public static final int MENU_NEW_TAB = 0,MENU_FORWARD =1,MENU_RELOAD =2,MENU_HIDE_ADDRESS_BAR =3,MENU_BOOKMARKS =4,MENU_ADD_BOOKMARK =5,
            MENU_SIGN_OUT =6,MENU_BACK =7,MENU_ONE_TIME_TOKEN =8,MENU_PASSWORD_CHANGE =9,MENU_SHOW_ADDRESS_BAR =10,MENU_CLOSE_TAB =11,MENU_TAB_LIST =12,MENU_CLOSE_TAB_LIST =13;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object carries state between screens. While this browser is open, lock
        // checking is switched off and the login flag is set; onResume later reads a pending URL
        // from it.
        appState = (FavoriteLoadURL) this.getApplicationContext();
        appState.setLockCheack(false);
        appState.setLogin(true);

        // Cookies and web storage are wiped before getBundle and the first tab, so the first page
        // load carries no cookies from a previous session.
        cookies();
        getBundle();
        initialize();
        // Timer that signs out or locks after the configured numbers of seconds. onResume cancels
        // it and onDestroy finishes it.
        signouttask = new SignOutTask(BundleContents.SIGNOUTSECOND, BundleContents.LOCKOUTSECOND, this, BrowserActivity.this);

        // An empty post-data string becomes null, so the first tab is created with no post data
        // rather than an empty body.
        if("".equals(ssoPostData)) {
            ssoPostData = null;
        }
        try {
            /* 新規タブ追加 */
            this.createNewTab(InitialURL, true, ssoPostData, true, true);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        sateraitoReload = false;

        URLBar = false;
        // Unless the bundle forces the address bar hidden, the saved preference decides. "1" hides
        // the bar (INVISIBLE keeps its space) and any other value shows it; these are the values
        // UrlSet writes.
        if(!"HIDE".equals(BundleContents.HIDEADDRESSBAR)) {
            String UrlSet = pref.getString(getResources().getStringArray(R.array.preference_ary_urlbar)[0], "");
            Log.d("","UrlSet:" + UrlSet);
            if("1".equals(UrlSet)){
                URLBar = false;
                LinearLayout searchLinear = (LinearLayout)findViewById(R.id.searchLinear);
                searchLinear.setVisibility(View.INVISIBLE);
            } else {
                URLBar = true;
                LinearLayout searchLinear = (LinearLayout)findViewById(R.id.searchLinear);
                searchLinear.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        String logout = pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "");
        if("LOCKOUT".equals(logout)) {
        }
        // Returning to the screen calls the clipboard helper with empty text and the current
        // clipboard flags, the same call onStart and onStop make.
        CommonFunction.copyToClipboard("", this, IsAvailableClipboard, isAuthTokenCopied);
    }

    @Override
    protected void onStart() {
        super.onStart();
        CommonFunction.copyToClipboard("", this, IsAvailableClipboard, isAuthTokenCopied);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After a token copy the helper still sees the flag as true; the flag is then reset, so
        // later calls pass false.
        if (isAuthTokenCopied) {
            CommonFunction.copyToClipboard("", this, IsAvailableClipboard, isAuthTokenCopied);
            isAuthTokenCopied = false;
        } else {
            CommonFunction.copyToClipboard("", this, IsAvailableClipboard, isAuthTokenCopied);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Passes the stored logout marker to CommonFunction.SignOutCheck. onDestroy writes
        // AUTOLOGOUT under this key and getBundle empties it.
        CommonFunction.SignOutCheck(pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], ""), this, pref, this);

        // The sign-out timer is only meant to run while the screen is away, so coming back cancels
        // it.
        if(signouttask!=null) {
            signouttask.CancelTimer();
        }

        URLPattern = false;
        // Redraws the tab-count icon and reapplies the rule that decides whether the action bar is
        // shown.
        ActionBarCheck();

        if (mCurrentView != null) {
            mCurrentView.resumeTimers();
            mCurrentView.onResume();

            // A URL left in the application state by another screen is loaded once into the
            // current tab. The state is then emptied, so a later resume does not load it again.
            String url = appState.getState();
            if(!"".equals(url)) {
                mCurrentView.loadUrl(url);
                appState.setState("");
            }
        } else {
            // With no current tab the whole screen is rebuilt. initialize clears mWebViews and
            // mIdList, so no tab is left afterwards.
            initialize();
        }

        initializePreferences();

        // Each tab rereads its preferences on every resume. Null entries are removed from the list
        // instead.
        if (mWebViews != null) {
            for(int i = 0; i<mWebViews.size(); i++){
                if(mWebViews.get(i)!=null) {
                    mWebViews.get(i).initializePreferences(this);
                } else {
                    mWebViews.remove(i);
                }
            }
        } else {
            initialize();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only the shown tab is paused, which matches onResume resuming only mCurrentView.
        if (mCurrentView != null) {
            mCurrentView.pauseTimers();
            mCurrentView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The clipboard helper runs once more before cookies and web storage are wiped again and
        // the push token is unregistered.
        CommonFunction.copyToClipboard("", this, IsAvailableClipboard, isAuthTokenCopied);

        cookies();
        unregisterReceiver();

        // AUTOLOGOUT is stored under the logout key, where SignOutCheck finds it on a later resume
        // until getBundle resets it.
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "AUTOLOGOUT");
        editor.commit();

        if(signouttask!=null) {
            signouttask.FinishTimer();
        }

        // With no shown tab, teardown stops here, so the WebView database clearing below is also
        // skipped.
        if (mCurrentView == null) {
            return;
        }

        // Cache, history and SSL choices are cleared, and then the view is destroyed. Only
        // mCurrentView is handled; other tabs in mWebViews are not touched here.
        mCurrentView.clearCache(true);
        mCurrentView.clearHistory();
        mCurrentView.clearSslPreferences();
        mCurrentView.stopLoading();
        mCurrentView.setWebViewClient(null);
        mCurrentView.setWebViewClient(null);

        mCurrentView.removeAllViews();
        mCurrentView.destroyDrawingCache();
        mCurrentView.onDestroy();

        mCurrentView = null;

        // Removes saved HTTP auth, saved username and password pairs, and form data from the
        // WebView database. Any error is only logged.
        try {
            WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();
            WebViewDatabase.getInstance(this).clearUsernamePassword();
            WebViewDatabase.getInstance(this).clearFormData();
        } catch (Exception ex) {
            Log.d("","error:" +ex.getMessage());
        }
    }

    /**
     * Loads session settings at startup and after state restore. It must run before createNewTab
     * because it sets InitialURL and ssoPostData, and before any menu is built because it sets the
     * menu switches.
     */
    private synchronized void getBundle(){
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        // Clears the logout marker, so a fresh session does not look signed out to SignOutCheck.
        editor.putString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "");

        // Device registration runs before the editor commit, and pushSignUp may post the stored
        // token to the push server.
        RegisterID.getRegisterID(this);
        pushSignUp(editor);
        //commit
        editor.commit();

        final String LOGINID = "Pass";
        Bundle extras = getIntent().getExtras();
        // The password typed at login arrives as the "Pass" extra of the starting intent. A
        // successful password change later replaces it in PassSave.
        Pass =extras.getString(LOGINID);

        iPosition = BundleContents.USERPOSITION;
        sUserAgent = BundleContents.USERAGENT;
        sDomain = BundleContents.DOMAIN;
        SSOUrl = BundleContents.SSODEVICE;
        ssoPostData = BundleContents.SSOPOSTDATA;
        IsAvailableClipboard = false;
        // Only the value AVAILABLE allows clipboard use. Any other value sets FLAG_SECURE, which
        // keeps the window out of screenshots and off non-secure displays.
        if("AVAILABLE".equals(BundleContents.CLIPBOARD)) {
            IsAvailableClipboard = true;
        } else {
            // コピー不可の場合
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        // The first URL is the SSO device URL if one is set, else the auto-redirect URL, else the
        // built-in default sign-in address.
        if(SSOUrl!=null && !"".equals(SSOUrl)) {
            InitialURL = SSOUrl;
        } else {
            String autoUrl = BundleContents.AUTOREDIRECTURL;
            if("".equals(autoUrl)){
                InitialURL = "https://login.microsoftonline.com";
            } else {
                InitialURL = autoUrl;
            }
        }

        /* ADFS */
        if ("WSFED".equals(BundleContents.FEDTYPE)) {
            OneTimeAuth = false;
        } else {
            OneTimeAuth = true;
        }

        String OnLyBrowse = BundleContents.ISACCEPTONLYBROWSING;
        String isValidDevice = BundleContents.ISVALIDDEVICE;
        // The token item is greyed out, not removed, when browsing-only mode is ACTIVE and the
        // device is not marked VALID.
        if("ACTIVE".equals(OnLyBrowse) && !"VALID".equals(isValidDevice)){
            DisableOneTimeAuth = true;
        } else {
            DisableOneTimeAuth = false;
        }

        // Ids of elements on the sign-in page. Each one falls back to a built-in default when the
        // bundle gives null or empty, and get365Infos hands them out in a fixed order.
        UserId_InputText = BundleContents.USERIDINPUTTEXT;
        if(UserId_InputText == null || "".equals(UserId_InputText)) {
            UserId_InputText = "cred_userid_inputtext";
        }

        Password_InputText = BundleContents.PASSINPUTTEXT;
        if(Password_InputText == null || "".equals(Password_InputText)) {
            Password_InputText = "cred_password_inputtext";
        }

        SignIn_Button = BundleContents.SIGNINBUTTON;
        if(SignIn_Button == null || "".equals(SignIn_Button)){
            SignIn_Button = "cred_sign_in_button";
        }

        Account_Tile_Link_ID = BundleContents.ACCOUNTTITLEID;
        if(Account_Tile_Link_ID == null || "".equals(Account_Tile_Link_ID)){
            Account_Tile_Link_ID = "aad_account_tile_link";
        }

        Office365URL = BundleContents.OFFICE365URL;
        if(Office365URL == null || "".equals(Office365URL)){
            Office365URL = "https://login.microsoftonline.com";
        }

        String passChange = BundleContents.PASSCHANGE;
        // FORBIDDEN sets PasswordChange to true, which keeps the password change item out of the
        // menu.
        if("FORBIDDEN".equals(passChange)){
            PasswordChange = true;
        } else {
            PasswordChange = false;
        }

        // ファイル関係のパスを削除する
        // ローカルパスを取得
        pathDB = new PathDB(this);
        path = new Path();
        pathList = new ArrayList<Path>();
        if (pathList != null) {
            pathList.clear();
        }

        // DB登録情報を全て取得
        pathList.addAll(pathDB.selectAll());

        // Listにあるファイルを全て削除する
        for(int i = 0; i<pathList.size(); i++) {
            path = new Path();
            // パスを取得
            if(pathList.size()<=i) {
                break;
            }
            path = pathList.get(i);
            // パスを削除する
            PathDelete(new File(path.getPath()));
        }
        // 削除した内容は、DBからも削除する
        pathDB.deleteall();

        // Proxy settings loaded here are passed to PassChangeAPI when a password change is sent.
        proxy = new ProxyInformation();
        Proxydb proxydb = new Proxydb(this);
        proxy = proxydb.selectAll();
        proxydb.close();

        // Empties the fourth entry of the logout key array; this second commit also writes it.
        editor.putString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[3], "");
        //commit
        editor.commit();

        pathDB.close();
    }

    /**
     * プッシュ通知で必要なIDの取得
     */
    private synchronized void pushSignUp(final SharedPreferences.Editor editor) {
        // Stores the user id under the third logout key before any network call. The async result
        // writes the same value again.
        editor.putString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[2], BundleContents.USERID);
        editor.commit();

        // the registration's answer arrives here, so the main thread does not wait for the network
        GAEClient mClient = new GAEClient(this) {
            @Override
            protected void onPostExecute(String checker) {
                // 「200:OK」のステータスコードが返った場合、正常に紐付けされたと判断する
                if("200".contains(checker)) {
                    editor.putString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[2], BundleContents.USERID);
                    editor.commit();
                }
            }
        };
        // A tenant saved in preferences wins. The bundle tenant is used only when the saved value
        // is empty.
        String tenantName = BundleContents.TENANT;
        String tempTenant = pref.getString(getResources().getStringArray(R.array.preference_ary_acount)[1], "");
        if("".equals(tempTenant)||tempTenant==null) {
            tempTenant = tenantName;
        }
        mClient.setTenant(tempTenant);

        try {
            // 既に登録済みのトークンがあるかどうかのチェック
            String token = pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[1], "");
            if(!"".equals(token) && token != null) {
                String language = getString(R.string.device_language);
                // 登録したIDをサーバー上と紐付けさせるためにPOSTを行う
                mClient.execute(
                        "/gcm_365/register_device?use_firebase=true", token, BundleContents.USERID, language);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  初期化を行う
     */
    private synchronized void initialize() {
        // Rebuilds the whole screen from the layout. It is called from onCreate, from onResume
        // when no tab is shown and from state restore, and it drops any tabs held in the lists.
        setContentView(R.layout.newtab_activity_main);

        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.numberColor, typedValue, true);
        mNumberIconColor = typedValue.data;
        mContext = this;
        // 既に入っているタブ郡を全削除
        if (mIdList != null) {
            mIdList.clear();
            // nullの場合、リストを生成する
        } else {
            mIdList = new ArrayList<Integer>();
        }
        if (mWebViews != null) {
            mWebViews.clear();
            // nullの場合、リストを生成する
        } else {
            mWebViews = new ArrayList<LightningView>();
        }
        mActivity = this;
        mClickHandler = new ClickHandler(this);

        mBrowserFrame = (FrameLayout) findViewById(R.id.content_frame);
        mProgress = (ProgressBar) findViewById(R.id.activity_bar);
        mProgress.setVisibility(View.GONE);

        mNewTab = (TextView) findViewById(R.id.new_tab_button);
        // ドロワー左側のタグ一覧画面
        mDrawer = (RelativeLayout) findViewById(R.id.drawer);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mActionBar = getActionBar();
        // Reads the platform actionBarSize attribute. At density 2.0 an 80 px height gives
        // pixelsToDp 39, which is below 48, so the size becomes dpToPixels(48) = 96 px and
        // mActionBarSizeDp becomes (96 - 0.5) / 2 = 47.
        TypedArray actionbarSizeTypedArray = mContext
                .getTheme()
                .obtainStyledAttributes(
                        new int[]{android.R.attr.actionBarSize});
        // ActionBarのサイズ取得
        mActionBarSize = (int) actionbarSizeTypedArray.getDimension(0, 0);
        // Px→　Dp変換
        if(pixelsToDp(mActionBarSize)<48) {
            mActionBarSize = dpToPixels(48);
        }
        mActionBarSizeDp = pixelsToDp(mActionBarSize);
        actionbarSizeTypedArray.recycle();
        // The adapter and the drawer list share mWebViews. A tap on a row selects that tab, and
        // the long-press listener does not consume the event.
        mTitleAdapter = new LightningViewAdapter(this,
                R.layout.new_tab_list_item, mWebViews);
        mDrawerList.setAdapter(mTitleAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        mDrawerList
                .setOnItemLongClickListener(new DrawerItemLongClickListener());
        // The bar hides its title and shows the custom search layout instead. The home icon is
        // made transparent, and the up arrow is enabled for the drawer toggle.
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        mActionBar.setCustomView(R.layout.new_tab_search);
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setIcon(new ColorDrawable(getResources().getColor(
                android.R.color.transparent)));

        // Back and forward buttons exist only in some layouts, so each is wired only when
        // findViewById finds it. Back shows a toast when the tab has no history.
        RelativeLayout backButton = (RelativeLayout) findViewById(R.id.action_back);
        RelativeLayout forwardButton = (RelativeLayout) findViewById(R.id.action_forward);
        if(backButton != null){
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCurrentView != null) {
                        if (mCurrentView.canGoBack()) {
                            mCurrentView.goBack();
                        }else{
                            showCannotGoBack();
                        }
                    }
                }
            });
        }
        if(forwardButton != null) {
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCurrentView != null) {
                        if (mCurrentView.canGoForward()) {
                            mCurrentView.goForward();
                        }
                    }
                }
            });
        }

        /* get the mSearch EditText from the custom layout */
        mSearch = (AutoCompleteTextView) mActionBar.getCustomView()
                .findViewById(R.id.search);


        // 削除アイコン取得
        mDeleteIcon = getResources().getDrawable(R.drawable.ic_action_delete);
        // バージョンチェック
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dRight = getResources().getDrawable(R.drawable.ic_action_delete, getTheme());
        } else {
            dRight = getResources().getDrawable(R.drawable.ic_action_delete);
        }
        // ドロワブルパラメータ調整
        mSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, dRight, null);
        ActionBarCheck();

        /** 検索設定誌するテキストボックスのパラメータ設定 */
        mSearch.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the key is the "enter" button
                if (keyCode != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }
                // the key up of the same press loads nothing more
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);

                String url = mSearch.getText().toString();
                if (!url.startsWith("https://") && !url.startsWith("http://") && !url.startsWith("market://")) {
                    url = "http://" + url;
                }
                if (mCurrentView != null) {
                    mCurrentView.loadUrl(url);
                    mCurrentView.RequestFocus();
                }
                return true;
            }
        });

        // When the URL box loses focus, its icon follows the tab's progress and its text returns
        // to the tab's real URL, dropping any edit that was not sent.
        mSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (mCurrentView != null) {

                        if (mCurrentView.getProgress() < 100) {
                            setIsLoading();
                        } else {
                            setIsFinishedLoading();
                        }
                        updateUrl(mCurrentView.getUrl());

                    }
                }
            }
        });

        mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // hide virtual keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    String url = v.getText().toString();
                    if (!url.startsWith("https://") && !url.startsWith("http://")) {
                        url = "http://" + url;
                    }
                    if (mCurrentView != null) {
                        mCurrentView.loadUrl(url);
                        mCurrentView.RequestFocus();
                    }
                    return true;
                }
                return false;
            }
        });

        /** 長押ししたときにコピーするかしないかの設定 */
        mSearch.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return !IsAvailableClipboard;
            }
        });

        // On release inside the delete icon's area the text is emptied and the event becomes a
        // cancel. The area runs from the icon's width left of the box's right edge to its right
        // padding, within the top and bottom padding.
        mSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && dRight != null) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    int left = 0;
                    int top = 0;
                    int right = 0;
                    int bottom = 0;
                    Rect bounds = dRight.getBounds();
                    left = mSearch.getRight() - bounds.width();
                    right = mSearch.getRight() - mSearch.getPaddingRight();
                    top = mSearch.getPaddingTop();
                    bottom = mSearch.getHeight() - mSearch.getPaddingBottom();

                    if (x >= left && x <= right && y >= top && y <= bottom) {
                        mSearch.setText("");
                        event.setAction(MotionEvent.ACTION_CANCEL);
                    }
                }
                // Only when a top drawable is set, a touch at the right padding edge is consumed.
                // On release it stops or reloads the page, but not while the box is being edited.
                if (mSearch.getCompoundDrawables()[1] != null) {
                    final boolean isTouch = event.getX() > mSearch.getWidth() - mSearch.getPaddingRight();
                    if (isTouch) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Only refresh or stop while the text field is not being edited
                            if (!mSearch.hasFocus()) {
                                refreshOrStop();
                            }
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        // The toggle ties the home button to the drawers. Opening any drawer other than the tab
        // list is undone at once, and that drawer is locked closed.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ic_drawer_2, R.string.DIALOG_BUTTON_OPEN,
                R.string.DIALOG_BUTTON_CLOSE) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                if (!drawerView.equals(mDrawer)) {
                    mDrawerLayout.closeDrawer(drawerView);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerView);
                }
            }
        };

        // The new-tab button opens an empty tab with a null URL and shows it.
        mNewTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    createNewTab(null, true, null, false, false);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // 完全ロックモードに変更する
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        initializePreferences();

        // The favicon database is opened only below KitKat, in a private "icons" directory.
        if (API < Build.VERSION_CODES.KITKAT) {
            WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());
        }
    }

    /**
     * Converts dp to pixels, rounding half up. For example, 48 dp at density 1.5 gives 72 + 0.5,
     * which truncates to 72.
     */
    private int dpToPixels(int value){
        // Density比を持つオブジェクトを取得
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // dp -> PX
        return (int) ((value * metrics.density) + 0.5f);
    }

    /**
     *
     * @param f ファイル
     */
    private void PathDelete(File f) {
        // A missing file only prints a message. When a delete fails, a cache spreadsheet and a
        // private "blank.pdf" are also removed, and an IllegalArgumentException from that cleanup
        // is swallowed.
        if(f.exists()) {
            if(f.delete()) {
                System.out.println("ファイルを削除しました");
            } else {
                System.out.println("ファイルの削除に失敗しました");

                try{
                    File file = new File(getCacheDir(), "textFilesToExcel"+".xls");
                    file.delete();
                    deleteFile("blank.pdf");
                } catch(IllegalArgumentException ex) {

                }
            }
        }else{
            System.out.println("ファイルが見つかりません");
        }
    }

    public void initializePreferences() {
        // Leaves fullscreen so the status bar shows. initialize and onResume both call this.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void cookies() {
        // Deletes web storage, starts cookie sync and enables cookies, then removes expired,
        // session and finally all cookies. removeAllCookies with a callback exists from Lollipop
        // on; older systems use removeAllCookie.
        WebStorage.getInstance().deleteAllData();
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        try{
            CookieManager.getInstance().setAcceptCookie(true);
        }catch(AndroidRuntimeException e){

        }

        CookieManager.getInstance().removeExpiredCookie();
        CookieManager.getInstance().removeSessionCookie();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookie();
        } else {
            CookieManager.getInstance().removeAllCookies(null);
        }
    }

    /**
     * Converts pixels to dp by subtracting half a pixel and truncating. For example, 112 px at
     * density 2.0 gives 111.5 / 2 = 55.75, so 55.
     */
    private int pixelsToDp(int pixels) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) ((pixels - 0.5f) / scale);
    }

    @Override
    public void updateUrl(String url) {
        if (url == null) {
            return;
        }
        url = url.replaceFirst("http://", "");
        String textToPut = "";
        if (!url.startsWith("file:///")) {
            textToPut = url;
        }
        mSearch.setText(textToPut);
    }

    /**
     * updating the progressbar with the current value.
     */
    @Override
    public void updateProgress(int progress){
        // The bar is shown on every update and hidden only at exactly 100, which is also the only
        // value treated as finished.
        BrowserActivity.mProgress.setVisibility(View.VISIBLE);
        BrowserActivity.mProgress.setProgress(progress);
        if (progress == 100) {
            BrowserActivity.mProgress.setVisibility(View.GONE);
            setIsFinishedLoading();
        } else {
            setIsLoading();
        }
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        // Single-file path for older WebViews. It stores the callback and opens a chooser over any
        // openable content type; the answer comes back in onActivityResult.
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        BrowserActivity.this.startActivityForResult(
                Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_REQUEST);
    }

    @Override
    public void update() {
        mTitleAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other request codes are ignored, and so is a result when no callback is waiting.
        if (requestCode == FILE_CHOOSER_REQUEST) {
            if (mUploadMessage == null && filePathCallback == null) return;

            if ( mUploadMessage != null ) {
                Uri result = null;

                // A Uri is taken only from a successful result. When one arrives,
                // CommonFunction.getPath turns it into a file path and a file Uri is delivered; a
                // cancel delivers null.
                if(intent != null && resultCode == RESULT_OK) {
                    //retrieve data from given intent
                    result = intent.getData();
                }

                //request uri string from selected file
                String filePath = null;
                if (result != null) {
                    filePath = CommonFunction.getPath(getActivity(), result);
                    File file = new File(filePath);
                    Uri uriFromFile = Uri.fromFile(file);
                    if(uriFromFile != null){
                        mUploadMessage.onReceiveValue(uriFromFile);
                    } else {
                        mUploadMessage.onReceiveValue(result);
                    }
                } else {
                    mUploadMessage.onReceiveValue(null);
                }
                // Each callback is used once and then cleared, so the next chooser starts without
                // a stale one.
                mUploadMessage = null;

            } else if ( filePathCallback != null ) {
                // The multi-file path lets the platform parse the result into the chosen Uris, or
                // null when the user cancelled.
                Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            }
        }
    }

    @Override
    public void onLongPress() {

        if (mClickHandler == null)
            mClickHandler = new ClickHandler(mContext);

        // The message is aimed at ClickHandler. requestFocusNodeHref fills it with the pressed
        // link's url, title and src and then sends it. This needs a non-null mCurrentView.
        Message m = mClickHandler.obtainMessage();

        if (m != null) {

            m.setTarget(mClickHandler);

        }

        mCurrentView.getWebView().requestFocusNodeHref(m);

    }

    /**
     * フルスクリーン表示を終了する
     */
    @Override
    public void onHideCustomView () {
        // Leaving fullscreen needs both the custom view and a tab. The tab becomes visible again,
        // screen-on is released and the black container leaves the window decor.
        if (mCustomView == null || mCurrentView == null)
            return;

        mCurrentView.setVisibility(View.VISIBLE);
        mCustomView.setKeepScreenOn(false);

        FrameLayout decor = (FrameLayout) getWindow().getDecorView();
        if (decor != null) {
            decor.removeView(mFullscreenContainer);
        }

        mFullscreenContainer = null;
        mCustomView = null;

    }

    /**
     * 新規ウィンドウ作成（Web上で新規ウィンドウ操作があった場合にこれを呼び出す）
     */
    @Override
    public void onCreateWindow(boolean isUserGesture, Message resultMsg) {
        // The page asks for a new window. A tab with an empty URL is created and shown, its
        // WebView is passed back through the WebViewTransport, and sending the message lets
        // WebView load the new window there. If tab creation fails, the message is never sent.
        if (resultMsg == null)
            return;
        WebView childView;
        try {
            childView = this.createNewTab("", true, null, false, false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.d("", "onCreateWindow:" + e.getMessage());
            return;
        }
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(childView);
        resultMsg.sendToTarget();
    }

    @Override
    public Activity getActivity() {
        // Returns the static activity that initialize recorded, not necessarily this instance.
        return mActivity;
    }

    /**
     * ActionBarを隠す
     */
    @Override
    public void hideActionBar() {
        // Hide and show check the current state first, so repeated calls do nothing.
        if (mActionBar.isShowing()) {
            mActionBar.hide();
        }
    }

    /**
     * ActionBarを出す
     */
    @Override
    public void showActionBar() {
        if (!mActionBar.isShowing()) {
            mActionBar.show();
        }
    }

    @Override
    public boolean isActionBarShowing() {
        // Reports false before initialize has set the action bar.
        if (mActionBar != null) {
            return mActionBar.isShowing();
        }
        return false;
    }

	@Override
    public String getInitialURL() {
        // Despite its name this returns HTML text: a blank page whose head holds the localized
        // new-page string in a paragraph.
        StringBuilder htmlBuilder = new StringBuilder()
                .append("<html>")
                .append("<head>")
                .append("<p>" + CommonFunction.getLanguae(this,
                        R.string.BROWSER_NEW_PAGE,
                        "BROWSER_NEW_PAGE"));
        htmlBuilder.append("</p>");
        htmlBuilder.append("</head>");
        htmlBuilder.append("<body>")
                .append("</body>")
                .append("</html>");
        return htmlBuilder.toString();
    }

    @Override
    public boolean getIsAvailabeAttachFilePreview() {
        // File preview is allowed only when the bundle value is AVAILABLE.
        return "AVAILABLE".equals(BundleContents.FILEPREVIEW);
    }

    @Override
    public boolean getIsAvailableClipboard() {
        return IsAvailableClipboard;
    }

	@Override
    public void OpenFileChooser( ValueCallback<Uri[]> filePath ) {
        // ファイルの選択をできるようにする
        filePathCallback = filePath;
        Intent i = new Intent( Intent.ACTION_GET_CONTENT );
        i.addCategory( Intent.CATEGORY_OPENABLE );
        i.setType( "*/*" );
        BrowserActivity.this.startActivityForResult(
                Intent.createChooser(i, "File Chooser")
                , FILE_CHOOSER_REQUEST);
    }

    @Override
    public boolean CheckView(LightningView view) {
        // Compares by identity with the tab now on screen.
        if(view == mCurrentView) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 現在表示しているタブの設定
     * @param view
     */
    @Override
    public void setBrowser(LightningView view) {
        // Only records the tab as current. Unlike showTab, it does not change what the frame
        // displays.
        mCurrentView = view;
    }

    /**
     * X進行中の非表示切り替え
     */
    public void setIsLoading() {
        // While the URL box is not focused, the delete icon is put at its right end.
        // setCompoundDrawables draws it only with bounds already set on the drawable.
        if (!mSearch.hasFocus()) {
            mSearch.setCompoundDrawables(null, null, mDeleteIcon,
                    null);
        }
    }

    public void setIsFinishedLoading() {
        mSearch.hasFocus();
    }

    /**
     * 新規タブの追加
     * @throws UnsupportedEncodingException
     */
    private synchronized WebView createNewTab(String url, boolean show, String ssoPostData, boolean isIncognito, boolean clearCaches) throws UnsupportedEncodingException {
        // Adds a tab at the end of both lists with the next id, refreshes the drawer and, if show
        // is set, checks the last row and displays it. The returned WebView is what onCreateWindow
        // hands to the page.
        mIsNewIntent = false;
        LightningView webView = new LightningView(mActivity, url, ssoPostData, isIncognito, clearCaches);
        // If it is our first tab we need to start the javascript controller
        if (mIdGenerator == 0) {
            // mIdGenerator is never reset, so this resume happens once per process, for the very
            // first tab.
            webView.resumeTimers();
        }
        mIdList.add(mIdGenerator);
        mIdGenerator++;
        mWebViews.add(webView);
        mTitleAdapter.notifyDataSetChanged();

        if (show) {
            mDrawerList.setItemChecked(mWebViews.size() - 1, true);
            showTab(webView);
        }
        // Runs after the add, so the count icon includes the new tab.
        ActionBarCheck();
        return webView.getWebView();
    }

    /**
     * 新規タブの追加
     */
    @Override
    public WebView createNewTabWeb(String ssoUrl, boolean show, String ssoPostData, boolean isIncognito, boolean clearCaches) {
        // Same steps as createNewTab for callers through BrowserController. An encoding error is
        // caught here instead of thrown.
        mIsNewIntent = false;
        LightningView webView = null;
        try {
            webView = new LightningView(mActivity, ssoUrl, ssoPostData, isIncognito, clearCaches);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // If it is our first tab we need to start the javascript controller
        if (mIdGenerator == 0) {
            webView.resumeTimers();
        }
        mIdList.add(mIdGenerator);
        mIdGenerator++;
        mWebViews.add(webView);
        mTitleAdapter.notifyDataSetChanged();

        if (show) {
            mDrawerList.setItemChecked(mWebViews.size() - 1, true);
            showTab(webView);
        }

        ActionBarCheck();
        return webView.getWebView();
    }

    public void refreshOrStop(){
        if(mCurrentView != null ){
            // Progress below 100 means the page is loading, so the tap stops it; at 100 the page
            // reloads. With no shown tab, the first tab is used.
            if(mCurrentView.getProgress() < 100){
                mCurrentView.stopLoading();
            }else{
                mCurrentView.reload();
            }
        }else{
            LightningView mFirstWeb = this.mWebViewsFirstView();

            if(mFirstWeb.getProgress() < 100){
                mFirstWeb.stopLoading();
            }else{
                mFirstWeb.reload();
            }
        }
    }

    private LightningView mWebViewsFirstView(){
        // Throws if mWebViews is empty.
        return this.mWebViews.get(0);
    }

    /**
     * 戻るメッセージのトースト表示
     */
    private void showCannotGoBack() {
        Toast.makeText(this, CommonFunction.getLanguae(this,R.string.BROWSER_NOT_GO_BACK,"BROWSER_NOT_GO_BACK"), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // 戻るボタンは onBackPressed が処理する
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void deletetab(LightningView view ) {
        // Starts from the checked drawer row. A position past the end of the list stops here.
        int mCurrentItemNumber = mDrawerList.getCheckedItemPosition();
        if(mCurrentItemNumber >= mWebViews.size() ) return;

        //最後の表示タブは
        if (mWebViews.size() == 1) {
            // The last remaining tab is never closed; a toast tells the user instead.
            Toast.makeText(this, CommonFunction.getLanguae(this,R.string.BROWSER_NOT_DELETE_TAB,"BROWSER_NOT_DELETE_TAB"), Toast.LENGTH_LONG).show();
            return;
        }

        /* tabNumberチェック */
        int mCurrentSelectItemNumber = mDrawerList.getCheckedItemPosition();
        {
            // Looks up the tab's index by tab number. If nothing matches, the checked row is kept
            // as the index.
            for(int index = 0 ; mWebViews.size() > index ; index++ ){
                if (mWebViews.get(index).getTabNumber() == view.getTabNumber()){
                    mCurrentItemNumber = index;
                    break;
                }
            }
        }
        LightningView currentView = mWebViews.get(mCurrentItemNumber);
        if (currentView == null) return;
        boolean isShown = currentView.isShown();

        // 選択中のタブより前のタブを削除する場合
        if (mCurrentSelectItemNumber > mCurrentItemNumber) {

            mIdList.remove(mCurrentItemNumber);
            mWebViews.remove(mCurrentItemNumber);
            mDrawerList.setItemChecked(mCurrentSelectItemNumber - 1, true);
            currentView.onDestroy();

        } else {
            // もし次のタブが存在した場合
            if (mWebViews.size() > (mCurrentItemNumber + 1)) {
                mIdList.remove(mCurrentItemNumber);
                if(sateraitoReload){
                    showTab(sateraitonumber);
                    sateraitoReload = false;
                }else{
                    showTab(mWebViews.get(mCurrentItemNumber + 1));
                }
                mWebViews.remove(mCurrentItemNumber);
                mDrawerList.setItemChecked(mCurrentItemNumber, true);
                currentView.onDestroy();
                // 前の番号に移動する場合
            } else if (mWebViews.size() > 1) {
                mIdList.remove(mCurrentItemNumber);
                if(sateraitoReload){
                    showTab(sateraitonumber);
                    sateraitoReload = false;
                }else{
                    showTab(mWebViews.get(mCurrentItemNumber - 1));
                }
                mWebViews.remove(mCurrentItemNumber);
                mDrawerList.setItemChecked(mCurrentItemNumber-1, true);
                currentView.onDestroy();
                // タブが存在しない場合
            } else {
                // Branch for a sole tab: it is paused and destroyed, the current tab is cleared,
                // and the activity finishes.
                mIdList.remove(mCurrentItemNumber);
                mWebViews.remove(mCurrentItemNumber);
                if (currentView != null) {
                    currentView.pauseTimers();
                    currentView.onDestroy();
                }
                mCurrentView = null;
                mTitleAdapter.notifyDataSetChanged();
                // Activityも閉じる
                finish();

            }
        }
        mTitleAdapter.notifyDataSetChanged();
        // Sends the task to the back only when the flag is set and the closed tab was on screen;
        // the flag is then cleared.
        if (mIsNewIntent && isShown) {
            mIsNewIntent = false;
            moveTaskToBack(true);
        }
        ActionBarCheck();
    }

    /**
     * 指定位置のタブを削除する
     * @param position
     */
    private synchronized void deleteTab(int position) {
        // Entry point for the drawer's delete icon. It rejects bad positions and a sole tab, then
        // passes the tab object to deletetab, which finds its position again by tab number.
        if(position >= mWebViews.size() ){

            return;
        }
        if(mWebViews.size()==1){
            Toast.makeText(this, CommonFunction.getLanguae(this,R.string.BROWSER_NOT_DELETE_TAB,"BROWSER_NOT_DELETE_TAB"), Toast.LENGTH_LONG).show();
            return;
        }
        LightningView currentView = mWebViews
                .get(position);
        if (currentView == null) return;
        deletetab(currentView);
    }

    private void selectItem(int position) {
        // A drawer tap checks the row, shows that tab, records it as current and closes the
        // drawer.
        mDrawerList.setItemChecked(position, true);
        showTab(mWebViews.get(position));
        mCurrentView = mWebViews.get(position);
        mDrawerLayout.closeDrawer(mDrawer);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The toggle icon can only sync once the view state is restored, which is why this runs in
        // onPostCreate.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * ページ遷移したとき、リストの選択を一緒に動かす
     *
     * @param view
     */
    @Override
    public void changePositionDrawerList(LightningView view) {
        // Starts from the checked row, so a tab that cannot be found leaves the selection where it
        // is. invalidateViews redraws every row.
        int oldTabNumber = mDrawerList.getCheckedItemPosition();

        for(int index = 0 ; mWebViews.size() > index ; index++ ){
            if (mWebViews.get(index).getTabNumber() == view.getTabNumber()){
                oldTabNumber = index;
                break;
            }
        }
        mDrawerList.setItemChecked( oldTabNumber ,true );
        mDrawerList.invalidateViews();
    }

    @Override
    public void showTab(LightningView view) {
        if (view == null) return;
        // ここで、表示を行う
        mCurrentView = view;

        // Any existing content is removed before the tab is added. An IllegalStateException from
        // addView, raised when the view already has a parent, is ignored.
        try {
            mBrowserFrame.removeAllViews();
        } catch (Exception e) {
        }
        // The URL box shows the new tab's address, and the tab resumes before it is attached.
        updateUrl(mCurrentView.getUrl());
        mCurrentView.onResume();
        try {
            mBrowserFrame.addView(view);
        } catch(IllegalStateException e) {
        }
    }

    /**
     * ActionBarの表示、非表示を切り替える
     */
    private void ActionBarCheck() {
        try{
            // The action bar is hidden only when the device has a permanent menu key, exactly one
            // tab is open and the URL bar is off; in every other case it is shown. Errors are
            // printed and leave the bar as it was.
            boolean isPhone = ViewConfiguration.get(this).hasPermanentMenuKey();
            mActionBar.setIcon(writeOnDrawable(mWebViews.size()));
            showActionBar();
            if(isPhone&&mWebViews.size()==1&&!URLBar) {
                hideActionBar();
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Frame that holds the shown tab. It is static and is set by initialize.
     */
    private static FrameLayout mBrowserFrame;

    public BitmapDrawable writeOnDrawable(int count) {
        // Draws the tab count centred on a square transparent bitmap as tall as the action bar,
        // which becomes the bar's icon.
        Bitmap bm = Bitmap.createBitmap(mActionBarSize, mActionBarSize,
                Bitmap.Config.ARGB_8888);

        // 99を超える場合は99として扱う
        if (count >= 100) {
            count = 99;
        }
        String countText = "" + count;
        // 描画クラスの情報を宣言
        Paint ViewPaint = new Paint();

        // 描画位置
        ViewPaint.setTextAlign(Paint.Align.CENTER);
        // アンチエイリアス
        ViewPaint.setAntiAlias(true);
        // スタイル
        ViewPaint.setStyle(Paint.Style.FILL);
        // フォントの色
        ViewPaint.setColor(mNumberIconColor);
        // 文字の大きさの設定
        if (mActionBarSizeDp < 50) {
            // ２桁のときは文字の大きさ調整
            if (count > 9) {
                ViewPaint
                        .setTextSize(BrowserActivity.mActionBarSize * 3 / 4);
            } else {
                ViewPaint.setTextSize(BrowserActivity.mActionBarSize * 9
                        / 10);
            }
        } else {
            ViewPaint.setTextSize(BrowserActivity.mActionBarSize * 3 / 4);
        }
        Canvas c = new Canvas(bm);
        // 文字書き込み
        c.drawText(countText, c.getWidth() / 2, (int) (c.getHeight() / 2 - (ViewPaint.descent() + ViewPaint.ascent()) / 2),
                ViewPaint);
        return new BitmapDrawable(getResources(), bm);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("","onCreateOptionsMenu");
        // All items share group 0 and order 0, so they appear in the order they are added.
        menu.add(0, MENU_NEW_TAB, 0 , CommonFunction.getLanguae(this,R.string.BROWSER_MENU_NEW_TAB,"BROWSER_MENU_NEW_TAB") );
        menu.add(0, MENU_CLOSE_TAB, 0 , CommonFunction.getLanguae(this,R.string.BROWSER_MENU_CLOSE,"BROWSER_MENU_CLOSE") );
        menu.add(0, MENU_TAB_LIST, 0 , CommonFunction.getLanguae(this,R.string.BROWSER_MENU_TAB_LIST,"BROWSER_MENU_TAB_LIST") );
        menu.add(0, MENU_CLOSE_TAB_LIST, 0 , CommonFunction.getLanguae(this,R.string.BROWSER_MENU_TAB_LIST_CLOSE,"BROWSER_MENU_TAB_LIST_CLOSE") );
        menu.add(0, MENU_BACK, 0 , CommonFunction.getLanguae(this,R.string.BROWSER_MENU_RETURN,"BROWSER_MENU_RETURN") );
        menu.add(0, MENU_FORWARD, 0 , CommonFunction.getLanguae(this,R.string.BROWSER_MENU_NEXT,"BROWSER_MENU_NEXT") );
        menu.add(0, MENU_RELOAD, 0 ,CommonFunction.getLanguae(this,R.string.BROWSER_MENU_RELOAD,"BROWSER_MENU_RELOAD") );

        // The address bar pair is added only when the bar is not forced hidden. Add-bookmark
        // depends on the bookmark setting, and the password and token items depend on the flags
        // set by getBundle.
        if(!"HIDE".equals(BundleContents.HIDEADDRESSBAR)) {
            menu.add(0, MENU_HIDE_ADDRESS_BAR, 0 , CommonFunction.getLanguae(this,R.string.BROWSER_MENU_ADDRESSBAR_HIDDEN,"BROWSER_MENU_ADDRESSBAR_HIDDEN") );
            menu.add(0, MENU_SHOW_ADDRESS_BAR, 0 , CommonFunction.getLanguae(this,R.string.BROWSER_MENU_ADDRESSBAR_DISPLAY,"BROWSER_MENU_ADDRESSBAR_DISPLAY") );
        }

        menu.add(0, MENU_BOOKMARKS, 0 ,CommonFunction.getLanguae(this,R.string.BROWSER_MENU_BOOKMARK,"BROWSER_MENU_BOOKMARK"));

        if(!"FORBIDDEN".equals(BundleContents.FORBIDDENBOOKMARK)) {
            menu.add(0, MENU_ADD_BOOKMARK, 0 ,CommonFunction.getLanguae(this,R.string.BROWSER_MENU_BOOKMARK_ADD,"BROWSER_MENU_BOOKMARK_ADD") );
        }

        if (!PasswordChange) {
            menu.add(0, MENU_PASSWORD_CHANGE, 0, CommonFunction.getLanguae(this, R.string.BROWSER_MENU_PASSWORD_CHANGE, "BROWSER_MENU_PASSWORD_CHANGE"));
        }

        if(!OneTimeAuth) {
            menu.add(0, MENU_ONE_TIME_TOKEN, 0 , CommonFunction.getLanguae(this,R.string.BROWSER_MENU_ONE_TIME_TOKEN,"BROWSER_MENU_ONE_TIME_TOKEN") ).setEnabled(!DisableOneTimeAuth);
        }

        menu.add(0, MENU_SIGN_OUT, 0 ,CommonFunction.getLanguae(this,R.string.BROWSER_MENU_SIGN_OUT,"BROWSER_MENU_SIGN_OUT") );

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * 表示前状態のチェック
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Only the address bar item that fits the bar's current visibility is shown, so both can
        // call the same toggle in UrlSet.
        if(!"HIDE".equals(BundleContents.HIDEADDRESSBAR)) {
            LinearLayout searchbar = (LinearLayout)findViewById(R.id.searchLinear);
            MenuItem setHidden = menu.findItem(MENU_HIDE_ADDRESS_BAR);
            MenuItem setDisplay  = menu.findItem(MENU_SHOW_ADDRESS_BAR);
            if(searchbar.getVisibility() != View.VISIBLE) {
                setHidden.setVisible(false);
                setDisplay.setVisible(true);
            } else {
                setHidden.setVisible(true);
                setDisplay.setVisible(false);
            }
        }
        MenuItem setCloseTabList = menu.findItem(MENU_TAB_LIST);
        MenuItem setClosedTabList = menu.findItem(MENU_CLOSE_TAB_LIST);
        // ドロワが開いているか
        if(mDrawerLayout.isDrawerOpen(mDrawer)) {
            setCloseTabList.setVisible(false);
            setClosedTabList.setVisible(true);
        } else {
            setCloseTabList.setVisible(true);
            setClosedTabList.setVisible(false);
        }

        MenuItem setCloseTab = menu.findItem(MENU_CLOSE_TAB);
        // Close-tab is hidden when only one tab is open, which matches deletetab refusing to close
        // the last tab.
        if(mWebViews.size()==1) {
            setCloseTab.setVisible(false);
        } else {
            setCloseTab.setVisible(true);
        }

        // Back and forward start disabled and are enabled only when the shown tab has that
        // history; with no shown tab they stay disabled.
        MenuItem setReturn = menu.findItem(MENU_BACK);
        setReturn.setEnabled(false);
        if(mCurrentView != null) {
            if(mCurrentView.canGoBack()) {
                setReturn.setEnabled(true);
            }
        }

        MenuItem setNext = menu.findItem(MENU_FORWARD);
        setNext.setEnabled(false);
        if(mCurrentView != null) {
            if(mCurrentView.canGoForward()) {
                setNext.setEnabled(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Activate the navigation drawer toggle
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case MENU_NEW_TAB:
                // 新規タブを開く
                try {
                    createNewTab(null, true, null, false, false);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case MENU_FORWARD:
                // Forward, reload and back use the first tab when none is shown, and call
                // ProgressShow after navigating.
                if (mCurrentView != null) {
                    if (mCurrentView.canGoForward()) {
                        mCurrentView.goForward();
                        mCurrentView.ProgressShow();
                    }
                } else {
                    LightningView mFirstWeb =  this.mWebViewsFirstView();
                    if( mFirstWeb.canGoForward()){
                        mFirstWeb.goForward();
                        mFirstWeb.ProgressShow();
                    }
                }
                return true;
            case MENU_RELOAD:
                if (mCurrentView != null) {
                    mCurrentView.reload();
                    mCurrentView.ProgressShow();
                } else {
                    LightningView mFirstWeb =  this.mWebViewsFirstView();
                    mFirstWeb.reload();
                    mFirstWeb.ProgressShow();
                }
                return true;
            //　URL表示
            case MENU_HIDE_ADDRESS_BAR:
                UrlSet(true);
                return true;
            case MENU_BOOKMARKS:
                openBookmarks();
                return true;
            case MENU_ADD_BOOKMARK:
                // 追加時の処理
                try {
                    String titleSet = "";
                    String urlSet = "";
                    if(mCurrentView != null) {
                        titleSet = mCurrentView.getTitle();
                        urlSet = mCurrentView.getUrl();
                    } else {
                        LightningView mFirstWeb =  this.mWebViewsFirstView();
                        titleSet = mFirstWeb.getTitle();
                        urlSet = mFirstWeb.getUrl();
                    }
                    // The bookmark add screen receives the title, the URL, TYPE "New" and the user
                    // position. Any error is written to the log.
                    Intent intent = new Intent(mActivity, FavoriteAddView.class);
                    Bundle set = new Bundle();
                    set.putString("TITLE",titleSet);
                    set.putString("URL",urlSet);
                    set.putString("TYPE","New");
                    set.putString("iPosition",iPosition);
                    intent.putExtras(set);
                    startActivity(intent);
                } catch(Exception ex) {
                    CommonFunction.GenerateLog(ex.getMessage());
                }
                return true;
            case MENU_SIGN_OUT:
                // Sign-out only finishes the activity; onDestroy then clears cookies, credentials
                // and the push registration.
                finish();
                return true;
            case 100:
                return true;
            case MENU_BACK:
                if (mCurrentView != null) {
                    if (mCurrentView.canGoBack()) {
                        mCurrentView.goBack();
                        mCurrentView.ProgressShow();
                    }
                }else{
                    LightningView mFirstWeb =  this.mWebViewsFirstView();
                    if( mFirstWeb.canGoBack()){
                        mFirstWeb.goBack();
                        mFirstWeb.ProgressShow();
                    }
                }
                return true;
            case MENU_ONE_TIME_TOKEN:
                // トークン作成
                OneTimeTokenManualCreate();

                return true;
            case MENU_SHOW_ADDRESS_BAR:
                // Both address bar items call the same toggle, because UrlSet reads the bar's
                // current visibility.
                UrlSet(true);
                return true;
            case MENU_PASSWORD_CHANGE:
                // パスワード変更
                ChangeNewPassWord("");
                return true;
            case MENU_CLOSE_TAB:
                deletetab(mCurrentView);
                return true;
            case MENU_TAB_LIST:
                // ナビゲーションドロワーを開く
                mDrawerLayout.openDrawer(Gravity.LEFT);
                return true;
            case MENU_CLOSE_TAB_LIST:
                // ナビゲーションドロワーを閉じる
                mDrawerLayout.closeDrawer(mDrawer);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Asks for the one-time code in a masked numeric input. OK with text builds the token; OK with
     * nothing shows an error. The dialog cannot be dismissed by back, only by its buttons.
     */
    private void OneTimeTokenManualCreate() {
        String title = CommonFunction.getLanguae(this, R.string.ONE_TIME_TOKEN_MANUAL_TITLE, "ONE_TIME_TOKEN_MANUAL_TITLE");
        String message = CommonFunction.getLanguae(this, R.string.ONE_TIME_TOKEN_MANUAL_MESSAGE, "ONE_TIME_TOKEN_MANUAL_MESSAGE");
        AlertDialog.Builder dlg;
        dlg = new AlertDialog.Builder(this);
        dlg.setTitle(title);
        dlg.setMessage(message);
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.input_dialog, null);
        PassTokenText = (EditText) v.findViewById(R.id.editText);
        int inputtype = InputType.TYPE_CLASS_TEXT;
        // The input type flags are OR'ed together so the code is entered as masked digits.
        inputtype = inputtype | EditorInfo.TYPE_CLASS_NUMBER;
        inputtype = inputtype | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL;
        inputtype = inputtype | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD;
        PassTokenText.setInputType(inputtype);
        dlg.setView(v);
        dlg.setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_OK, "OK"),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String temp = PassTokenText.getText().toString();
                    if (0 != temp.length()) {
                        try {
                            CreateAuthPassWord(temp);
                        } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | UnsupportedEncodingException | IllegalBlockSizeException | InvalidAlgorithmParameterException | BadPaddingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // ワンタイムトークン情報入力エラー
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                BrowserActivity.this);
                        builder.setTitle(CommonFunction.getLanguae(
                                BrowserActivity.this,
                                R.string.ONE_TIME_TOKEN_TITLE,
                                "ONE_TIME_TOKEN_TITLE"));
                        builder.setMessage(CommonFunction.getLanguae(
                                BrowserActivity.this,
                                R.string.ERROR_ONE_TIME_TOKEN,
                                "ERROR_ONE_TIME_TOKEN"));
                        builder.setNegativeButton(CommonFunction.getLanguae(
                                BrowserActivity.this,
                                R.string.DIALOG_BUTTON_CLOSE,
                                "DAIALOG_BUTTON_CLOSE"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                        builder.show();
                    }
                }
            });
        dlg.setCancelable(false);

        dlg.setNegativeButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"),null);

        dlg.show();
    }

    private void CreateAuthPassWord(String value) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // パスワード(MD5)////////////////////////////////////////////////////////////////////////
        String fixed_suffix = getString(R.string.fixed_suffix);
        // The entered code is joined with the device unique id, the bundle's one-time token and a
        // suffix from resources, and the result is hashed with MD5.digestMd5.
        String passtoken = value + BundleContents.UNIQUID +	BundleContents.ONETIMETOKEN + fixed_suffix;
        passtoken = MD5.digestMd5(passtoken);

        byte[] key = getString(R.string.aes_key).getBytes("UTF-8");

        String className;
        String UserPass;
        String token = getString(R.string.class_token);
        String application_id = getString(R.string.application_id);

        // アクセスキーが使えるかどうか
        if ("EXIST".equals(BundleContents.ACCESSAPPLY)) {
            className = getString(R.string.class_acsk);
            UserPass =BundleContents.ACCESSKEY;
        } else {
            className = getString(R.string.class_pass);
            if (Pass.equals(BundleContents.PASSWORD)) {
                UserPass = BundleContents.PASSWORD;
            } else {
                UserPass = Pass;
            }
        }

        // Five parts are joined with colons: application id, class name, secret, class token and
        // hash. The text is encrypted by AES.encrypt with the UTF-8 bytes of the key resource and
        // then Base64-encoded; Base64.DEFAULT inserts line breaks into long output.
        String plain_text = application_id +":"+className+":"+UserPass+":"+token+":"+passtoken;
        byte[] b = plain_text.getBytes("UTF-8");
        b = AES.encrypt(key,b);

        AuthTokenbase64Text = Base64.encodeToString(b, Base64.DEFAULT);

        ((FavoriteLoadURL) this.getApplicationContext()).setAuthTokenbase64Text(AuthTokenbase64Text);
        AlertDialog.Builder dlg;
        // タイトル設定
        String mAlertTitle =  CommonFunction.getLanguae(this, R.string.ONE_TIME_TOKEN_TITLE, "ONE_TIME_TOKEN_TITLE");
        // メッセージ設定
        String mAlertMessage =   CommonFunction.getLanguae(this, R.string.ONE_TIME_TOKEN_MANUAL_MESSAGE, "ONE_TIME_TOKEN_MESSAGE");
        dlg = new AlertDialog.Builder(this);
        dlg.setTitle(mAlertTitle);
        dlg.setMessage(mAlertMessage);
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.input_dialog, null);

        // The result box shows the token in plain text. Copy puts it on the clipboard as a
        // text/plain clip and sets isAuthTokenCopied, which onStop then resets.
        PassTokenText = (EditText) v.findViewById(R.id.editText);
        int inputtype = InputType.TYPE_CLASS_TEXT;
        PassTokenText.setInputType(inputtype);
        PassTokenText.setText(AuthTokenbase64Text);
        dlg.setView(v);
        dlg.setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_COPY, "DAIALOG_BUTTON_COPY"),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // コピーしたものをクリップボードに追加する
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData.Item item = new ClipData.Item(AuthTokenbase64Text);
                        String[] flavor = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                        ClipData text = new ClipData(new ClipDescription("text_data", flavor), item);
                        clipboard.setPrimaryClip(text);
                        isAuthTokenCopied = true;
                    }
                });
        dlg.setCancelable(false);
        dlg.setNegativeButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"),null);
        dlg.show();
    }

    /**
     * URLの表示、非表示の管理
     */
    private void UrlSet(boolean isTouch) {
        // Toggles the URL bar. Showing it stores an empty value and hiding it stores "1", the
        // value onCreate reads back. ActionBarCheck then runs because the bar state affects
        // whether the action bar hides; with isTouch false only that recheck happens.
        Log.d("","UrlSet");
        try {
            if (isTouch) {
                LinearLayout searchbar = (LinearLayout) findViewById(R.id.searchLinear);
                // 非表示の場合、表示に変更する
                if (searchbar.getVisibility() != View.VISIBLE) {
                    URLBar = true;
                    searchbar.setVisibility(View.VISIBLE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(getResources().getStringArray(R.array.preference_ary_urlbar)[0], "");
                    editor.commit();
                } else {
                    URLBar = false;
                    searchbar.setVisibility(View.INVISIBLE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(getResources().getStringArray(R.array.preference_ary_urlbar)[0], "1");
                    editor.commit();
                }
            }
            ActionBarCheck();
        } catch(Exception ex) {
            Log.d("","UrlSet:ex:" + ex.getMessage());
            CommonFunction.GenerateLog(ex.getMessage());
        }
    }

    /**
     * お気に入りフォルダを新規に開く
     */
    private void openBookmarks() {
        // Opens the bookmark folders screen, passing FORBIDDEN when adding bookmarks is not
        // allowed, plus the user position. Errors are logged.
        try {
            Intent intent = new Intent(mActivity, FavoriteFolderActivity.class);

            Bundle set = new Bundle();
            if("FORBIDDEN".equals(BundleContents.FORBIDDENBOOKMARK)) {
                set.putString("FORBIDDEN","FORBIDDEN");
            } else {
                set.putString("FORBIDDEN","");
            }
            set.putString("iPosition",iPosition);
            intent.putExtras(set);
            startActivity(intent);
        } catch (Exception ex) {
            CommonFunction.GenerateLog(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise, if the tab has history, a tab that is not
        // shown (hidden behind fullscreen) leaves fullscreen and a shown one goes back. Without
        // history a toast appears and the screen stays. Only with no tab does the default back
        // handling run.
        ActionBarCheck();
        // List Mode is open.
        if (mDrawerLayout.isDrawerOpen(mDrawer)) {
            mDrawerLayout.closeDrawer(mDrawer);
        }else{
            if(mCurrentView!=null){
                if( mCurrentView.canGoBack()){
                    if(!mCurrentView.isShown()){
                        this.onHideCustomView();
                    } else {
                        mCurrentView.goBack();
                    }
                }else{
                    showCannotGoBack();
                }
            }else{
                super.onBackPressed();
            }
        }
    }

    @Override
    public ArrayList<String> get365Infos() {
        // Returns a fixed order: user id field, password field, sign-in button, account tile link
        // id, sign-in URL, user id, password and federation type. Callers must index by these
        // positions.
        ArrayList<String> get365Infos = new ArrayList<String>();
        get365Infos.add(UserId_InputText);
        get365Infos.add(Password_InputText);
        get365Infos.add(SignIn_Button);
        get365Infos.add(Account_Tile_Link_ID);
        get365Infos.add(Office365URL);
        get365Infos.add(BundleContents.USERID);
        get365Infos.add(BundleContents.PASSWORD);
        get365Infos.add(BundleContents.FEDTYPE);
        return get365Infos;
    }

    /**
     * パスワード変更
     */
    private void ChangeNewPassWord(String value) {
        // First step of the password change: asks for the new password. value prefills the box
        // when the dialog is reopened after an error.
        String title = CommonFunction.getLanguae(this, R.string.PASSWORD_CHANGE_TITLE, "PASSWORD_CHANGE_TITLE");
        String message = CommonFunction.getLanguae(this, R.string.NEW_PASSWORD_CHANGE_MESSAGE, "NEW_PASSWORD_CHANGE_MESSAGE");

        // editText is replaced by each password dialog, so AlertMessage later reads whichever box
        // was created last.
        editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setText(value);
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setView(editText)
                .setCancelable(false)
                .setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_OK, "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty entry shows an error whose Close reopens this step. A non-empty
                        // entry moves on to the confirmation step.
                        if ("".equals(editText.getText().toString())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    BrowserActivity.this);

                            builder.setTitle(CommonFunction.getLanguae(
                                    BrowserActivity.this,
                                    R.string.INPUT_ERR,
                                    "INPUT_ERR"));
                            builder.setMessage(CommonFunction.getLanguae(
                                    BrowserActivity.this,
                                    R.string.INPUT_ERR_PASSWORD_EMPTY,
                                    "INPUT_ERR_PASSWORD_EMPTY"));
                            builder.setPositiveButton(CommonFunction.getLanguae(
                                    BrowserActivity.this,
                                    R.string.DIALOG_BUTTON_CLOSE,
                                    "DAIALOG_BUTTON_CLOSE"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ChangeNewPassWord(editText.getText().toString());
                                }
                            });
                            builder.setCancelable(false);
                            builder.show();
                        } else {
                            String value = editText.getText().toString();
                            ChangeNewPassWordMore(value, "");
                        }
                    }
                })
                .setNegativeButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Do Nothing
                            }
                        }).create();
        // Whenever the box gains focus, the dialog window asks for the soft keyboard to stay
        // visible.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    alertDialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        alertDialog.show();
    }

    private void ChangeNewPassWordMore(String newPassword,String value) {
        // Confirmation step. When value is not empty it prefills the box and places the cursor at
        // the end of the text.
        String Passmessage = CommonFunction.getLanguae(this, R.string.NEW_PASSWORD_MORE_CHANGE_MESSAGE, "NEW_PASSWORD_MORE_CHANGE_MESSAGE");

        editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        if (!"".equals(value)) {
            editText.setText(value);

            // カーソルを文字列一番後ろに設定
            editText.requestFocus();
            editText.setSelection(value.length());
        }

        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(CommonFunction.getLanguae(this, R.string.PASSWORD_CHANGE_TITLE, "PASSWORD_CHANGE_TITLE"))
                .setMessage(Passmessage)
                .setView(editText)
                .setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_OK, "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A matching confirmation sends the change. A mismatch shows an error
                        // whose Close restarts the first step, prefilled with the first entry.
                        if (newPassword.equals(editText.getText().toString())) {
                            String value = editText.getText().toString();
                            try {
                                PasswordChangeApi(value);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    BrowserActivity.this);

                            builder.setTitle(CommonFunction.getLanguae(
                                    BrowserActivity.this,
                                    R.string.INPUT_ERR,
                                    "INPUT_ERR"));
                            builder.setMessage(CommonFunction.getLanguae(
                                    BrowserActivity.this,
                                    R.string.API_ERR_PASSWORD_FAILED_title,
                                    "API_ERR_PASSWORD_FAILED_title"));
                            builder.setPositiveButton(CommonFunction.getLanguae(
                                    BrowserActivity.this,
                                    R.string.DIALOG_BUTTON_CLOSE,
                                    "DAIALOG_BUTTON_CLOSE"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ChangeNewPassWord(newPassword);
                                }
                            });
                            builder.setCancelable(false);
                            builder.show();
                        }
                    }
                })
                .setNegativeButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 何もしない
                            }
                        }).setCancelable(false).create();
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    alertDialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        alertDialog.show();
    }

    private void PasswordChangeApi(String ChangePass) throws IOException {
        // Sends the change with the mail address, domain, unique id, user agent and the loaded
        // proxy.
        PassChangeAPI api = new PassChangeAPI(this);

        api.setUid(BundleContents.MAILADDRESS,sDomain,BundleContents.UNIQUID, sUserAgent);
        api.setPassWord(ChangePass);

        // Userエージェント
        api.setUserAgent(sUserAgent);

        String response[] = api.ApiRequest(proxy);
        // タイトル
        String title = CommonFunction.getLanguae(this,R.string.BROWSER_MENU_PASSWORD_CHANGE,"BROWSER_MENU_PASSWORD_CHANGE");

        // Outcomes: "1" shows the API's error message, "9" shows the server text in response[1],
        // "0" saves the new password, and any other code is turned into a message by
        // getErrStatusCode. Failure alerts reopen the password dialog.
        if (response[0] == "1") {
            // メッセージ表示画面へとんでいく
            AlertMessage(title, api.getErrorMessage(), false);
        } else if (response[0] == "9") {
            // メッセージ表示画面へとんでいく
            AlertMessage(title, response[1], false);
        } else if (response[0] == "0") {
            PassSave(ChangePass);
        } else {
            AlertMessage(title, CommonFunction.getErrStatusCode(response[0], this), false);
        }
    }

    /**
     *
     * @param newPassword 新しいパスワード
     */
    private void PassSave(String newPassword) {
        // パスワードの保存形態も変更する
        Pass = newPassword;
        handler = new Handler();
        // The database update is posted to the calling thread's handler, so it runs after this
        // method returns and after the success alert has been asked to show.
        handler.post(new Runnable(){
            public void run() {
                // DBからデータを取得
                final UserDB dbs = new UserDB(BrowserActivity.this);
                ArrayList<UserInformation> dbdatas = new ArrayList<UserInformation>();

                dbdatas.addAll(dbs.selectAll(BrowserActivity.this));
                for(int i = 0; i<dbdatas.size(); i++) {
                    UserInformation info = new UserInformation(BrowserActivity.this);
                    // Only the first user row whose check flag is 1 is used, and the loop stops
                    // there. Its password is re-encrypted and stored only when its passcheack
                    // value is 0. A failure, such as iPosition not parsing as an int, is logged.
                    if (dbdatas.get(i).getCheack() == 1) {
                        info = dbdatas.get(i);

                        // パスワードの保存方式のチェック
                        if(info.getPasscheack()==0) {
                            try {
                                info.setId(Integer.parseInt(iPosition));
                                PassEncryption Passcoder = new PassEncryption(BrowserActivity.this);
                                info.setPassword(Passcoder.PassEncrypt(Pass, info, dbs));
                                dbs.update(info);
                            } catch (Exception ex) {
                                CommonFunction.GenerateLog(ex.getMessage());
                            }
                        }
                        break;
                    }
                }
                dbs.close();
            }
        });

        String AlertTitle = CommonFunction.getLanguae(this, R.string.BROWSER_MENU_PASSWORD_CHANGE, "BROWSER_MENU_PASSWORD_CHANGE");
        String AlertMessage = CommonFunction.getLanguae(this, R.string.PASSWORD_CHANGE_SUCCESS, "PASSWORD_CHANGE_SUCCESS");
        // isSuccess is true, so closing this alert does not reopen the password dialog.
        AlertMessage(AlertTitle, AlertMessage, true);
    }

    /**
     * Cancels all notifications and sends the unregister request with the stored token and tenant.
     * get() makes the calling thread wait until the request completes.
     */
    private void UnregisterById() {
        GAEClient mClient = new GAEClient(this);
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
            // 共通プリファレンスから、登録済みのトークンを取得する
            String token = pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[1], "");

            String tenantName = BundleContents.TENANT;
            String tempTenant = pref.getString(getResources().getStringArray(R.array.preference_ary_acount)[1], "");
            if ("".equals(tempTenant)||tempTenant==null) {
                tempTenant = tenantName;
            }
            mClient.setTenant(tempTenant);
            mClient.execute(
                            "/gcm_365/unregister_by_id",token
                    ).get();

        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }

    private void unregisterReceiver() {
        GAEClient mClient = new GAEClient(this);

        // Same request as UnregisterById, but it is not waited for; onDestroy calls this one.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        // 共通プリファレンスから、登録済みのトークンを取得する
        String token = pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[1], "");

        String tenantName = BundleContents.TENANT;
        String tempTenant = pref.getString(getResources().getStringArray(R.array.preference_ary_acount)[1], "");
        if ("".equals(tempTenant)||tempTenant==null) {
            tempTenant = tenantName;
        }
        mClient.setTenant(tempTenant);

        mClient
                .execute(
                        "/gcm_365/unregister_by_id",token);
    }

    /**
     * Shows a result dialog that cannot be dismissed by back. On failure, Close reopens the first
     * password step with the text from the latest password box; on success it only dismisses.
     */
    private void AlertMessage(final String title, String message, final boolean isSuccess) {
        try {
            if (ad != null) {
                ad = null;
            }
            String alertDialogClose =
                    CommonFunction.getLanguae(
                            BrowserActivity.this,
                            R.string.DIALOG_BUTTON_CLOSE,
                            "DAIALOG_BUTTON_CLOSE");

            ad = new AlertDialog.Builder(BrowserActivity.this);
            ad.setTitle(title);
            ad.setMessage(message);
            ad.setPositiveButton(alertDialogClose, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(!isSuccess) {
                        ChangeNewPassWord(editText.getText().toString());
                    }
                }
            });
            ad.setCancelable(false);
            ad.show();
        } catch(Exception ex){
            CommonFunction.GenerateLog(ex.getMessage());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Every BundleContents setting is copied into the bundle so onRestoreInstanceState can put
        // it back into the static fields when the activity is recreated.
        super.onSaveInstanceState(outState);

        // Save UI state changes to the savedInstanceState.
        outState.putString("SSODEVICE", BundleContents.SSODEVICE);
        outState.putString("SSOPOSTDATA", BundleContents.SSOPOSTDATA);
        outState.putString("USERPOSITION", BundleContents.USERPOSITION);
        outState.putString("FORBIDDENBOOKMARK", BundleContents.FORBIDDENBOOKMARK);
        outState.putString("HIDEADDRESSBAR", BundleContents.HIDEADDRESSBAR);
        outState.putString("CLIPBOARD", BundleContents.CLIPBOARD);
        outState.putString("PRINT", BundleContents.PRINT);
        outState.putString("USERAGENT", BundleContents.USERAGENT);
        outState.putString("LINKCONTROL", BundleContents.LINKCONTROL);
        outState.putString("UNIQUID", BundleContents.UNIQUID);
        outState.putString("MAILADDRESS", BundleContents.MAILADDRESS);
        outState.putString("FILEPREVIEW", BundleContents.FILEPREVIEW);
        outState.putString("ACCESSLOG", BundleContents.ACCESSLOG);
        outState.putString("DOMAIN", BundleContents.DOMAIN);
        outState.putString("DRIVEFORBIDDEN", BundleContents.DRIVEFORBIDDEN);

        /* ADFS用の変数 */
        outState.putString("FEDTYPE", BundleContents.FEDTYPE);
        outState.putString("ACCESSKEY", BundleContents.ACCESSKEY);
        outState.putString("ACCESSAPPLY", BundleContents.ACCESSAPPLY);
        outState.putString("ONETIMETOKEN", BundleContents.ONETIMETOKEN);
        outState.putString("PASSWORD", BundleContents.PASSWORD);
        outState.putString("USERID", BundleContents.USERID);
        outState.putString("AUTOREDIRECTURL", BundleContents.AUTOREDIRECTURL);
        outState.putString("PASSCHANGE", BundleContents.PASSCHANGE);
        outState.putString("USERIDINPUTTEXT", BundleContents.USERIDINPUTTEXT);
        outState.putString("PASSINPUTTEXT", BundleContents.PASSINPUTTEXT);
        outState.putString("SIGNINBUTTON", BundleContents.SIGNINBUTTON);
        outState.putString("ACCOUNTTITLEID", BundleContents.ACCOUNTTITLEID);
        outState.putString("OFFICE365URL", BundleContents.OFFICE365URL);

        /* タイムアウト用 */
        outState.putInt("SIGNOUTSECOND", BundleContents.SIGNOUTSECOND);
        outState.putInt("LOCKOUTSECOND", BundleContents.LOCKOUTSECOND);
        outState.putStringArrayList("NEWWINDOWURL", BundleContents.NEWWINDOWURL);
        outState.putStringArrayList("URLPATTERNURL", BundleContents.URLPATTERNURL);
        outState.putStringArrayList("SHAREDBMNAME", BundleContents.SHAREDBMNAME);
        outState.putStringArrayList("SHAREDBMURL", BundleContents.SHAREDBMURL);

        /* 完全モバイル用 */
        outState.putString("ISACCEPTONLYBROWSING", BundleContents.ISACCEPTONLYBROWSING);
        outState.putString("ISVALIDDEVICE", BundleContents.ISVALIDDEVICE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The static settings are restored before getBundle, because getBundle reads them.
        BundleContents.SSODEVICE = savedInstanceState.getString("SSODEVICE");
        BundleContents.SSOPOSTDATA = savedInstanceState.getString("SSOPOSTDATA");
        BundleContents.USERPOSITION = savedInstanceState.getString("USERPOSITION");
        BundleContents.FORBIDDENBOOKMARK = savedInstanceState.getString("FORBIDDENBOOKMARK");
        BundleContents.HIDEADDRESSBAR = savedInstanceState.getString("HIDEADDRESSBAR");
        BundleContents.CLIPBOARD = savedInstanceState.getString("CLIPBOARD");
        BundleContents.PRINT = savedInstanceState.getString("PRINT");
        BundleContents.USERAGENT = savedInstanceState.getString("USERAGENT");
        BundleContents.LINKCONTROL = savedInstanceState.getString("LINKCONTROL");
        BundleContents.UNIQUID = savedInstanceState.getString("UNIQUID");
        BundleContents.MAILADDRESS = savedInstanceState.getString("MAILADDRESS");
        BundleContents.FILEPREVIEW = savedInstanceState.getString("FILEPREVIEW");
        BundleContents.ACCESSLOG = savedInstanceState.getString("ACCESSLOG");
        BundleContents.DOMAIN = savedInstanceState.getString("DOMAIN");
        BundleContents.DRIVEFORBIDDEN = savedInstanceState.getString("DRIVEFORBIDDEN");

		/* ADFS用の変数 */
        BundleContents.FEDTYPE = savedInstanceState.getString("FEDTYPE");
        BundleContents.ACCESSKEY = savedInstanceState.getString("ACCESSKEY");
        BundleContents.ACCESSAPPLY = savedInstanceState.getString("ACCESSAPPLY");
        BundleContents.ONETIMETOKEN = savedInstanceState.getString("ONETIMETOKEN");
        BundleContents.PASSWORD = savedInstanceState.getString("PASSWORD");
        BundleContents.USERID = savedInstanceState.getString("USERID");
        BundleContents.AUTOREDIRECTURL = savedInstanceState.getString("AUTOREDIRECTURL");
        BundleContents.PASSCHANGE = savedInstanceState.getString("PASSCHANGE");
        BundleContents.USERIDINPUTTEXT = savedInstanceState.getString("USERIDINPUTTEXT");
        BundleContents.PASSINPUTTEXT = savedInstanceState.getString("PASSINPUTTEXT");
        BundleContents.SIGNINBUTTON = savedInstanceState.getString("SIGNINBUTTON");
        BundleContents.ACCOUNTTITLEID = savedInstanceState.getString("ACCOUNTTITLEID");
        BundleContents.OFFICE365URL = savedInstanceState.getString("OFFICE365URL");

		/* タイムアウト用 */
        BundleContents.SIGNOUTSECOND = savedInstanceState.getInt("SIGNOUTSECOND");
        BundleContents.LOCKOUTSECOND = savedInstanceState.getInt("LOCKOUTSECOND");
        BundleContents.NEWWINDOWURL = savedInstanceState.getStringArrayList("NEWWINDOWURL");
        BundleContents.URLPATTERNURL = savedInstanceState.getStringArrayList("URLPATTERNURL");
        BundleContents.SHAREDBMNAME = savedInstanceState.getStringArrayList("SHAREDBMNAME");
        BundleContents.SHAREDBMURL = savedInstanceState.getStringArrayList("SHAREDBMURL");

		/* 完全モバイル用 */
        BundleContents.ISACCEPTONLYBROWSING = savedInstanceState.getString("ISACCEPTONLYBROWSING");
        BundleContents.ISVALIDDEVICE = savedInstanceState.getString("ISVALIDDEVICE");

        // Rebuilds the screen and opens a first tab with clearCaches false.
        getBundle();
        initialize();

        if("".equals(ssoPostData)) {
            ssoPostData = null;
        }
        try {
            /* 新規タブ追加 */
            createNewTab(InitialURL, true, ssoPostData, true, false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // After the rebuild, the forced flag is set on the application object and the activity
        // finishes, so a restored browser closes right away.
        appState.setForced(true);
        mActivity.finish();
    }

    @Override
    public void longClickPage(String appName) {
    }


    /**
     * ロングタッチのイベント
     */
    private class DrawerItemLongClickListener implements
            ListView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            // Returning false leaves the long press unconsumed.
            return false;
        }

    }

    /**
     * タップした時の処理（画面を復帰させる）
     *
     */
    private class DrawerItemClickListener implements
            ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Clears the task-to-back flag before the tab is selected.
            mIsNewIntent = false;
            selectItem(position);
        }
    }

    /**
     * ドロワ左側のリスト追加処理
     */
    public class LightningViewAdapter extends ArrayAdapter<LightningView> {
        /**
         * Keeps the same list it was given, so data.get sees mWebViews as it is now.
         */
        Context context;
        int layoutResourceId;
        List<LightningView> data = null;

        public LightningViewAdapter(Context context, int layoutResourceId,
                                    List<LightningView> data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        /**
         * タブ一覧の各行を生成する
         */
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            final View result;
            LightningViewHolder holder = null;

            // A new row is inflated with a holder for its title and delete icon; a recycled row
            // reuses the holder stored in its tag.
            if (convertView == null) {

                LayoutInflater inflater = ((Activity) context)
                        .getLayoutInflater();
                result = inflater
                        .inflate(layoutResourceId, parent, false);
                holder = new LightningViewHolder();
                holder.txtTitle = (TextView) result.findViewById(R.id.text1);
                holder.exit = (ImageView) result.findViewById(R.id.delete1);

                result.setTag(holder);
            } else {
                result = convertView;
                holder = (LightningViewHolder) convertView.getTag();
            }
            // The position is stored again on every bind because rows are recycled. A tap on the
            // icon reads it back and closes that tab through deleteTab.
            holder.exit.setTag(position);

            // 削除ボタンの処理を設定する
            holder.exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer index = (Integer) v.getTag();
                    deleteTab(index);
                }

            });

            // The row shows the tab's current title.
            LightningView tab = data.get(position);
            holder.txtTitle.setText(tab.getTitle());
            return result;
        }

        class LightningViewHolder {
            TextView txtTitle;
            ImageView exit;
        }
    }

    static class FullscreenHolder extends FrameLayout {
        /**
         * Black container for fullscreen content. onTouchEvent returns true, so touches that reach
         * the container are consumed and do not fall through to the views beneath.
         */
        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }
}
