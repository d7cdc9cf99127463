/*
 * Wraps one WebView as a browser tab view. The constructor reads the saved proxy settings, policy
 * values from BundleContents and seven sign-in strings from the hosting BrowserController
 * activity, installs the page, chrome and download clients, and then loads a URL, a POST body or
 * the controller's start page. LightningWebClient applies policy to navigations and resource
 * requests, and records timing and query data that sendAccessLog posts after each finished page.
 * Page script calls back through JavaScriptInterface, whose methods inject SignInJS snippets
 * through loadUrl or schedule TimerTasks on the shared mainTimer; a new schedule cancels any step
 * still pending. Most public methods forward to the WebView and do nothing once onDestroy has set
 * it to null.
 */
package jp.renverio.WEB;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.v4.print.PrintHelper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.renverio.API.AccessLogAPI;
import jp.renverio.API.SignInJS;
import jp.renverio.CSI.BundleContents;
import jp.renverio.DB.ProxyInformation;
import jp.renverio.DB.Proxydb;
import jp.renverio.SSO.CommonFunction;
import jp.renverio.SSO.FavoriteLoadURL;
import jp.renverio.SSO.R;

/**
 * A RelativeLayout that inflates fragment_web into itself and keeps the WebView found inside it.
 * The hosting Activity must implement BrowserController, or construction fails with
 * ClassCastException.
 */
public class LightningView extends RelativeLayout {
    /**
     * The hosting activity seen as BrowserController. Tab, URL, progress, window and file-chooser
     * events are reported to it, and it supplies the start page, feature flags and sign-in values.
     */
    private BrowserController mBrowserController;
    /**
     * Platform level read once at class load; find() compares against it.
     */
    private static int API = Build.VERSION.SDK_INT;
    private Activity mActivity;
    private WebView mWebView;
    private WebSettings mSettings;
    /**
     * Tab caption and favicon, kept current by the chrome client and by onPageFinished.
     */
    private Title mTitle;
    /**
     * Random value in 0..99999 chosen at construction; two tabs can draw the same number.
     */
    private int tabNumber;
    private SwipeRefreshLayout mRefresh;
    /**
     * Bound to the thread that constructs the view. SateraitoTimerTask and showDriveForbiddenAlert
     * post through it so that their view work runs on that thread.
     */
    final Handler handler = new Handler();
    /**
     * Created in initializePreferences. onPageFinished calls it for every finished page, so it has
     * to exist before the first page ends.
     */
    LightningViewSetting mSetting;

    /**
     * Set by checkUrlPattern. When true, shouldOverrideUrlLoading shows the forbidden dialog and
     * drops the navigation.
     */
    boolean URLPattern;
    /**
     * Set by checkNewWindowPattern. When true, the navigation is handed to an external ACTION_VIEW
     * activity instead of loading in this tab.
     */
    boolean NewWindowURLPattern;
    /**
     * While true, shouldOverrideUrlLoading reuses the previous pattern results instead of
     * recomputing them. It is reset to false after a handled navigation and at the end of every
     * page.
     */
    boolean redirect;
    /**
     * Compared with "ACTIVE" in onPageFinished to decide whether sendAccessLog runs.
     */
    String IsActiveAccesslog;
    /**
     * List mode for checkUrlPattern, "ACCEPT" or "DENY". Any other value leaves URLPattern as it
     * was.
     */
    String sTYPE;
    boolean IsAvailabeAttachFilePreview;
    boolean IsAvailabeClipboard;
    /**
     * The s-prefixed strings from here on are the fields sendAccessLog copies into AccessLogAPI.
     * sAccessUrl and sQueryString come from onPageStarted, and sTimeToken comes from
     * onPageFinished or onReceivedError.
     */
    String sAccessUrl;
    String sHttpStatus;
    String sAgent;
    String sQueryString;
    String sReferrer;
    String sOperatorUniqueID;
    String sTimeToken;
    String sMethod;
    /**
     * Wall-clock milliseconds at onPageStarted; subtracting it at page end gives sTimeToken.
     */
    long start;
    private Handler mHandler = new Handler();
    private final Runnable mRefreshDone = new Runnable() {
        public void run() {
            mRefresh.setRefreshing(false);
        }
    };
    /**
     * Compared with "FORBIDDEN" to block both printing and the cloud print page.
     */
    String IsForbiddenPrint;
    /**
     * Compared with "FORBIDDEN" in shouldInterceptRequest to block requests to the drive URL.
     */
    String DriveForbidden;
    /**
     * The drive-forbidden dialog currently on screen, or null. While it is non-null, no second
     * dialog is created.
     */
    AlertDialog DriveForbiddenAlert;

    /**
     * Guards the automatic sign-in timers in onPageFinished; they are scheduled only while it is
     * true.
     */
    boolean once = true;
    // 365 login info
    String UserId_InputText;
    String Password_InputText;
    String SignIn_Button;
    String Account_Tile_Link_ID;
    String Office365URL;
    String sMailAddress;
    String Password;
    /**
     * Single timer shared by every sign-in step. Each scheduler cancels and replaces it, and each
     * step cancels and clears it before acting, so a new schedule drops any step still waiting.
     */
    Timer mainTimer;
    /**
     * Lets anonymous and inner classes hand this tab to the controller.
     */
    LightningView thisView = this;

    /**
     * Replaced in the constructor by the stored proxy row. It is used for access-log requests and
     * for answering proxy HTTP authentication.
     */
    ProxyInformation proxy = new ProxyInformation();

