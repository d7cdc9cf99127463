/*
 * Downloads a zip a second time over HTTP, sending the WebView's cookies and the app's user agent.
 * It saves the zip to a temporary cache file and extracts it into the SecurityBrowser folder of
 * the external directory, setting the password only when the archive is encrypted. doInBackground
 * runs download and then listEntries, which fills ZipName. The Bitmap result is always null, so
 * callers read getZipName once the task has finished.
 */
package jp.renverio.WEB;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import jp.renverio.SSO.CommonFunction;
import jp.renverio.SSO.FavoriteLoadURL;

/**
 * Downloads a password-protected zip again and extracts it with the given password into SecurityBrowser.
 * Params: flag, url, mimetype, password. getZipName lists the entries ("/name" at the root, "dir/name" below),
 * and is empty when the password is wrong.
 */
public class PassWordZip extends AsyncTask<String, Void, Bitmap> {
    private final Context mContext;
    /**
     * Filled on the background thread and handed out as the same list by getZipName; read it after
     * doInBackground has returned.
     */
    private final ArrayList<String> ZipName = new ArrayList<String>();

    public PassWordZip(Context context) {
        mContext = context;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        File dir = new File(CommonFunction.getExternalDirectory(mContext) + "/SecurityBrowser");
        File temp = null;
        try {
            // The temporary file lives in the cache directory and is deleted in finally, whether
            // the download and extraction succeed or fail.
            temp = File.createTempFile("SecurityBrowser", "zip", mContext.getCacheDir());
            if (!download(params[1], temp)) {
                // A response other than 200 returns before the folder is created, so the list
                // stays empty.
                return null;
            }
            dir.mkdirs();
            ZipFile zipFile = new ZipFile(temp);
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(params[3]);
            }
            // Extraction writes straight into the shared folder, and listEntries walks the whole
            // folder, so files left there by earlier runs are listed along with the new entries.
            zipFile.extractAll(dir.getPath());
            listEntries(dir, "");
        } catch (ZipException e) {
            // パスワード違い：展開途中のファイルを消して空のリストを返す
            e.printStackTrace();
            ZipName.clear();
            CommonFunction.PathDelete(dir);
        } catch (IOException e) {
            // An I/O failure happens before listEntries runs, so the list stays empty and the
            // folder is left as it is.
            e.printStackTrace();
        } finally {
            if (temp != null) {
                temp.delete();
            }
        }
        return null;
    }

    private boolean download(String dataUrl, File file) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(dataUrl).openConnection();
        con.setUseCaches(false);
        con.setReadTimeout(40000);
        // The cast requires the application object to be a FavoriteLoadURL. The cookie comes from
        // CookieManager for this URL, so the request carries the WebView's session.
        con.setRequestProperty("User-Agent", ((FavoriteLoadURL) mContext.getApplicationContext()).getUserAgent());
        String cookie = CookieManager.getInstance().getCookie(dataUrl);
        if (cookie != null) {
            con.addRequestProperty("Cookie", cookie);
        }
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return false;
        }
        InputStream ins = con.getInputStream();
        FileOutputStream fos = new FileOutputStream(file);
        byte[] buffer = new byte[1024];
        int bytecount;
        // Copies in 1 KB chunks until read reports the end of the stream with -1.
        while ((bytecount = ins.read(buffer)) > 0) {
            fos.write(buffer, 0, bytecount);
        }
        fos.close();
        ins.close();
        return true;
    }

    private void listEntries(File dir, String folder) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isFile()) {
                if (!".DS_Store".equals(f.getName())) {
                    ZipName.add(folder + "/" + f.getName());
                }
            } else if (!("".equals(folder) && "__MACOSX".equals(f.getName()))) {
                listEntries(f, "".equals(folder) ? f.getName() : folder + "/" + f.getName());
            }
        }
    }

    public ArrayList<String> getZipName() {
        return ZipName;
    }
}
