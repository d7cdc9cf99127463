/*
 * Callback interface that a tab and its helpers use to reach the browser screen hosting them. It
 * covers reporting the URL and load progress, file choosers, action bar visibility, leaving full
 * screen, new windows and tabs, and screen settings such as clipboard use and attachment preview.
 */
package jp.renverio.WEB;

import android.app.Activity;
import android.net.Uri;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;

/**
 * What a tab (LightningView) and its helpers ask of the browser screen that hosts it.
 */
public interface BrowserController {

    void updateUrl(String url);

    void updateProgress(int progress);

    /**
     * Single-file chooser callback; OpenFileChooser takes the array form.
     */
    void openFileChooser(ValueCallback<Uri> uploadMsg);

    void update();

    void onLongPress();

    void onHideCustomView();

    void onCreateWindow(boolean isUserGesture, Message resultMsg);

    Activity getActivity();

    void hideActionBar();

    void showActionBar();

    boolean isActionBarShowing();

    String getInitialURL();

    boolean getIsAvailabeAttachFilePreview();

    boolean getIsAvailableClipboard();

    void OpenFileChooser(ValueCallback<Uri[]> filePath);

    boolean CheckView(LightningView view);

    void setBrowser(LightningView view);

    WebView createNewTabWeb(String ssoUrl, boolean show, String ssoPostData, boolean isIncognito, boolean clearCaches);

    void deletetab(LightningView view);

    void changePositionDrawerList(LightningView view);

    void showTab(LightningView view);

    ArrayList<String> get365Infos();

    /**
     * ClickHandler passes the long-pressed link here. The value may be null when the message
     * carries no "url".
     */
    void longClickPage(String appName);
}
