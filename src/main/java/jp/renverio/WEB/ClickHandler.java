/*
 * Handler bound to the main looper. It takes the "url" value from a message's data bundle and
 * passes it to longClickPage when the constructor's context is a BrowserController; for any other
 * context the message is dropped.
 */
package jp.renverio.WEB;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the result of WebView.requestFocusNodeHref and hands the long-pressed link to the browser.
 */
public class ClickHandler extends Handler {
    private final Context mContext;

    public ClickHandler(Context context) {
        // Binding to the main looper puts the reply on the UI thread, whatever thread creates this
        // handler.
        super(Looper.getMainLooper());
        mContext = context;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        String url = msg.getData().getString("url");
        if (mContext instanceof BrowserController) {
            ((BrowserController) mContext).longClickPage(url);
        }
    }
}
