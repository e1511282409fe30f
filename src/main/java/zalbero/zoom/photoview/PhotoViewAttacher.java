package zalbero.zoom.photoview;

import android.widget.ImageView;

/**
 * Zoom and tap handling of a PhotoView: hands on to the PhotoView library, whose listener types
 * (OnPhotoTapListener among them) it carries.
 */
public class PhotoViewAttacher extends uk.co.senab.photoview.PhotoViewAttacher {

    public PhotoViewAttacher(ImageView imageView) {
        super(imageView);
    }
}
