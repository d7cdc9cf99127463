/*
 * Renders each Favorite as a row showing its title and a favicon fetched in the background.
 * getView reuses the recycled row view when one is given, sets the title text and starts a
 * DownloadImageTask for an icon URL built from the favorite's stored URL.
 */
package jp.renverio.FAVO;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.renverio.DB.Favorite;
import jp.renverio.SSO.R;

public class ImageListAdapter extends ArrayAdapter<Favorite> {
    private LayoutInflater mInflater;
    private Context contex;
    List<Favorite> object;
    public ImageListAdapter(Context context, List<Favorite> objects) {
        super(context, 0, objects);
        mInflater = LayoutInflater.from(context);
        contex = context;
        object = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


            // ビューを受け取る
            View view = convertView;
            // Inflating only when convertView is null lets the list reuse rows that have scrolled
            // off.
            if(view == null) {
                // 受け取ったビューがnullなら新しくビューを生成
                view = mInflater.inflate(R.layout.favorite_list, null);
            }

            String title = getItem(position).getTitle();
            // テキストビューにテキストをセット
            TextView tv = view.findViewById(R.id.ListTextView);
    		tv.setText(title);
            ImageView image = view.findViewById(R.id.ListImageView);
            //URLを作成し、ファビコンの画像を非同期読み込み
            String imageUrl = "https://www.google.com/s2/favicons?domain=" + getItem(position).getUrl();
            try {
				// A new task starts on every getView call, including for recycled rows; a failure
				// to start it is only logged with the row position.
				new DownloadImageTask(image, contex).execute(imageUrl);

            } catch(Exception e) {
				// 画像ファイルが読み込めなかった場合
				Log.d("ListViewTest", position+"の画像読み込みに失敗");
            }
            return view;
    }
}
