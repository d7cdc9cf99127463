package jp.renverio.WEB;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image of a previewed download (layout imageview, id_my_image_view).
 */
public class CustomImageView extends ImageView {

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 画像を画面に合わせて表示する
    public void setImage(Bitmap bitmap) {
        setScaleType(ScaleType.FIT_CENTER);
        setImageBitmap(bitmap);
    }
}
