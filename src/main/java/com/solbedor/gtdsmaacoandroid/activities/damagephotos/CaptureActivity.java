/*
 * Runs a camera screen that photographs damage slots one index at a time, showing a per-slot mask
 * and instruction text, and saves each shot as a JPEG in app-private storage. onCreate reads the
 * starting slot and continuous mode from the intent. onResume inflates the layout, calls reInit to
 * set the slot's overlay, file name and preview, and starts an orientation listener that keeps
 * mOrientation current. The capture button sends the camera's JPEG through mPicture to
 * PhotoSaveTask, which writes the file off the UI thread, tags its EXIF orientation, then moves to
 * the next slot or finishes with a result. The savingFile flag, shared by the buttons, the overlay
 * animation and the task, blocks overlapping actions.
 */
package com.solbedor.gtdsmaacoandroid.activities.damagephotos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseActivity;
import com.solbedor.gtdsmaacoandroid.camera.CameraPreview;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CaptureActivity extends BaseActivity {
    private static final String TAG = "CaptureActivity";
    public static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * Orientation codes 1 to 4 are held in mOrientation and lastOrientation; setOrientationValue
     * maps each to an EXIF rotation, and PhotoSaveTask skips tagging for any value not above zero.
     */
    private static final int ORIENTATION_PORTRAIT_NORMAL = 1;
    private static final int ORIENTATION_PORTRAIT_INVERTED = 2;
    private static final int ORIENTATION_LANDSCAPE_NORMAL = 3;
    private static final int ORIENTATION_LANDSCAPE_INVERTED = 4;
    /**
     * Opens camera 0 and returns null whenever Camera.open throws.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open(0);
        } catch (Exception e) {
        }
        return c;
    }
    /**
     * Starts at -1 until the listener has set it. PhotoSaveTask reads it on its background thread
     * when tagging the saved file.
     */
    private int mOrientation = -1;
    /**
     * Only the JPEG callback is wired, so data holds compressed bytes; decoding and writing go to
     * a new PhotoSaveTask off the UI thread.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            new PhotoSaveTask().execute(data);
        }
    };
    private CameraPreview mPreview;
    /**
     * The folder is the package-named private directory plus the photo folder string. mkdir
     * creates only that last level, since getDir provides the parent. The name comes from the
     * static fileName that reInit set, so reInit must run before a save.
     */
    private static File getOutputMediaFile(Context context, int type) {
        File fileFolder = new File(context.getDir(context.getPackageName(), Context.MODE_PRIVATE).getAbsolutePath() + "/" + context.getString(R.string.photos_store_loc));
        fileFolder.mkdir();
        File mediaStorageDir = new File(fileFolder, fileName);
        return mediaStorageDir;
    }
    private boolean clickingContinuous;
    /**
     * Static so the static getOutputMediaFile can read it. It holds the photo_names entry for the
     * current index.
     */
    private static String fileName;
    /**
     * 0-based slot into photo_names and photo_click_texts. PhotoSaveTask increments it after each
     * save, and continuous capture stops once it passes 6.
     */
    private int index = -1;
    /**
     * True while a shot is taken or saved, while the overlay slides in, and after cancel or back.
     * While it is set, both buttons do nothing.
     */
    private boolean savingFile;
    private PowerManager.WakeLock wakeLock;

    private OrientationEventListener mOrientationEventListener;

    /**
     * Set only from calls with check true, so it holds a code 1 to 4, or 0 before any known
     * reading. It overrides mOrientation on every sensor event.
     */
    protected int lastOrientation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras() must be non-null. A missing camera_index key yields 0, the first slot.
        index = getIntent().getExtras().getInt(getString(R.string.camera_index));
        // Absent means false, so one photo is taken per launch.
        clickingContinuous = getIntent().getExtras().getBoolean("clickingContinuous");
        savingFile = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mOrientationEventListener != null && mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.disable();
        }

        // Nulling the field makes the next onResume build and enable a new listener.
        mOrientationEventListener = null;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The layout is reinflated on every resume, so reInit always wires fresh views for the
        // current slot.
        setContentView(R.layout.capture_activity);
        reInit();

        if (mOrientationEventListener == null) {
            mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // An unknown orientation (device flat) leaves lastOrientation at its old
                    // value.
                    if (orientation != ORIENTATION_UNKNOWN) {
                        // With check true the call always returns a code from 1 to 4.
                        lastOrientation = getImageOrientation(orientation, true);
                    }

                    // With check false the call returns -1 when the angle's code already equals
                    // mOrientation, which leaves the field as it is.
                    int mOrient = getImageOrientation(orientation, false);

                    if (mOrient != -1) {
                        mOrientation = mOrient;
                    }

                    // Display orientation for camera 0 is reapplied on every sensor event.
                    mPreview.setCameraDisplayOrientation(CaptureActivity.this, 0, mPreview.camera);
                    // After each event mOrientation ends up equal to lastOrientation. For example,
                    // a flat device reports unknown, mOrient may set PORTRAIT_NORMAL, and this
                    // line restores the last known code, or 0 if there is none yet.
                    if (lastOrientation != mOrientation) {
                        mOrientation = lastOrientation;
                    }
                }
            };

            mOrientationEventListener.enable();

        }
    }

    /**
     * Maps sensor degrees to an orientation constant; returns -1 when the
     * orientation is unchanged and check is false.
     */
    protected int getImageOrientation(int orientation, boolean check) {
        // Angles 45 to 314 fall into the three non-portrait bands. Everything else, including 315
        // to 359, 0 to 44 and the -1 of an unknown reading, becomes PORTRAIT_NORMAL. Example: 270
        // gives LANDSCAPE_NORMAL, 180 gives PORTRAIT_INVERTED and 90 gives LANDSCAPE_INVERTED.
        if (orientation < 315 && orientation >= 45) {
            if (orientation < 315 && orientation >= 225) {
                if (mOrientation != ORIENTATION_LANDSCAPE_NORMAL || check)
                    return ORIENTATION_LANDSCAPE_NORMAL;
            } else if (orientation < 225 && orientation >= 135) {
                if (mOrientation != ORIENTATION_PORTRAIT_INVERTED || check)
                    return ORIENTATION_PORTRAIT_INVERTED;
            } else if (mOrientation != ORIENTATION_LANDSCAPE_INVERTED || check) {
                return ORIENTATION_LANDSCAPE_INVERTED;
            }
        } else if (mOrientation != ORIENTATION_PORTRAIT_NORMAL || check) {
            return ORIENTATION_PORTRAIT_NORMAL;
        }
        // Reached only when check is false and the band's code already equals mOrientation.
        return -1;
    }

    /**
     * Prepares one slot: clears the busy flag, loads the overlay for index, picks the file name,
     * replaces the preview view and rewires both buttons. It runs from every onResume, including
     * the direct call after a continuous save.
     */
    private void reInit() {
        savingFile = false;
        setFileFromGraphics(index);
        String[] names = getResources().getStringArray(R.array.photo_names);
        // index must lie within photo_names.
        fileName = names[index];
        mPreview = null;
        // A new CameraPreview is built on each call, and its preview is started only when it
        // obtained a camera.
        mPreview = new CameraPreview(this);
        FrameLayout preview = (FrameLayout) findViewById(R.id.flCameraPreview);
        if (preview != null)
            preview.removeAllViews();
        preview.addView(mPreview);
        if (mPreview.camera != null)
            mPreview.startCameraPreview();

        // For the length of the slide-in, the listener below keeps savingFile true so neither
        // button acts mid-animation.
        Animation bottomUp = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);

        findViewById(R.id.rlOverlay).startAnimation(bottomUp);
        bottomUp.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                savingFile = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                savingFile = false;
            }
        });

        ImageView captureButton = (ImageView) findViewById(R.id.btnCapture);
        captureButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Blocks a second shot until reInit clears the flag for the next slot, the
                        // shot cannot be taken, or the activity finishes.
                        if (!savingFile) {
                            savingFile = true;
                            // Once this flag is cleared, a later releaseCamera skips
                            // stopCameraPreview unless CameraPreview sets it again.
                            if (mPreview.isInPreview)
                                mPreview.isInPreview = false;

                            try {
                                mPreview.camera.takePicture(null, null, mPicture);
                            } catch (Exception e) {
                                // No shot is on its way, so the button works again.
                                savingFile = false;
                                e.printStackTrace();
                            }
                        }

                    }
                }
        );

        ImageView cancelButton = (ImageView) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Setting the flag before finishing makes a second tap do nothing.
                        if (!savingFile) {
                            savingFile = true;
                            releaseCamera();

                            Intent intent = new Intent();
                            // Cancel always reports continuous mode as off and returns the slot it
                            // stopped on as photoIndex.
                            intent.putExtra("clickingContinuous", false);
                            intent.putExtra("photoIndex", index);
                            setResult(RESULT_OK, intent);
                            finish();
                        }

                    }
                }
        );
    }

    @Override
    public void onBackPressed() {
        // Unlike the cancel button, back does not check savingFile, so it can end the screen while
        // a PhotoSaveTask is still writing.
        savingFile = true;
        releaseCamera();

        Intent intent = new Intent();
        intent.putExtra("clickingContinuous", false);
        intent.putExtra("photoIndex", index);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Stops the preview only when CameraPreview reports it running. mPreview must already exist,
     * which reInit ensures.
     */
    private void releaseCamera() {
        if (mPreview.isInPreview)
            mPreview.stopCameraPreview();
    }

    /**
     * Shows the slot's instruction text. When an external mask file exists for index, it also
     * shows the mask image and the four frame views; otherwise these are hidden and the text gets
     * a transparent background.
     */
    private void setFileFromGraphics(int index) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // The mask is looked up under the unzipped external graphics folder, and null means the
        // slot has no mask.
        File file = GTDUtility.getExternalMask(this, GTDUtility.getExternalUnzippedFileLoc(this).getAbsolutePath(), index);

        String[] texts = getResources().getStringArray(R.array.photo_click_texts);
        Log.d(getString(R.string.photos_capture_index), ((index) + texts[0]));
        ((TextView) findViewById(R.id.txtInstructions)).setText(texts[index]);

        if (file == null) {
            findViewById(R.id.vLeft).setVisibility(View.GONE);
            findViewById(R.id.vRight).setVisibility(View.GONE);
            findViewById(R.id.vTop).setVisibility(View.GONE);
            findViewById(R.id.vBottom).setVisibility(View.GONE);

            findViewById(R.id.txtInstructions).setBackgroundResource(android.R.color.transparent);

            findViewById(R.id.imgOverlay).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.vLeft).setVisibility(View.VISIBLE);
            findViewById(R.id.vRight).setVisibility(View.VISIBLE);
            findViewById(R.id.vTop).setVisibility(View.VISIBLE);
            findViewById(R.id.vBottom).setVisibility(View.VISIBLE);

            // ARGB_8888 keeps the mask's alpha channel when it is decoded.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            findViewById(R.id.imgOverlay).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.imgOverlay)).setImageBitmap(bitmap);

            findViewById(R.id.txtInstructions).setBackgroundResource(R.color.app_overlay_bg);

        }

        // The VIN help button is hidden for every slot.
        findViewById(R.id.btnWhereIsMyVIN).setVisibility(View.GONE);
    }

    /**
     * Writes the EXIF orientation tag into the saved JPEG: LANDSCAPE_INVERTED becomes ROTATE_180,
     * PORTRAIT_INVERTED ROTATE_270 and PORTRAIT_NORMAL ROTATE_90, while LANDSCAPE_NORMAL or any
     * other code becomes NORMAL.
     */
    private void setOrientationValue(File curDeviceFile, int curOrientation) {
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(curDeviceFile.getAbsolutePath());
            switch (curOrientation) {
                case ORIENTATION_LANDSCAPE_INVERTED:
                    ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.format("%s", ExifInterface.ORIENTATION_ROTATE_180));
                    break;
                case ORIENTATION_PORTRAIT_INVERTED:
                    ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.format("%s", ExifInterface.ORIENTATION_ROTATE_270));
                    break;

                case ORIENTATION_PORTRAIT_NORMAL:
                    ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.format("%s", ExifInterface.ORIENTATION_ROTATE_90));
                    break;
                default:
                    ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.format("%s", ExifInterface.ORIENTATION_NORMAL));
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // When the file cannot be opened for EXIF, the photo stays on disk without a tag.
            return;
        }

        try {
            // saveAttributes rewrites the file, and a failure here is not reported.
            ei.saveAttributes();
        } catch (IOException e) {
        }
    }

    public void showVIN(View view) {
    }

    /**
     * Decodes, recompresses and stores one shot in the background, then on the UI thread either
     * advances to the next slot or ends the screen.
     */
    class PhotoSaveTask extends AsyncTask<byte[], Integer, Void> {

        @Override
        protected Void doInBackground(byte[]... data) {
            byte[] cameraData = data[0];
            File pictureFile = getOutputMediaFile(CaptureActivity.this, MEDIA_TYPE_IMAGE);
            if (pictureFile == null) {
                Log.d(TAG, getString(R.string.photos_error_creating_media_file));
                return null;
            }

            try {
                // The camera JPEG is fully decoded so it can be recompressed below.
                Bitmap bmp = BitmapFactory.decodeByteArray(cameraData, 0, cameraData.length);

                int w = bmp.getWidth();
                int h = bmp.getHeight();

                Matrix mtx = new Matrix();
                // A zero rotation leaves the matrix as identity, so createBitmap yields an
                // unrotated copy. Orientation is carried only by the EXIF tag written later.
                mtx.preRotate(0);

                Bitmap image = Bitmap.createBitmap(bmp, 0, 0, w, h, mtx, true);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Recompression at quality 80 sets the stored size; the camera's original bytes
                // are not written.
                image.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                byte[] byteArray = stream.toByteArray();

                FileOutputStream fos = new FileOutputStream(pictureFile);
                try {
                    fos.write(byteArray);
                } finally {
                    // close runs even if write fails, and the IOException still reaches the catch
                    // below.
                    fos.close();
                }


                // Codes -1 and 0 mean no reading has been taken yet, and they skip tagging.
                int curOrientation = mOrientation;

                if (curOrientation > 0)
                    setOrientationValue(pictureFile, curOrientation);

            } catch (FileNotFoundException e) {
                Log.d(TAG, "File not found: " + e.getMessage());
            } catch (IOException e) {
                Log.d(TAG, "Error accessing file: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            releaseCamera();
            // Moves to the next slot. For example, after slot 6 the index becomes 7, which passes
            // the limit and ends capture.
            index++;

            // Unlike the cancel result, this result carries only clickingContinuous and no
            // photoIndex.
            if ((index > 6) || !clickingContinuous) {
                Intent intent = new Intent();
                intent.putExtra("clickingContinuous", clickingContinuous);
                setResult(RESULT_OK, intent);
                finish();
            } else if (!isFinishing()) {
                // A direct onResume reinflates the layout and rebuilds the preview for the next
                // slot, unless back already closed the screen. The orientation listener is kept
                // because it is still non-null.
                onResume();
            }

        }
    }
}
