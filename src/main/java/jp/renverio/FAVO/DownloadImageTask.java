/*
 * AsyncTask that fetches one image URL on a background thread and decodes it with BitmapFactory.
 * On the UI thread it then puts the result in the ImageView passed to the constructor. Any
 * exception, or a body that does not decode, gives null, and the view is left as it was.
 */
package jp.renverio.FAVO;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a favicon from the given URL and sets it on the row's ImageView. A failure leaves the
 * image empty.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private ImageView imageView;
    private Context contex;

    public DownloadImageTask(ImageView imageView, Context context) {
        this.imageView = imageView;
        this.contex = context;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        HttpURLConnection con = null;
        try {
            // Only the first URL argument is used. Both timeouts are 10 seconds, so a stalled host
            // fails after about that long in the connect or read phase.
            con = (HttpURLConnection) new URL(urls[0]).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            InputStream in = con.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            // 画像が取得できない場合は何も表示しない
            Log.d("DownloadImageTask", "" + e.getMessage());
            return null;
        } finally {
            // The connection is released on both the success path and the failure path.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result != null) {
            imageView.setImageBitmap(result);
        }
    }
}
