package zalbero.zoom.photoview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A zoomable ImageView: hands on to the PhotoView library.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
