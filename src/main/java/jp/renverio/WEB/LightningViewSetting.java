/*
 * Sets up a tab's WebView and builds a javascript: URL that signs in on the user's behalf.
 * initializePreferences turns on JavaScript, DOM storage and page-opened windows, and stops form
 * data and passwords from being saved. DeputizeConfigCheck matches the page URL against the
 * configs held in the static BundleContents.DEPUTIZECONFIGARRAY. For the first match it puts the
 * script together from find, text and escapeJs.
 */
package jp.renverio.WEB;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import jp.renverio.API.DeputizeConfig;
import jp.renverio.API.Params;
import jp.renverio.CSI.BundleContents;

/**
 * WebView settings of a tab, and the form-filling script of the deputize (SSO proxy sign-in) configs.
 */
public class LightningViewSetting {
    private final WebView mWebView;
    private final WebSettings mSettings;

    public LightningViewSetting(WebView webView, Activity activity, WebSettings settings) {
        mWebView = webView;
        mSettings = settings;
    }

    @SuppressWarnings("deprecation")
    public void initializePreferences(Context context) {
        mSettings.setJavaScriptEnabled(true);
        mSettings.setDomStorageEnabled(true);
        // Together with the next setting, page scripts can call window.open without a user
        // gesture.
        mSettings.setSupportMultipleWindows(true);
        mSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 入力内容・パスワードは保存しない
        mSettings.setSaveFormData(false);
        mSettings.setSavePassword(false);
        // Being focusable in touch mode lets a tapped input field take focus, so the keyboard can
        // open for it.
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
    }

    /**
     * The script that fills and submits the login form of the first config whose action URL starts the page URL,
     * or "" when no config applies.
     */
    public String DeputizeConfigCheck(String url) {
        // With no URL, or no configs loaded, nothing can match.
        if (url == null || BundleContents.DEPUTIZECONFIGARRAY == null) {
            return "";
        }
        for (DeputizeConfig config : BundleContents.DEPUTIZECONFIGARRAY) {
            String action = text(config.getActionURL());
            // A config with an empty action URL is skipped, because every URL starts with the
            // empty string. The match is a plain prefix test that includes any query string. The
            // loop returns on the first match, so the array order decides between configs with
            // overlapping prefixes.
            if ("".equals(action) || !url.startsWith(action)) {
                continue;
            }
            StringBuilder js = new StringBuilder("javascript:(function(){\n");
            js.append("var f = ").append(find(config.getLoginFormID(), config.getLoginFormName(), config.getLoginFormClass())).append(";\n");
            js.append("var e;\n");
            // For each parameter the value goes to the first element that the lookup finds, and a
            // bubbling input event is then fired so listeners on the element or its ancestors see
            // the change. A parameter whose element is not on the page is passed over without an
            // error.
            for (Params p : config.getParamArr()) {
                js.append("e = ").append(find(p.getInputID(), p.getInputName(), p.getInputClass())).append(";\n");
                js.append("if(e){e.value = '").append(escapeJs(text(p.getInputValue()))).append("';\n");
                js.append("e.dispatchEvent(new Event('input', {bubbles: true}));}\n");
            }
            js.append("var b = ").append(find(config.getLoginBtnID(), config.getLoginBtnName(), config.getLoginBtnClass())).append(";\n");
            // The button is clicked when it is found; otherwise the form is submitted. If neither
            // is on the page, the script only fills the fields.
            js.append("if(b){b.click();}else if(f){f.submit();}\n");
            js.append("})();");
            return js.toString();
        }
        return "";
    }

    // id・name・class の順に要素を探す式
    private static String find(String id, String name, String cls) {
        // Joins the lookups with || so the first one that finds an element wins; null or empty
        // selectors are left out. Example: id "login" and class "btn" give
        // (document.getElementById('login') || document.getElementsByClassName('btn')[0]). When
        // all three are empty the result is null, and the script's if checks treat that as absent.
        StringBuilder exp = new StringBuilder();
        if (!"".equals(text(id)))
            exp.append("document.getElementById('").append(escapeJs(id)).append("')");
        if (!"".equals(text(name)))
            exp.append(exp.length() > 0 ? " || " : "").append("document.getElementsByName('").append(escapeJs(name)).append("')[0]");
        if (!"".equals(text(cls)))
            exp.append(exp.length() > 0 ? " || " : "").append("document.getElementsByClassName('").append(escapeJs(cls)).append("')[0]");
        return exp.length() > 0 ? "(" + exp + ")" : "null";
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    //JavaScript文字列リテラル用エスケープ
    private static String escapeJs(String value) {
        // Backslashes are escaped first, so the backslashes added later for quotes and line breaks
        // are not doubled. Example: it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
    }
}
