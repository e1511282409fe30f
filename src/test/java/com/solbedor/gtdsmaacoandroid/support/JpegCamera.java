/*
 * A Robolectric shadow of android.hardware.Camera whose takePicture builds an 80x60 bitmap in one
 * color, compresses it to JPEG at quality 90 and passes the bytes straight to the jpeg callback,
 * on the calling thread. The shutter and raw callbacks are never called, and the camera passed to
 * the callback is null.
 */
package com.solbedor.gtdsmaacoandroid.support;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/** The device camera for the capture tests: a shot hands over a real 80x60 JPEG. */
@Implements(Camera.class)
public class JpegCamera extends ShadowCamera {

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Bitmap shot = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.rgb(40, 90, 160));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        jpeg.onPictureTaken(bytes.toByteArray(), null);
    }
}
