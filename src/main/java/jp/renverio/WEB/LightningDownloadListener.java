/*
 * Handles a download that a page in the WebView asks for. When attachment preview is off, it shows
 * an error dialog that cannot be cancelled and stops. Otherwise it passes the URL, user agent,
 * content disposition and MIME type to imageView as Intent extras and starts that activity.
 */
package jp.renverio.WEB;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.DownloadListener;

import jp.renverio.SSO.CommonFunction;
import jp.renverio.SSO.R;

/**
 * A download offered by a page: previewed in imageView when attachment preview is allowed, refused otherwise.
 */
public class LightningDownloadListener implements DownloadListener {
    private final Activity mActivity;
    /**
     * Set once in the constructor, so every download this listener sees is decided the same way.
     */
    private final boolean IsAvailabeAttachFilePreview;

    public LightningDownloadListener(Activity activity, LightningView view, boolean isAvailabeAttachFilePreview, BrowserController controller) {
        mActivity = activity;
        IsAvailabeAttachFilePreview = isAvailabeAttachFilePreview;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        if (!IsAvailabeAttachFilePreview) {
            // The Close button has a null listener, so pressing it only dismisses the dialog;
            // setCancelable(false) keeps the back key and outside taps from closing it.
            new AlertDialog.Builder(mActivity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(CommonFunction.getLanguae(mActivity, R.string.ERROR_NOT_EXTENSION, "ERROR_NOT_EXTENSION"))
                    .setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), null)
                    .setCancelable(false)
                    .show();
            return;
        }
        // imageView は contentDisposition と mimetype を null 不可で扱う
        Intent intent = new Intent(mActivity, imageView.class);
        intent.putExtra("url", url);
        intent.putExtra("userAgent", userAgent);
        // A null disposition or MIME type is sent as an empty string, so both extras are always
        // present; url and userAgent are passed as they arrive.
        intent.putExtra("contentDisposition", contentDisposition == null ? "" : contentDisposition);
        intent.putExtra("mimetype", mimetype == null ? "" : mimetype);
        mActivity.startActivity(intent);
    }
}
