/*
 * SimpleAdapter that draws its own rows in getView. Each row shows a name and starts a background
 * favicon download for its URL. The superclass is given urls as its data, so the row count comes
 * from urls, and names must have at least as many elements.
 */
package jp.renverio.FAVO;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import jp.renverio.SSO.R;

/**
 * Rows of the shared bookmarks. Every element of urls (names) is the same map with the keys
 * "URL"+i ("NAME"+i), so row i reads its own key. Rows use the favorite_list layout.
 */
public class ImageListShareAdapter extends SimpleAdapter {
    private LayoutInflater mInflater;
    private Context contex;
    private List<? extends Map<String, String>> urls;
    private List<? extends Map<String, String>> names;

    public ImageListShareAdapter(Context context, List<? extends Map<String, String>> urls,
            List<? extends Map<String, String>> names, int resource, String[] from, int[] to) {
        super(context, urls, resource, from, to);
        mInflater = LayoutInflater.from(context);
        contex = context;
        this.urls = urls;
        this.names = names;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.favorite_list, null);
        }
        // Keys carry the row position as a suffix: row 2 reads "URL2" and "NAME2". A missing key
        // gives null.
        String url = urls.get(position).get("URL" + position);
        String name = names.get(position).get("NAME" + position);
        TextView tv = view.findViewById(R.id.ListTextView);
        tv.setText(name);
        ImageView image = view.findViewById(R.id.ListImageView);
        // ファビコンの画像を非同期読み込み
        try {
            // A new task starts on every getView call, so scrolling a row back into view downloads
            // its icon again.
            new DownloadImageTask(image, contex).execute("https://www.google.com/s2/favicons?domain=" + url);
        } catch (Exception e) {
            Log.d("ListViewTest", position + "の画像読み込みに失敗");
        }
        return view;
    }
}
