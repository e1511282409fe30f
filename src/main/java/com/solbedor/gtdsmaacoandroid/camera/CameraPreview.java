package com.solbedor.gtdsmaacoandroid.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.solbedor.gtdsmaacoandroid.activities.damagephotos.CaptureActivity;

import java.io.IOException;

/**
 * The camera preview of the capture screen. It opens camera 0 (camera stays null when that fails),
 * shows its preview on this surface once the surface exists, and stops and releases it on request.
 * isInPreview tells whether the preview runs.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public Camera camera;
    public boolean isInPreview;

    public CameraPreview(Activity activity) {
        super(activity);
        camera = CaptureActivity.getCameraInstance();
        getHolder().addCallback(this);
    }

    public void startCameraPreview() {
        if (camera == null)
            return;
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
            isInPreview = true;
        } catch (IOException e) {
            Log.d("CameraPreview", "preview display: " + e.getMessage());
        }
    }

    /** Stops the preview and releases the camera. */
    public void stopCameraPreview() {
        if (camera == null)
            return;
        camera.stopPreview();
        isInPreview = false;
        camera.release();
        camera = null;
    }

    /** Turns the preview to match the screen's rotation, for the given camera. */
    public void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        if (camera == null)
            return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            result = (360 - (info.orientation + degrees) % 360) % 360;
        else
            result = (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(result);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null && !isInPreview)
            startCameraPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