    /**
     * Order matters here. The controller cast must come before its flags and sign-in list are
     * read, and the clients and preferences are installed before anything loads. A null url loads
     * the controller's HTML with the asset folder as base, an empty url loads nothing, and a
     * non-null postData is sent as a UTF-8 POST body.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    public LightningView(final Activity activity, String url, String postData, boolean isIncognito, boolean clearCaches) throws UnsupportedEncodingException {
        super(activity);

        // Reads the saved proxy settings first and closes the database right away.
        Proxydb proxydb = new Proxydb(activity);
        proxy = proxydb.selectAll();
        proxydb.close();
        // If CookieManager throws AndroidRuntimeException, the view is still built; only cookie
        // acceptance is left unchanged.
        try{
            CookieManager.getInstance().setAcceptCookie(true);
        }catch (AndroidRuntimeException e){
            // ignored
        }

        mActivity = activity;

        // Inflate the layout
        LayoutInflater mInflater = LayoutInflater.from(activity);
        // attachToRoot is true, so the inflated layout becomes a child of this view and the
        // returned View is this view itself.
        View mRelativeLayout = mInflater.inflate(R.layout.fragment_web, this, true);

        mWebView = (WebView) mRelativeLayout.findViewById(R.id.webview);

        mTitle = new Title(mActivity);
        Random mRandomNumberGenerator = new Random();
        tabNumber = mRandomNumberGenerator.nextInt(100000);

        String mAgent = getUserAgent();

        // Wiping history, cache and remembered SSL decisions before the first load gives the tab a
        // fresh start.
        if (clearCaches) {
            mWebView.clearHistory();
            mWebView.clearCache(true);
            mWebView.clearSslPreferences();
        }

        // The user agent comes from the application object, so every tab built this way sends the
        // same one.
        mWebView.getSettings().setUserAgentString(mAgent);

        try {
            // Rethrown with a clearer message, because nothing below can work without the
            // controller.
            mBrowserController = (BrowserController) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement BrowserController");
        }
        // Registers this tab with the controller before any page event can arrive.
        mBrowserController.setBrowser(this);

        IsActiveAccesslog = BundleContents.ACCESSLOG;
        sTYPE = BundleContents.LINKCONTROL;
        IsAvailabeAttachFilePreview = mBrowserController.getIsAvailabeAttachFilePreview();
        IsAvailabeClipboard = mBrowserController.getIsAvailableClipboard();
        sOperatorUniqueID = BundleContents.UNIQUID;
        IsForbiddenPrint = BundleContents.PRINT;
        DriveForbidden = BundleContents.DRIVEFORBIDDEN;

        // 365 login info
        ArrayList contentList = new ArrayList(mBrowserController.get365Infos());
        Iterator contentIterator = contentList.iterator();
        UserId_InputText = (String) contentIterator.next();
        Password_InputText = (String) contentIterator.next();
        SignIn_Button = (String) contentIterator.next();
        Account_Tile_Link_ID = (String) contentIterator.next();
        Office365URL = (String) contentIterator.next();
        sMailAddress = (String) contentIterator.next();
        Password = (String) contentIterator.next();


        // Both clients are inner classes, so they read and write this tab's fields directly.
        mWebView.setWebChromeClient(new LightningChromeClient(this.mActivity));
        mWebView.setWebViewClient(new LightningWebClient(this.mActivity));
        mWebView.setDownloadListener(new LightningDownloadListener(this.mActivity, this, IsAvailabeAttachFilePreview, mBrowserController));

        // Cached before initializePreferences, which refetches it only while it is still null.
        mSettings = mWebView.getSettings();

        initializePreferences(activity);

        // Third-party cookies are switched on per WebView only above KITKAT, where that setting
        // exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }

        if(url != null){
            if (!"" .equals(url)) {
                if (postData == null)
                    loadUrl(url);
                else {
                    // UTF-8 is always available in Java, so postBytes is not null here.
                    byte[] postBytes = toUtf8Bytes(postData);
                    postUrl(url, postBytes);
                }
            }
        }else{
            String myData = mBrowserController.getInitialURL();
            // Relative links and assets in the controller's HTML resolve against the app's asset
            // folder.
            mWebView.loadDataWithBaseURL("file:///android_asset/", myData, "text/html", "utf-8", null);
        }

        // Long press offers to open the pressed link in a new tab. When clipboard use is
        // disallowed, it also switches off long clicks for the WebView and consumes the event.
        mWebView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                CommonFunction.copyToClipboard("", mActivity, IsAvailabeClipboard, false);
                Handler handler = mWebView.getHandler();
                // requestFocusNodeHref puts the focused link into the message's data Bundle, which
                // is read below under the key url.
                Message message = handler.obtainMessage();
                mWebView.requestFocusNodeHref(message);
                Bundle extras = message.getData();
                String url = extras.getString("url");
                if(mWebView != null){
                    if(mWebView.getHitTestResult() != null){
                        url = extras.getString("url");
                        // For javascript: links the Bundle holds script, so the hit-test result's
                        // extra is used instead.
                        if (URLUtil.isJavaScriptUrl(url)) {
                            url = mWebView.getHitTestResult().getExtra();
                        }
                    }
                    // Only a non-empty link produces the dialog. Returning false afterwards still
                    // lets the WebView run its own long-press handling.
                    if (!"" .equals(url) && url !=  null){
                        AlertDialog mAlertDialog = new AlertDialog.Builder(mActivity)
                        .setTitle(url)
                        .setMessage(CommonFunction.getLanguae(mActivity, R.string.NEW_URL_TITLE, "NEW_URL_TITLE"))
                        .setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_YES, "DAIALOG_BUTTON_YES"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The link is read again when Yes is pressed, rather than reused
                                // from the outer handler.
                                Handler handler = mWebView.getHandler();
                                Message message = handler.obtainMessage();
                                mWebView.requestFocusNodeHref(message);
                                Bundle extras = message.getData();
                                String url = extras.getString("url");
                                if (URLUtil.isJavaScriptUrl(url)) {
                                    url = mWebView.getHitTestResult().getExtra();
                                }
                                // Links that start with the fixed login prefix tested by
                                // isMicrosoftLoginUrl are not opened in a new tab.
                                if(!isMicrosoftLoginUrl(url)){
                                    mBrowserController.createNewTabWeb(url, true, null, true, false);
                                }
                            }
                        })
                        .setNegativeButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_NO, "DAIALOG_BUTTON_NO"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setCancelable(false)
                        .show();
                        return false;
                    }
                }
                // With the clipboard allowed the event passes through. Otherwise long clicks are
                // switched off for this WebView and this one is consumed.
                if(IsAvailabeClipboard)
                    return false;
                else{
                    mWebView.setLongClickable(false);
                    return true;
                }
            }
        });
    }

    /**
     * Pauses only this WebView; pauseTimers is the process-wide counterpart.
     */
    public synchronized void onPause() {
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    public synchronized void onResume() {
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    /**
     * Teardown runs in order: stop the load, hide and clear the WebView, drop its children and
     * drawing cache, destroy it, and then null the field. After that every wrapper in this class
     * does nothing and getWebView returns null.
     */
    public synchronized void onDestroy() {
        if (mWebView != null) {
            stopLoading();
            setVisibility(View.GONE);
            clearHistory();
            removeAllViews();
            destroyDrawingCache();
            mWebView.destroy();
            mWebView = null;
        }
        if(mRefresh != null)
            mRefresh.removeAllViews();
    }

    /**
     * Prints the stack trace and returns null only if the charset lookup fails.
     */
    public static byte[] toUtf8Bytes(String text) {
        byte[] bytes = null;
        try {
            bytes = text.getBytes("UTF-8"); // string to UTF-8
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Registers the NextSetSecurityBrowser bridge, then builds LightningViewSetting around this
     * WebView and applies its preferences. If no WebSettings can be obtained, as after onDestroy,
     * it returns early with no bridge and no mSetting.
     */
    public synchronized void initializePreferences(Context context) {
        if (mSettings == null) {
            if (mWebView != null) {
                mSettings = mWebView.getSettings();
            }
        }
        if (mSettings == null) {
            return;
        }
        // This bridge name must match the window.print override injected in onPageFinished.
        mWebView.addJavascriptInterface(new JavaScriptInterface(), "NextSetSecurityBrowser");

        mSetting  = new LightningViewSetting(mWebView, mActivity, mSettings);
        mSetting.initializePreferences(context);
    }

    /**
     * Overrides View.isShown with the WebView's own state. It returns false once the WebView is
     * destroyed, so the clients stop pushing URL and progress updates for this tab.
     */
    public boolean isShown() {
        if (mWebView != null) {
            return mWebView.isShown();
        }else{
            return false;
        }
    }

    /**
     * Reports 100 after destruction, so callers treat the tab as fully loaded.
     */
    public int getProgress() {
        if (mWebView != null) {
            return mWebView.getProgress();
        }
        return 100;
    }

    public synchronized void stopLoading() {
        if (mWebView != null) {
            mWebView.stopLoading();
        }
    }

    /**
     * pauseTimers acts on all WebViews in the process, not only this one.
     */
    public synchronized void pauseTimers() {
        if (mWebView != null) {
            mWebView.pauseTimers();
        }
    }

    public synchronized void resumeTimers() {
        if (mWebView != null) {
            mWebView.resumeTimers();
        }
    }

    /**
     * Asks for focus only when the WebView lacks it.
     */
    public void RequestFocus() {
        if (mWebView != null && !mWebView.hasFocus()) {
            mWebView.requestFocus();
        }
    }

    /**
     * Overrides View.setVisibility but applies the value to the WebView only; this layout's own
     * visibility stays as it is.
     */
    public void setVisibility(int visible) {
        if (mWebView != null) {
            mWebView.setVisibility(visible);
        }
    }

    public void clearSslPreferences() {
        if (mWebView != null) {
            mWebView.clearSslPreferences();
        }
    }

    public void clearCache(boolean disk) {
        if (mWebView != null) {
            mWebView.clearCache(disk);
        }
    }

    public synchronized void reload() {
        if (mWebView != null) {
            mWebView.reload();
        }
    }

    /**
     * Returns at once. The reload is posted to the UI thread from a short-lived worker thread, so
     * it happens later than a direct reload() would.
     */
    public void RunReload() {
        if(mWebView != null){
            new Thread(new Runnable(){
                public void run() {
                    mActivity.runOnUiThread(new Runnable(){
                        public void run() {
                            mWebView.reload();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Runs only on JELLY_BEAN or older, using the synchronous findAll; on newer levels it does
     * nothing.
     */
    public synchronized void find(String text) {
        if (mWebView != null) {
            if (API <= Build.VERSION_CODES.JELLY_BEAN) {
                mWebView.findAll(text);
            }
        }
    }

    public synchronized void goBack() {
        if (mWebView != null) {
            mWebView.goBack();
        }
    }

    /**
     * The application object must be a FavoriteLoadURL, or the cast throws ClassCastException.
     */
    public String getUserAgent() {
        FavoriteLoadURL mFavoriteLoadURL = (FavoriteLoadURL) mActivity.getApplicationContext();
        return mFavoriteLoadURL.getUserAgent();
    }

    public synchronized void goForward() {
        if (mWebView != null) {
            mWebView.goForward();
        }
    }

    public boolean canGoBack() {
        if(mWebView != null){
            return mWebView.canGoBack();
        }else{
            return false;
        }
    }

    public boolean canGoForward() {
        if(mWebView != null){
            return mWebView.canGoForward();
        }else{
            return false;
        }
    }

    /**
     * Returns null after onDestroy.
     */
    public WebView getWebView() {
        return mWebView;
    }

    public Bitmap getFavicon() {
        return mTitle.getFavicon();
    }

    /**
     * Posts the load to the WebView's thread, so the JavaScript bridge and the Timer threads of
     * the sign-in steps can call it. A null url, or a WebView destroyed before the post runs, is
     * skipped. The sign-in code also uses it to run javascript: snippets from SignInJS, and posts
     * run in the order they were made.
     */
    public synchronized void loadUrl(final String url) {
        Log.d("", "loadUrl:" + url);
        if (mWebView != null) {
            mWebView.post(new Runnable(){
                public void run(){
                    if(mWebView != null && url != null)
                        mWebView.loadUrl(url);
                }
            });
        }
    }

    /**
     * Unlike loadUrl, this calls the WebView directly on the caller's thread.
     */
    public synchronized void postUrl(String url, byte[] postData) {
        if (mWebView != null) {
            mWebView.postUrl(url, postData);
        }
    }

    public synchronized void invalidate() {
        if (mWebView != null) {
            mWebView.invalidate();
        }
    }

    /**
     * Returns the cached tab caption, not the WebView's document title.
     */
    public String getTitle() {
        return mTitle.getTitle();
    }

    /**
     * Returns an empty string once the tab is destroyed; the WebView itself may return null before
     * any load.
     */
    public String getUrl() {
        if (mWebView != null) {
            return mWebView.getUrl();
        }
        else{
            return "";
        }
    }

    public synchronized void progressDialogdismiss() {
    }

    public void clearHistory() {
        if (mWebView != null) {
            mWebView.clearHistory();
        }
    }

    public void setWebViewClient(Object webClient) {
        if (mWebView != null) {
            mWebView.setWebViewClient(null);
        }
    }

    /**
     * Overrides ViewGroup.removeAllViews to act on the WebView's children, so this layout's own
     * children, the WebView among them, stay attached.
     */
    public void removeAllViews() {
        if (mWebView != null) {
            mWebView.removeAllViews();
        }
    }

    public void destroyDrawingCache() {
        if (mWebView != null) {
            mWebView.destroyDrawingCache();
        }
    }

    /**
     * Skipped while the activity is finishing, so no tab check runs during shutdown.
     */
    public void ProgressShow() {
        if(!mActivity.isFinishing()){
            mBrowserController.CheckView(thisView);
        }
    }

    /**
     * Sets URLPattern from the BundleContents.URLPATTERNURL regexes, each tested with find()
     * against the whole URL. The flag is preset from sTYPE. The first match then sets it true in
     * ACCEPT mode and false in DENY mode. If the last entry is non-empty and nothing matched, the
     * preset value is written again. Example, in DENY mode with patterns a and b and the URL xb:
     * index 0 misses, index 1 matches, so URLPattern becomes false. An invalid regex throws
     * PatternSyntaxException.
     */
    public void checkUrlPattern(String URL){
        if("ACCEPT" .equals(sTYPE)){
            URLPattern = false;
        }else if("DENY" .equals(sTYPE)){
            URLPattern = true;
        }

        // An empty list leaves the preset value.
        int max = BundleContents.URLPATTERNURL.size();
        for (int i = 0; i < max; i++){
            String str = BundleContents.URLPATTERNURL.get(i);
            // Empty entries are skipped entirely, including for the last-entry fallback.
            if(!"" .equals(str)){
                Matcher matcher = Pattern.compile(str).matcher(URL);

                if(matcher.find()){
                    // Any match also hides the activity's indeterminate progress indicator.
                    mActivity.setProgressBarIndeterminateVisibility(false);
                    if("ACCEPT" .equals(sTYPE)){
                        URLPattern = true;
                        break;
                    }else if("DENY" .equals(sTYPE)){
                        URLPattern = false;
                        break;
                    }

                }else{
                    // True only at the final index, so the fallback runs after every earlier entry
                    // has missed.
                    if(1 == max - i){
                        if("ACCEPT" .equals(sTYPE)){
                            URLPattern = false;
                            break;
                        }else if("DENY" .equals(sTYPE)){
                            URLPattern = true;
                            break;
                        }
                    }
                }
            }
        }

        if("DENY" .equals(sTYPE)){
            if(URLPattern){
                //拒否されたURLでも一部シングルサインオンに必要なURLは許可するようにする
                boolean mCheckDevice = isSignOnHost(URL);
                // This sign-on exemption applies only in DENY mode; ACCEPT mode has none.
                if(mCheckDevice){
                    URLPattern = false;
                }else{
                    URLPattern = true;
                }
            }
        }
    }

    public boolean isSignOnHost(String URL){
        // the sign-on hosts are compared with the URL's host, not searched for in the whole URL
        String mHost = Uri.parse(URL).getHost();
        if (mActivity.getString(R.string.o365_url).equalsIgnoreCase(mHost)){
            return true;
        }
        if(mActivity.getString(R.string.nextset_url).equalsIgnoreCase(mHost)){
            return true;
        }
        if(URL.equals("about:blank")){
            return true;
        }
        return false;
    }

    /**
     * Builds one AccessLogAPI request from the fields gathered during the last page load and sends
     * it with the stored proxy settings. It sends nothing once the WebView is destroyed. An
     * IOException propagates to the caller, and onPageFinished catches it.
     */
    public void sendAccessLog() throws IOException {
        if (mWebView != null) {
            FavoriteLoadURL mFavoriteLoadURL = (FavoriteLoadURL) mActivity.getApplicationContext();
            AccessLogAPI accessLogApi = new AccessLogAPI(mActivity);
            final String mAgent = getUserAgent();
            if (mAgent != null) {
                accessLogApi.setUserAgent(mAgent);
            }
            // The user id is built from the stored mail address, the application's domain and the
            // user agent.
            accessLogApi.setUid(BundleContents.MAILADDRESS, mFavoriteLoadURL.getsDomain(), mAgent);
            accessLogApi.setOperatorUniqueID(sOperatorUniqueID);
            accessLogApi.setAccessUrl(sAccessUrl);
            accessLogApi.setQueryString(sQueryString);
            accessLogApi.setReferrer(sReferrer);
            accessLogApi.setHttpStatus(sHttpStatus);
            accessLogApi.setTimeToken(sTimeToken);
            accessLogApi.setUserAge(sAgent);
            accessLogApi.setMethod(sMethod);
            accessLogApi.ApiRequest(proxy);
            this.progressDialogdismiss();
            // Cleared after sending, so the next page's entry does not carry this status.
            sHttpStatus = "";
        }
        this.progressDialogdismiss();
    }

    /**
     * A plain prefix test: the URL must carry the https scheme and this exact host at the start,
     * and url must not be null.
     */
    boolean isMicrosoftLoginUrl(String url){
        boolean check = false;
        if(url.startsWith("https://login.microsoftonline.com")){
            check = true;
        }
        return check;
    }
    /**
     * Resets NewWindowURLPattern, then sets it true as soon as any non-empty
     * BundleContents.NEWWINDOWURL regex finds a match in the URL. An empty list, or no match,
     * leaves it false. Each pattern is compiled again on every call.
     */
    public void checkNewWindowPattern(String URL){
        NewWindowURLPattern = false;
        int max = BundleContents.NEWWINDOWURL.size();
        if(max == 0){
            return;
        }
        for (int i = 0; i < max; i++){
            String str = BundleContents.NEWWINDOWURL.get(i);
            if(!"" .equals(str)){
                Matcher matcher = Pattern.compile(str).matcher(URL);
                if(matcher.find()){
                    if("" .equals(str)){
                        break;
                    }else{
                        NewWindowURLPattern = true;
                        break;
                    }
                }else{
                    if(1 == max - i){
                        NewWindowURLPattern = false;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reached from the JavaScript bridge thread, so the print work is moved to the UI thread,
     * where WebView methods have to run. Below KITKAT it returns silently. When printing is
     * FORBIDDEN a warning dialog is shown instead; otherwise the system print dialog opens with
     * the page title as the job name.
     */
    private void createWebPrintJob() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                if(!"FORBIDDEN" .equals(IsForbiddenPrint)){
                    // On devices without print support nothing happens and the user gets no
                    // feedback.
                    if (PrintHelper.systemSupportsPrint()) {
                        PrintDocumentAdapter printAdapter = mWebView.createPrintDocumentAdapter();
                        PrintManager printManager = (PrintManager) mActivity.getSystemService(Context.PRINT_SERVICE);
                        printManager.print(mWebView.getTitle(), printAdapter, null);
                    }
                }else{
                    AlertDialog mAlertDialog = new AlertDialog.Builder(mActivity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(CommonFunction.getLanguae(mActivity, R.string.FORBIDDEN_URL, "FORBIDDEN_URL"))
                    .setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), null)
                    .setCancelable(false)
                    .show();
                    return;
                }
            }
        });
    }

    /**
     * A Timer thread cannot touch views, so closing this tab through deletetab is posted to the
     * view's handler.
     */
    public class SateraitoTimerTask extends TimerTask
    {
        public void run()
        {
            handler.post(new Runnable () {
                public void run ()
                {
                    mBrowserController.deletetab(thisView);
                }
            });
        }
    }

    // 365 login auto

    public class JavaScriptInterface {

        /**
         * Bridge methods are called from a WebView background thread, not the UI thread. Each one
         * either injects a SignInJS snippet through loadUrl, which posts to the WebView, or
         * schedules a later step on mainTimer. print is reached through the window.print override
         * that onPageFinished injects.
         */
        @JavascriptInterface
        public void print() {
            createWebPrintJob();
        }

        @JavascriptInterface
        public void focusPassWord () {
            String mFocusPassWord = SignInJS.FocusPassWord();
            loadUrl(mFocusPassWord);
        }

        /**
         * Injects the sign-in button script at once, then runs AccountTileLinkCheckTimerTask 3000
         * ms later to inject the tile-link check; any pending step is cancelled first.
         */
        @JavascriptInterface
        public void accountTileLinkCheck () {
            String mSignInButton = SignInJS.SignInButton();
            loadUrl(mSignInButton);
            if (mainTimer != null) {
                mainTimer.cancel();            // タイマーの処理を中止
                mainTimer = null;
            }
            mainTimer = new Timer();           // タイマーインスタンス生成
            AccountTileLinkCheckTimerTask accountTileLinkCheckKicker = new AccountTileLinkCheckTimerTask();
            mainTimer.schedule(accountTileLinkCheckKicker, 3000);
        }

        @JavascriptInterface
        public void signInButtonClick () {
            String mSignInButton = SignInJS.SignInButton();
            loadUrl(mSignInButton);
        }

        @JavascriptInterface
        public void userIDButtonClick () {
            String mClickAccountTileLinkButton = SignInJS.UserIDButtonClick();
            loadUrl(mClickAccountTileLinkButton);
        }


        /**
         * Schedules ExAccountTileLinkCheck 3000 ms later, replacing any pending step.
         */
        @JavascriptInterface
        public void exAccountTileLinkCheck () {
            if (mainTimer != null) {
                mainTimer.cancel();            // タイマーの処理を中止
                mainTimer = null;
            }
            mainTimer = new Timer();			// タイマーインスタンス生成
            ExAccountTileLinkCheck extimerTask = new ExAccountTileLinkCheck();
            mainTimer.schedule(extimerTask, 3000 );
        }

        /**
         * Injects SignInJS.getDataView(0), the same script setPassWord(int) uses for any type
         * other than 2.
         */
        @JavascriptInterface
        public void setPassWord() {
            String mData = SignInJS.getDataView(0);
            loadUrl(mData);
        }

        /**
         * The page passes a numeric string; a non-numeric one makes parseInt throw
         * NumberFormatException on the bridge thread. 2 pushes the button and injects the password
         * script, and any other number injects getDataView(0).
         */
        @JavascriptInterface
        public void setDataView(String mView) {
            int mType = Integer.parseInt(mView);
            LightningView.this.setPassWord(mType);
        }

        /**
         * Waits 3000 ms, then ExsetMaintainSigninState injects getDataView(1).
         */
        @JavascriptInterface
        public void MaintainSigninState() {
            Log.d("", "MaintainSigninState:");
            if (mainTimer != null) {
                mainTimer.cancel();            // タイマーの処理を中止
                mainTimer = null;
            }
            mainTimer = new Timer();			// タイマーインスタンス生成
            ExsetMaintainSigninState extimerTask = new ExsetMaintainSigninState();
            mainTimer.schedule(extimerTask, 3000 );
        }

        /**
         * "20" injects the button-push and maintain-state scripts at once. "2" retries the
         * getDataView(1) step after 1000 ms. Any other value does nothing.
         */
        @JavascriptInterface
        public void setMaintainSignin(String mView) {
            if ("20" .equals(mView)) {
                setMaintain(mView);
            } else if ("2" .equals(mView)) {
                if (mainTimer != null) {
                    mainTimer.cancel();            // タイマーの処理を中止
                }
                mainTimer = new Timer();			// タイマーインスタンス生成
                ExsetMaintainSigninState extimerTask = new ExsetMaintainSigninState();
                mainTimer.schedule(extimerTask, 1000 );
            }
        }
    }

    /**
     * Injects getDataView(1); ExsetMaintainSigninState calls it.
     */
    private void  setMaintainSigninState() {
        String mData = SignInJS.getDataView(1);
        loadUrl(mData);
    }

    /**
     * Posts the button-push script and then the maintain-state script. Both go through loadUrl
     * posts, so they run in that order.
     */
    private void  setMaintain(String mData) {
        String mSignInButton = SignInJS.ButtonPush();
        loadUrl(mSignInButton);
        String mSignInButtonFlag = SignInJS.MaintainSigninState();
        loadUrl(mSignInButtonFlag);
    }

    /**
     * Type 2 pushes the button and then injects the password script; every other type injects
     * getDataView(0).
     */
    private void setPassWord(int mType) {
        Log.d("", "setPassWord:" + mType);
        if (mType == 2) {
            String mSignInButton = SignInJS.ButtonPush();
            loadUrl(mSignInButton);
            String mSetPassWord = SignInJS.ExPassWord();
            loadUrl(mSetPassWord);
        }
        else {
            String mData = SignInJS.getDataView(0);
            loadUrl(mData);
        }
    }

    /**
     * Scheduled by startSignInTimer. It pushes the button and then injects the user id script, and
     * unlike the other steps it leaves mainTimer as it is.
     */
    public class SignInJSTimerTask extends TimerTask
    {
        public SignInJSTimerTask()
        {
            Log.d("", "loadUrl:" + "SignInJSTimerTask");
        }

        @Override
        public void run()
        {
            String mSignInButton = SignInJS.ButtonPush();
            loadUrl(mSignInButton);
            String mUserId = SignInJS.setUserID();
            loadUrl(mUserId);
        }
    }

    /**
     * Cancels and clears mainTimer first, so the bridge can schedule the next step, then injects
     * the tile-link check. Cancelling a Timer from inside its own task lets the current run
     * finish.
     */
    public class AccountTileLinkCheckTimerTask extends TimerTask
    {
        public AccountTileLinkCheckTimerTask()
        {
            Log.d("", "loadUrl:" + "AccountTileLinkCheckTimerTask1");
        }

        @Override
        public void run()
        {
            if (mainTimer != null) {
                mainTimer.cancel();            // タイマーの処理を中止
                mainTimer = null;
            }
            String mAccountTitleLinkCheck = SignInJS.AccountTitleLinkCheck();
            loadUrl(mAccountTitleLinkCheck);
        }
    }

    /**
     * Same pattern: clears mainTimer, then injects the extended tile-link check.
     */
    public class ExAccountTileLinkCheck extends TimerTask
    {
        @Override
        public void run()
        {
            if (mainTimer != null) {
                mainTimer.cancel();            // タイマーの処理を中止
                mainTimer = null;
            }
            final String mAccountCheck = SignInJS.exAccountTileLinkCheck();
            loadUrl(mAccountCheck);
        }
    }

    /**
     * Clears mainTimer, then runs the getDataView(1) step.
     */
    public class ExsetMaintainSigninState extends TimerTask
    {
        @Override
        public void run()
        {
            if (mainTimer != null) {
                mainTimer.cancel();            // タイマーの処理を中止
                mainTimer = null;
            }
            setMaintainSigninState();
        }
    }

    /**
     * Clears mainTimer, then runs the button-push and maintain-state scripts; onPageFinished
     * schedules it for WSFED federation.
     */
    public class ExsetMaintain extends TimerTask
    {
        @Override
        public void run()
        {
            if (mainTimer != null) {
                mainTimer.cancel();            // タイマーの処理を中止
                mainTimer = null;
            }
            setMaintain("20");
        }
    }

    /**
     * Called from onPageFinished on the login page when FEDTYPE is not WSFED. It replaces any
     * pending step with SignInJSTimerTask, run after 1000 ms.
     */
    public void startSignInTimer() {
        if (mainTimer != null) {
            mainTimer.cancel();
            mainTimer = null;
        }
        mainTimer = new Timer();
        SignInJSTimerTask taskKicker = new SignInJSTimerTask();
        mainTimer.schedule(taskKicker, 1000);
    }

    /**
     * Holds the tab caption and favicon; a null favicon falls back to mDefaultIcon.
     */
    public class Title {
        private Bitmap mDefaultIcon;
        private Bitmap mFavicon;
        private String mTitle;

        /**
         * Starts out with the localized new-tab caption.
         */
        public Title(Context context) {
            mFavicon = mDefaultIcon;
            mTitle = CommonFunction.getLanguae(mActivity, R.string.BROWSER_MENU_NEW_TAB, "BROWSER_MENU_NEW_TAB");
        }

        public void setFavicon(Bitmap icon) {
            mFavicon = icon;
            if (mFavicon == null) {
                mFavicon = mDefaultIcon;
            }
        }

        /**
         * Null is stored as an empty string.
         */
        public void setTitle(String title) {
            if (title == null) {
                title = "";
            }
            mTitle = title;
        }

        /**
         * Unlike setTitle, this stores a null title as it is.
         */
        public void setTitleAndFavicon(String title, Bitmap icon) {
            mTitle = title;
            mFavicon = icon;
            if (mFavicon == null) {
                mFavicon = mDefaultIcon;
            }
        }

        public String getTitle() {
            return mTitle;
        }

        public Bitmap getFavicon() {
            return mFavicon;
        }
    }

    /**
     * Applies the tab's policies to page traffic: routing and blocking navigations, blocking drive
     * requests, showing error, SSL and HTTP-auth dialogs, and the page start and finish
     * bookkeeping for access logs and sign-in steps. Its mActivity field hides the outer Activity
     * field and holds the Context passed in.
     */
    public class LightningWebClient extends WebViewClient {
        Context mActivity;
        private String errorMessage;

        LightningWebClient(Context context) {
            mActivity = context;
        }

        /**
         * Narrows an intent parsed from page content. BROWSABLE limits it to activities that
         * accept links from a browser, and clearing the component and selector stops the page from
         * naming a target directly. Selectors exist only from ICE_CREAM_SANDWICH_MR1.
         */
        private void restrictExternalIntent(Intent intent) {
            if (intent == null) {
                return;
            }
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                intent.setSelector(null);
            }
        }

        /**
         * Checks run in a fixed order and the first hit wins: store links, the presentation
         * scheme, intent URLs, ad and tel links, blocked cloud print, then the new-window list and
         * the URL policy list. Returning true makes the WebView drop the navigation; the super
         * call returns false, so the WebView loads the page itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            Log.d("", "shouldOverrideUrlLoading:" + url);
            // Store links leave the browser for the store app.
            if(url.startsWith("market://")) {
                stopLoading();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mActivity.startActivity(i);
                return true;
            }
            // Launches the restricted intent parsed from this scheme; if no app handles it, a
            // store search for the package name opens instead.
            if(url.startsWith("ms-powerpoint:")){
                String packageName = "com.microsoft.office.powerpoint";

                try {
                    stopLoading();
                    Intent mIntent = null;
                    try {
                        mIntent = Intent.getIntent(url);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    restrictExternalIntent(mIntent);
                    mActivity.startActivity(mIntent);
                } catch (ActivityNotFoundException anfe) {
                    Intent launcher = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=" + packageName));
                    mActivity.startActivity(launcher);
                }
                return true;
            }
            if(url.startsWith("intent:")) {
                try {
                    stopLoading();
                    // First tries a plain ACTION_VIEW on the intent: URL; any failure falls to the
                    // catch below.
                    view.getContext().startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(url)
                    ));
                    return true;
                } catch (Exception e) {// アプリ起動に失敗した場合
                    // The fallback picks a package for the store search from the text between the
                    // first ms- and the next colon. Example: intent:ms-xyz:abc splits to xyz:abc,
                    // then to xyz, which contains none of the known words, so xyz itself becomes
                    // the package name. Other failures only print the stack trace and continue to
                    // the checks below.
                    if(url.indexOf("ms-") != -1 || url.indexOf("onenote") != - 1){
                        stopLoading();
                        String packageName = null;
                        String mLink = null;
                        String[] mLinkURL = url.split("ms-");
                        mLink = mLinkURL[1];
                        String[] mLinkList = mLink.split(":");
                        if(mLinkList[0].indexOf("excel") != -1){
                            packageName = "com.microsoft.office.excel";
                        }
                        else if(mLinkList[0].indexOf("word") != -1){
                            packageName = "com.microsoft.office.word";
                        } else if(mLinkList[0].indexOf("powerpoint") != -1){
                            packageName = "com.microsoft.office.powerpoint";
                        }else if(mLinkList[0].indexOf("onenote") != -1){
                            packageName = "com.microsoft.office.onenote";
                        } else {
                            packageName = mLinkList[0];
                        }
                        Log.d("", "market://details?id=" + packageName);

                        try {
                            Intent mIntent = null;
                            try {
                                mIntent = Intent.getIntent(url);
                            } catch (URISyntaxException e1) {
                                e1.printStackTrace();
                            }
                            restrictExternalIntent(mIntent);
                            mActivity.startActivity(mIntent);
                        } catch (ActivityNotFoundException anfe) {
                            Intent launcher = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=" + packageName));
                            mActivity.startActivity(launcher);
                        }
                        return true;
                    }
                    e.printStackTrace();
                }
            }
            // Substring tests anywhere in the URL, so a URL that merely contains googleads or tel:
            // in its path or query also leaves the browser.
            int indexGoogleads = url.indexOf("googleads");
            int indexTel = url.indexOf("tel:");


            if(indexGoogleads != -1 ||  indexTel != -1){
                stopLoading();
                view.getContext().startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url)
                ));
                return true;
            }

            // When printing is forbidden, navigation to the cloud print page is blocked with the
            // same forbidden dialog.
            if("FORBIDDEN" .equals(IsForbiddenPrint) && url.indexOf("www.google.com/cloudprint") != -1){
                AlertDialog mAlertDialog = new AlertDialog.Builder(mActivity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(CommonFunction.getLanguae(mActivity, R.string.FORBIDDEN_URL, "FORBIDDEN_URL"))
                    .setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), null)
                    .setCancelable(false)
                    .show();
                return true;
            }

            // The new-window list is checked before the policy list, so a URL on both opens
            // externally and never reaches the forbidden dialog.
            if(!redirect)
                checkNewWindowPattern(url);
            if(NewWindowURLPattern){
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mActivity.startActivity(intent);
                redirect = false;
                return NewWindowURLPattern;
            }else{
                if(!redirect)
                    checkUrlPattern(url);
                if(URLPattern){
                    AlertDialog mAlertDialog = new AlertDialog.Builder(mActivity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(CommonFunction.getLanguae(mActivity, R.string.FORBIDDEN_URL, "FORBIDDEN_URL"))
                    .setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), null)
                    .setCancelable(false)
                    .show();
                    redirect = false;
                    return URLPattern;
                }else{
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Above LOLLIPOP the controller is asked to show this tab on every page start.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                mBrowserController.showTab(thisView);
            }
            mBrowserController.changePositionDrawerList(thisView);
            Uri uri = Uri.parse(url);
            sQueryString = uri.getQuery();
            String[] mData = url.split("\\?");
            sAccessUrl = mData[0];
            if (isShown()) {
                mBrowserController.updateUrl(mData[0]);
            }
            mBrowserController.update();
            start = System.currentTimeMillis();
            if ((!"about:blank" .equals(url)) && (!"file:///android_asset/" .equals(url)))
                ProgressShow();
        }

        /**
         * Computes the load time, e.g. a start of 1000 and a finish of 1450 give sTimeToken 450.
         * It may then schedule a sign-in step, sends the access log for http and https pages when
         * logging is ACTIVE, refreshes the caption, and reinstalls the window.print override,
         * because each new document starts without it. Last, it injects whatever script
         * LightningViewSetting returns for this URL.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d("", "onPageFinished1:" + url);
            CommonFunction.copyToClipboard("", mActivity, IsAvailabeClipboard, false);
            long end = System.currentTimeMillis();
            end = end - start;
            sTimeToken = String . valueOf (end);
            if (once) {                // once=trueで実行
                if(isMicrosoftLoginUrl(url)){
                    Log.d("", "onPageFinished2:" + url);
                    Log.d("", "onPageFinished3:WSFED");
                    // WSFED federation goes straight to ExsetMaintain after 1000 ms; other types
                    // start with the user id step through startSignInTimer.
                    if ("WSFED" .equals(BundleContents.FEDTYPE)) {
                        if (mainTimer != null) {
                            mainTimer.cancel();            // タイマーの処理を中止
                            mainTimer = null;
                        }
                        mainTimer = new Timer();			// タイマーインスタンス生成
                        ExsetMaintain extimerTask = new ExsetMaintain();
                        mainTimer.schedule(extimerTask, 1000 );
                    }else {
                        startSignInTimer();
                    }
                }
            }
            if("ACTIVE" .equals(IsActiveAccesslog)){
                try {
                    if(url.startsWith("http://") || url.startsWith("https://")){
                        sendAccessLog();
                    }else{
                        progressDialogdismiss();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                progressDialogdismiss();

            }
            // getTitle here is the outer cached caption. An empty caption falls back to the URL,
            // and then to the localized new-tab text.
            String title = getTitle();
            if(title != null && !"" .equals(title)){
                LightningView.this.mTitle.setTitle(title);
            }else{
                String mUrl = getUrl();
                if(mUrl != null && !"" .equals(mUrl)){
                    LightningView.this.mTitle.setTitle(mUrl);
                }else{
                    LightningView.this.mTitle.setTitle(CommonFunction.getLanguae(mActivity, R.string.BROWSER_MENU_NEW_TAB, "BROWSER_MENU_NEW_TAB"));
                }
            }
            // Cleared after every finished page, so the next navigation rechecks both pattern
            // lists.
            redirect = false;
            // Uses the tab's WebView while it exists, and the callback's view only after
            // destruction.
            if(mWebView != null)
                mWebView.loadUrl ("javascript:window.print = function () {window.NextSetSecurityBrowser.print();};");
            else
                view.loadUrl("javascript:window.print = function () {window.NextSetSecurityBrowser.print();};");

            // mSetting must be non-null here, so initializePreferences has to have built it before
            // the first page ends.
            String data = mSetting.DeputizeConfigCheck(url);
            if(!"" .equals(data)){
                view.loadUrl(data);
            }
        }

        public void onLoadResource(WebView view, String url) {
            Log.d("", "onLoadResource:" + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, final String description, String failingUrl) {
            Log.d("", "onReceivedError:" + failingUrl);
            // Failures on this attachment path reported as net::ERR_FAILED are only logged, with
            // no dialog.
            if (failingUrl.indexOf("/service.svc/s/GetFileAttachment") >= 0 && "net::ERR_FAILED" .equals(description)) {
                Log.d("", "skip show error message dialog.");
            } else {
                errorMessage = getErrorMessage(errorCode);
                if (description != null && !"" .equals(description)) {
                    errorMessage += "(" + description + ")";
                }
                AlertDialog mAlertDialog = new AlertDialog.Builder(mActivity)
                .setTitle(CommonFunction.getLanguae(mActivity, R.string.ERROR_TITLE, "ERROR_TITLE"))
                .setMessage(errorMessage)
                .setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .show();
            }
            // Load time is recorded even on error, so the next access log carries it.
            long end = System.currentTimeMillis();
            end = end - start;
            sTimeToken = String . valueOf (end);
        }

        /**
         * Maps WebViewClient error constants to localized strings; unlisted codes fall back to the
         * unknown-error text. The result is also stored in errorMessage, which onReceivedError
         * then extends with the description in parentheses.
         */
        public String getErrorMessage(int errorCode){
            errorMessage = "";
            if (errorCode == WebViewClient.ERROR_UNKNOWN) {
                errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_UNKNOWN, "ERROR_UNKNOWN");
            }
            else if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_HOST_LOOKUP, "ERROR_HOST_LOOKUP");
            }
            else if (errorCode == WebViewClient.ERROR_AUTHENTICATION) {
                errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_AUTHENTICATION, "ERROR_AUTHENTICATION");
            }
            else if (errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION) {
                errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_PROXY_AUTHENTICATION, "ERROR_PROXY_AUTHENTICATION");
            }
            else if (errorCode == WebViewClient.ERROR_CONNECT) {
                errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_CONNECT, "ERROR_CONNECT");
            }
            else if (errorCode == WebViewClient.ERROR_IO) {
                errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_IO, "ERROR_IO");
            }
            else if (errorCode == WebViewClient.ERROR_TIMEOUT) {
                errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_TIMEOUT, "ERROR_TIMEOUT");
            }
            else if (errorCode == WebViewClient.ERROR_REDIRECT_LOOP) {
                errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_REDIRECT_LOOP, "ERROR_REDIRECT_LOOP");
            }
            else if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_UNSUPPORTED_SCHEME, "ERROR_UNSUPPORTED_SCHEME");
            }
            else if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
                errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_FAILED_SSL_HANDSHAKE, "ERROR_FAILED_SSL_HANDSHAKE");
            }
            else if (errorCode == WebViewClient.ERROR_BAD_URL) {
                errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_BAD_URL, "ERROR_BAD_URL");
            }
            else if (errorCode == WebViewClient.ERROR_FILE) {
                errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_FILE, "ERROR_FILE");
            }
            else if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND) {
                errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_FILE_NOT_FOUND, "ERROR_FILE_NOT_FOUND");
            }
            else if (errorCode == WebViewClient.ERROR_TOO_MANY_REQUESTS) {
                errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_TOO_MANY_REQUESTS, "ERROR_TOO_MANY_REQUESTS");
            }
            else {
                errorMessage = CommonFunction.getLanguae(mActivity, R.string.ERROR_UNKNOWN, "ERROR_UNKNOWN");
            }
            return errorMessage;
        }

        /**
         * When drive access is FORBIDDEN, any request URL containing the drive_url resource gets a
         * small Access Denied body instead of going to the network, and the alert is raised on the
         * UI thread. The WebView calls this on a worker thread. An exception only prints its stack
         * trace and lets the request through.
         */
        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if("FORBIDDEN" .equals(DriveForbidden)){
                try {
                    if(url.contains(mActivity.getString(R.string.drive_url))){
                        showDriveForbiddenAlert();
                        return getResponseData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        @SuppressLint("NewApi")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The same rule as the String overload, for the WebResourceRequest variant.
            String url = request.getUrl().toString();
            if("FORBIDDEN" .equals(DriveForbidden)){
                try {
                    if(url.contains(mActivity.getString(R.string.drive_url))){
                        showDriveForbiddenAlert();
                        return getResponseData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return super.shouldInterceptRequest(view, request);
        }

        /**
         * Any challenge that fails the proxy test, including every one where the proxy user is
         * empty, opens the login dialog instead.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                                              HttpAuthHandler handler, String host, String realm) {
            // the proxy credentials go only to the configured proxy host
            if(!"" .equals(proxy.getUser()) && proxy.getHost().equalsIgnoreCase(host))
                handler.proceed(proxy.getUser(), proxy.getPass());
            else
                showHttpAuthDialog(handler, host, realm, null, null, null);
        }

        /**
         * Redraws only while visible, through the outer invalidate, which targets the WebView.
         */
        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            if (view.isShown()) {
                invalidate();
            }
        }

        /**
         * For the page's own host, or when the hosts cannot be compared, the user decides in a
         * dialog that only its buttons or the back key close. Each of these calls proceed or
         * cancel on the handler exactly once.
         */
        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {

            URL mURL = null;
            String host = "";
            Log.d("", "shouldInterceptRequest:" + error);
            try {
                mURL = new URL(  error.getUrl() );
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            }
            // If the page URL is malformed, the host comparison is skipped and the dialog is
            // shown.
            if(mURL != null){
                host = mURL.getHost();

                    try {
                        if(!mURL.getHost().equals(new URL( view.getUrl() ).getHost())){
                            // certificate errors from other hosts are rejected without asking
                            handler.cancel();
                            return;
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
            }else{
                // When the error URL cannot be parsed, the host shown comes from the page URL; if
                // that also fails, the message shows an empty host.
                try {
                    host = new URL( view.getUrl() ).getHost();
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
            }
            // The message has the numeric primary error on its first line, then the host between
            // two localized text fragments.
            String message = "Error Code:" + error.getPrimaryError() + "\n";
            message = message + CommonFunction.getLanguae(mActivity, R.string.ERROR_SSL_MESSAGE_FRONT, "ERROR_SSL_MESSAGE_FRONT") + host  +CommonFunction.getLanguae(mActivity, R.string.ERROR_SSL_MESSAGE_BEHIND, "ERROR_SSL_MESSAGE_BEHIND");

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

            builder.setTitle(CommonFunction.getLanguae(mActivity, R.string.ERROR_SSL_TITLE, "ERROR_SSL_TITLE"));
            builder.setMessage(message)
            .setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CONTINUE, "DAIALOG_BUTTON_CONTINUE"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            })
            .setNegativeButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back on key-up cancels the load and closes the dialog; setCancelable(false)
                    // would otherwise ignore it.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        handler.cancel();
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        /**
         * Called from the request-intercepting worker thread, so the dialog is posted to handler
         * and built on that handler's thread. The DriveForbiddenAlert check inside the post keeps
         * a second dialog from opening while one is up. Closing or cancelling clears the field, so
         * a later blocked request can show the dialog again.
         */
        private void showDriveForbiddenAlert(){
            final Thread thread = new Thread(new Runnable(){
                public void run(){
                    handler.post(new Runnable () {
                        public void run (){
                            if(DriveForbiddenAlert != null)
                                return;
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                            builder.setTitle(CommonFunction.getLanguae(mActivity, R.string.DRIVE_SAVE_FORBIDDEN_TITLE, "DRIVE_SAVE_FORBIDDEN_TITLE"));
                            builder.setMessage(CommonFunction.getLanguae(mActivity, R.string.DRIVE_SAVE_FORBIDDEN_MESSAGE, "DRIVE_SAVE_FORBIDDEN_MESSAGE"))
                            .setCancelable(true)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    DriveForbiddenAlert = null;
                                }
                            })
                            .setNegativeButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    DriveForbiddenAlert = null;
                                }
                            });
                            DriveForbiddenAlert = builder.create();
                            DriveForbiddenAlert.show();
                        }
                    });
                }
            });
            thread.start();
        }

        /**
         * Body served in place of blocked drive requests, with MIME type text/css whatever was
         * requested. It returns null on an encoding failure, and the WebView then loads the
         * request normally.
         */
        @SuppressWarnings("deprecation")
        private WebResourceResponse getResponseData() {
            try {
                ByteArrayInputStream data = new ByteArrayInputStream("Access Denied".getBytes("UTF-8"));
                return new WebResourceResponse("text/css", "UTF-8", data);
            } catch (IOException e) {
                return null;
            }
        }

        /**
         * Shows basic_dialog with user and password fields. Login passes the typed text to
         * handler.proceed, and Cancel calls handler.cancel. The dialog cannot be cancelled by the
         * back key, so the handler gets its answer from one of the two buttons.
         */
        private void showHttpAuthDialog(final HttpAuthHandler handler, final String host, final String realm, final String title, final String name, final String password) {
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            final View textEntryView = inflater.inflate(R.layout.basic_dialog, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

            builder.setTitle(CommonFunction.getLanguae(mActivity, R.string.BASIC_AUTH_TITLE, "BASIC_AUTH_TITLE"))
            .setMessage(CommonFunction.getLanguae(mActivity, R.string.BASIC_AUTH_MESSAGE, "BASIC_AUTH_MESSAGE"))
            .setView(textEntryView)
            .setCancelable(false);
            builder.setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_LOGIN, "DIALOG_BUTTON_LOGIN"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    EditText username = (EditText) textEntryView.findViewById(R.id.username_edit);
                    EditText password = (EditText) textEntryView.findViewById(R.id.password_edit);
                    password.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
                    String user = username.getText().toString();
                    String pass = password.getText().toString();
                    handler.proceed(user, pass);
                }
            });
            builder.setNegativeButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CANCEL, "DIALOG_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public int getTabNumber(){
        return tabNumber;
    }

    /**
     * Forwards browser-chrome events to the controller: progress, favicon, title, pop-up windows,
     * window close, file choosers and hiding of custom views.
     */
    public class LightningChromeClient extends WebChromeClient {
        Context mActivity;

        LightningChromeClient(Context context) {
            mActivity = context;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Only the visible tab drives the progress bar.
            if (isShown()) {
                mBrowserController.updateProgress(newProgress);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result)
        {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            mTitle.setFavicon(icon);
            mBrowserController.update();
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            mTitle.setTitle(title);
            mBrowserController.update();
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean userGesture, Message message) {
            try {
                // getWebView here is this tab's own WebView, queried for its focused link.
                final WebView newWebView = getWebView();
                final Handler handler = mWebView.getHandler();
                final Message href = handler.obtainMessage();
                newWebView.requestFocusNodeHref(href);
                String url = href.getData().getString("url");

                Log.d("URL:", "href.getData().getString:" + url);
                if(URLUtil.isJavaScriptUrl(url)){
                    mBrowserController.onCreateWindow(userGesture, message);
                    return true;
                }
                if(URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url)){
                    if(!isMicrosoftLoginUrl(url)){
                        if(url.startsWith(view.getUrl())){
                            mBrowserController.onCreateWindow(userGesture, message);
                            return true;
                        }else{
                            mBrowserController.createNewTabWeb(url, true, null, true, false);
                            return false;
                        }
                    }
                    return true;
                }else{
                    mBrowserController.onCreateWindow(userGesture, message);
                    return true;
                }
            } catch (Exception e) {
                mBrowserController.onCreateWindow(userGesture, message);
            }
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // Closes the whole tab when the page calls window.close.
            super.onCloseWindow(window);
            mBrowserController.deletetab(thisView);
        }

        // file open
    	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mBrowserController.openFileChooser(uploadMsg);
    	}

        /**
         * These openFileChooser overloads are not WebChromeClient overrides. Older WebView
         * versions look them up by signature, so the signatures must stay as they are, and each
         * form hands only the callback to the controller.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            mBrowserController.openFileChooser(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType, String capture) {
            mBrowserController.openFileChooser(uploadMsg);
        }

        /**
         * Returning true tells the WebView that the controller now owns filePathCallback and must
         * call it, with null if nothing is picked, before another chooser can open.
         */
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams){
            mBrowserController.OpenFileChooser(filePathCallback);
            return true;
        }

        /**
         * The controller is told first, then the default handling runs.
         */
        @Override
        public void onHideCustomView() {
            mBrowserController.onHideCustomView();
            super.onHideCustomView();
        }
    }
}
