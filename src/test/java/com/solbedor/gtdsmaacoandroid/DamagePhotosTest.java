/*
 * Robolectric tests of the screen with seven damage photo slots and of the capture screen that
 * shoots into those slots. They use the JpegCamera shadow for the camera and native graphics, so
 * bitmaps have real pixels. Setup registers a back camera, unpacks the asset zip to the external
 * location, and works out the private photo folder and the file name for each slot; a slot's photo
 * is the file names[i] in that folder. Capture tests shoot, poll until the file has content, then
 * check the instructions, the result and whether the screen is finishing. Submit tests check the
 * no-photos alert, the shop search, and the request screen with a shop's holidays.
 */
package com.solbedor.gtdsmaacoandroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseQuery;
import com.solbedor.gtdsmaacoandroid.activities.damagephotos.CaptureActivity;
import com.solbedor.gtdsmaacoandroid.activities.damagephotos.PhotosActivity;
import com.solbedor.gtdsmaacoandroid.activities.scheduleappointment.RepairShopsActivity;
import com.solbedor.gtdsmaacoandroid.activities.scheduleappointment.RequestAppointmentActivity;
import com.solbedor.gtdsmaacoandroid.dao.HolidayDTO;
import com.solbedor.gtdsmaacoandroid.dao.Shop;
import com.solbedor.gtdsmaacoandroid.support.AppTest;
import com.solbedor.gtdsmaacoandroid.support.JpegCamera;
import com.solbedor.gtdsmaacoandroid.support.ParseRest;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J8: the damage photos and their capture. */
@Config(shadows = JpegCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DamagePhotosTest extends AppTest {

    /**
     * Slot views in index order. The same index selects the file in names, the text in
     * photo_click_texts and the camera_index extra, so this order must match those arrays.
     */
    private static final int[] SLOTS = {R.id.imgLeftFront, R.id.imgLeftRear, R.id.imgRightRear, R.id.imgRightFront,
            R.id.imgDamageLeft, R.id.imgDamageCenter, R.id.imgDamageRight};

    /**
     * Folder in the app's private directory, named by photos_store_loc, from which the screens
     * read slot photos and into which they write them.
     */
    private File photos;
    /**
     * File name for each slot index, from the photo_names array.
     */
    private String[] names;

    @Before
    public void setUp() {
        // Registers camera 0 as a back-facing camera for the capture screen.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Unpacks the bundled asset zip into the external location; the target path ends with a
        // slash.
        GTDUtility.getAssetZipFileUnzipped(app, GTDUtility.getExternalUnzippedFileLoc(app).getAbsolutePath() + "/");
        photos = new File(app.getDir(app.getPackageName(), 0), app.getString(R.string.photos_store_loc));
        names = app.getResources().getStringArray(R.array.photo_names);
    }

    private static String instructions(Activity capture) {
        return ((TextView) capture.findViewById(R.id.txtInstructions)).getText().toString();
    }

    /** The capture screen for a slot, in continuous mode. */
    private static CaptureActivity continuousCapture(int slot) {
        // camera_index picks the slot, and clickingContinuous true makes the screen move on from
        // slot to slot.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.camera_index), slot)
                .putExtra("clickingContinuous", true);
        return Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
    }

    /** Lets the overlay's slide-in end, then takes the shot. */
    private static void shoot(CaptureActivity capture) {
        // Advances the main looper two simulated seconds before the capture button is pressed.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        capture.findViewById(R.id.btnCapture).performClick();
    }

    @Test
    public void sevenSlotsShowPlaceholdersOrTheStoredPhotoTurnedByItsExifTag() throws Exception {
        photos.mkdirs();
        // An 80 by 40 bitmap; with the ROTATE_90 tag, the screen must show it 40 wide and 80 high.
        Bitmap wide = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        File stored = new File(photos, names[4]);
        FileOutputStream out = new FileOutputStream(stored);
        wide.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ExifInterface exif = new ExifInterface(stored.getAbsolutePath());
        // The orientation tag is added after saving, because Bitmap.compress writes no EXIF
        // orientation.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        PhotosActivity screen = launch(PhotosActivity.class);
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(SLOTS[4])).getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(80, shown.getHeight());
        // Slot 0 has no file, so it shows its left_front placeholder.
        assertEquals(R.drawable.left_front,
                Shadows.shadowOf(((ImageView) screen.findViewById(SLOTS[0])).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aSlotOpensTheCameraThatCapturesEachSlotInTurn() throws Exception {
        PhotosActivity screen = launch(PhotosActivity.class);
        // Clicking slot 5 must start the capture screen with camera_index 5.
        screen.clickPhoto(screen.findViewById(SLOTS[5]));
        Intent captureIntent = nextStarted(screen);
        assertEquals(5, captureIntent.getIntExtra(screen.getString(R.string.camera_index), -1));

        // The capture screen is built from the exact intent that the photo screen started.
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, captureIntent).setup();
        final CaptureActivity capture = controller.get();
        String[] texts = capture.getResources().getStringArray(R.array.photo_click_texts);
        assertEquals(texts[5], instructions(capture));
        // Slot 5 is a damage slot and its overlay stays invisible; vehicle slots show it, as the
        // mask test below checks.
        assertEquals(View.INVISIBLE, capture.findViewById(R.id.imgOverlay).getVisibility());

        shoot(capture);
        // Slot 5's file having content means the shot was saved.
        waitFor("the next slot", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(photos, names[5]).length() > 0;
            }
        });
        // In continuous mode the screen then moves on to slot 6 and shows its instructions.
        waitFor("the instructions of slot 6", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return instructions(capture).equals(capture.getResources().getStringArray(R.array.photo_click_texts)[6]);
            }
        });
        // After the shot for slot 6, the last index, the screen finishes with RESULT_OK.
        shoot(capture);
        waitFor("the capture screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return capture.isFinishing();
            }
        });
        assertTrue(new File(photos, names[6]).length() > 0);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(capture).getResultCode());
    }

    @Test
    public void backWhileAShotIsSavingLeavesTheScreenClosed() throws Exception {
        CaptureActivity capture = continuousCapture(5);
        shoot(capture);
        // Back is pressed right after the shot, while slot 5 may still be saving.
        capture.onBackPressed();
        waitFor("the shot to be saved", () -> new File(photos, names[5]).length() > 0);
        // One more simulated second lets any pending step run; the screen must still be finishing
        // and must not have moved on to slot 6's instructions.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(capture.isFinishing());
        assertEquals(capture.getResources().getStringArray(R.array.photo_click_texts)[5], instructions(capture));
    }

    @Test
    public void withASlotViewHiddenTheSlotsAreStillRedrawnAfterTheCamera() throws Exception {
        // Built with a controller so the screen can be paused and resumed, as on a return from the
        // camera.
        ActivityController<PhotosActivity> controller = Robolectric.buildActivity(PhotosActivity.class).setup();
        PhotosActivity screen = controller.get();
        // Slot 1 is hidden to check that a gone view does not stop the slots after it from being
        // redrawn.
        screen.findViewById(SLOTS[1]).setVisibility(View.GONE);
        screen.clickPhoto(screen.findViewById(SLOTS[0]));
        // Delivers RESULT_OK for the started capture intent, as if the camera had returned.
        Shadows.shadowOf(screen).receiveResult(nextStarted(screen), Activity.RESULT_OK, new Intent());
        controller.pause().resume();

        // Slot 6 has no photo, so after the redraw it shows its damage_right placeholder.
        assertEquals(R.drawable.damage_right,
                Shadows.shadowOf(((ImageView) controller.get().findViewById(SLOTS[6])).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aVehicleSlotShowsItsMaskAndCancelReturnsWithoutAPhoto() throws Exception {
        CaptureActivity capture = continuousCapture(1);
        // Slot 1 is a vehicle slot, so both the overlay and the vLeft mask are visible.
        assertEquals(View.VISIBLE, capture.findViewById(R.id.imgOverlay).getVisibility());
        assertEquals(View.VISIBLE, capture.findViewById(R.id.vLeft).getVisibility());

        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        capture.findViewById(R.id.btnCancel).performClick();
        assertTrue(capture.isFinishing());
        // Cancel returns the slot index in photoIndex with clickingContinuous false, and writes no
        // file for slot 1.
        Intent result = Shadows.shadowOf(capture).getResultIntent();
        assertEquals(1, result.getIntExtra("photoIndex", -1));
        assertFalse(result.getBooleanExtra("clickingContinuous", true));
        assertFalse(new File(photos, names[1]).exists());
    }

    @Test
    public void submitWithoutPhotosAsksFirstThenSearchesForAShop() throws Exception {
        PhotosActivity screen = launch(PhotosActivity.class);
        // Idles the looper so that layout has run before any positions are measured.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ViewGroup page = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The last child of the content root is taken as Submit; its bottom must lie within the
        // decor view's height.
        View submit = page.getChildAt(page.getChildCount() - 1);
        int[] at = new int[2];
        submit.getLocationInWindow(at);
        assertTrue("Submit is cut off", at[1] + submit.getHeight() <= screen.getWindow().getDecorView().getHeight());
        submit.performClick();
        // With no photo files, Submit asks for confirmation first, and confirming moves on to the
        // shop search.
        alertWithText(screen.getString(R.string.photos_no_photos_message)).findViewById(R.id.positiveBtn).performClick();

        assertEquals(RepairShopsActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void submitWithAPreferredShopOpensTheRequestWithItsHolidays() throws Exception {
        photos.mkdirs();
        // One file for slot 0, even an empty one, is enough for Submit to go on without the
        // no-photos alert.
        new FileOutputStream(new File(photos, names[0])).close();
        // The preferred shop is built from the shop01 object, fetched with the blocking
        // ParseQuery.get.
        GlobalVariables.setPreferredShop(RuntimeEnvironment.getApplication(),
                Shop.createFromParseObject(RuntimeEnvironment.getApplication(), ParseQuery.getQuery("Shop").get("shop01")));
        // Adds a soon holiday for shop01 and keeps its id so the row can be deleted.
        String holiday = ParseRest.holidaySoon("shop01", "Founders Day");
        PhotosActivity screen = launch(PhotosActivity.class);
        screen.gotoPhotoSubmit(null);
        Intent request;
        try {
            request = nextStarted(screen);
        } finally {
            ParseRest.delete("Holiday", holiday);
        }

        assertEquals(RequestAppointmentActivity.class.getName(), request.getComponent().getClassName());
        // Submitting with a preferred shop makes it the current shop.
        assertEquals("shop01", GlobalVariables.currentShop.getObjectIDStr());
        List<HolidayDTO> holidays = (List<HolidayDTO>) request.getSerializableExtra("holidaysList");
        // The holidaysList extra must include the holiday added above.
        assertTrue(holidays.stream().anyMatch(h -> "Founders Day".equals(h.getOccasion())));
        // Nothing was started after the request screen.
        assertNull(Shadows.shadowOf(screen).getNextStartedActivity());
    }
}
