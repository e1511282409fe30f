/*
 * Tests repair tracking from the welcome screen through find-by-phone, the order list, the status
 * screen and its info, single-photo, photo-grid and full-screen photo screens, against the
 * repair-order service named in the configuration. GlobalVariables carries state between screens:
 * preferredShop decides the first screen, awId names the order to load, and currRepairStatus holds
 * the status once it has loaded. follow launches the screen a captured intent points to, so each
 * step is driven with the extras the previous screen really sent. The @Before step loads the
 * configuration for every test, so the service settings are in place before any screen or service
 * call.
 */
package com.solbedor.gtdsmaacoandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseQuery;
import com.solbedor.gtdsmaacoandroid.activities.repairstatus.FindROActivity;
import com.solbedor.gtdsmaacoandroid.activities.repairstatus.ROListActivity;
import com.solbedor.gtdsmaacoandroid.activities.repairstatus.RepairPhotosFullscreenActivity;
import com.solbedor.gtdsmaacoandroid.activities.repairstatus.RepairStatusActivity;
import com.solbedor.gtdsmaacoandroid.activities.repairstatus.RepairStatusInfoActivity;
import com.solbedor.gtdsmaacoandroid.activities.repairstatus.RepairStatusPhotoActivity;
import com.solbedor.gtdsmaacoandroid.activities.repairstatus.RepairStatusPhotosActivity;
import com.solbedor.gtdsmaacoandroid.activities.repairstatus.TrackStatusOfNonAW;
import com.solbedor.gtdsmaacoandroid.activities.startupactivities.WelcomeActivity;
import com.solbedor.gtdsmaacoandroid.dao.PhotoDTO;
import com.solbedor.gtdsmaacoandroid.dao.Shop;
import com.solbedor.gtdsmaacoandroid.support.AppTest;
import com.solbedor.gtdsmaacoandroid.webutils.AWWebServiceUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J16: tracking a repair through the repair-order service. */
public class TrackRepairTest extends AppTest {

    @Before
    public void configure() throws Exception {
        loadConfiguration();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String className(Intent intent) {
        // Expects an explicit intent; an intent without a component would throw a
        // NullPointerException here.
        return intent.getComponent().getClassName();
    }

    /** Welcome's Track My Repair with the given preferred shop; answers the screen it opens. */
    private static Intent trackFromWelcome(String shopId) throws Exception {
        // Stored through setPreferredShop, so the welcome screen decides the next screen from this
        // shop.
        GlobalVariables.setPreferredShop(RuntimeEnvironment.getApplication(),
                Shop.createFromParseObject(RuntimeEnvironment.getApplication(), ParseQuery.getQuery("Shop").get(shopId)));
        WelcomeActivity welcome = launch(WelcomeActivity.class);
        welcome.trackRepairStatus(null);
        return nextStarted(welcome);
    }

    /** Types a phone on the find screen and submits it; answers the screen opened. */
    private static FindROActivity find(String phone) throws Exception {
        FindROActivity find = launch(FindROActivity.class);
        ((EditText) find.findViewById(R.id.edtPhoneNo)).setText(phone);
        // Submits through the right-hand button; a phone that is too short leaves it disabled and
        // the click does nothing.
        find.findViewById(R.id.btnRight).performClick();
        return find;
    }

    @Test
    public void anAwShopLeadsToTheFindScreenWhoseSubmitNeedsAFullPhone() throws Exception {
        assertEquals(FindROActivity.class.getName(), className(trackFromWelcome("shop01")));

        FindROActivity find = launch(FindROActivity.class);
        EditText phone = (EditText) find.findViewById(R.id.edtPhoneNo);
        // Nine digits keep submit disabled, while eleven digits with a leading 1 enable it.
        phone.setText("316555020");
        assertFalse(find.findViewById(R.id.btnRight).isEnabled());
        phone.setText("13165550201");
        assertTrue(find.findViewById(R.id.btnRight).isEnabled());
    }

    @Test
    public void aShopThatIsNotAnAwShopGetsItsOwnScreen() throws Exception {
        Intent nonAw = trackFromWelcome("shop02");
        assertEquals(TrackStatusOfNonAW.class.getName(), className(nonAw));
        assertEquals("Salina Body Works", text(follow(nonAw), R.id.txtShopName));
    }

    @Test
    public void oneOrderOpensItsStatusWithShopDateMessageAndPhotosNewestFirst() throws Exception {
        // Punctuation in the phone number is tolerated. A single match goes straight to the status
        // screen and sets awId to that order, 101.
        FindROActivity find = find("(316) 555-0201");
        Intent status = nextStarted(find);
        assertEquals(RepairStatusActivity.class.getName(), className(status));
        assertEquals("101", GlobalVariables.awId);

        final RepairStatusActivity screen = (RepairStatusActivity) follow(status);
        // The status loads in the background, so the test waits until its layout becomes visible
        // before reading any field.
        waitFor("the repair status", () -> screen.findViewById(R.id.lRepairStatus).getVisibility() == View.VISIBLE);
        assertEquals("Paint", text(screen, R.id.txtRepairStatus));
        assertEquals("December 22, 2026", text(screen, R.id.txtDeliveryDate));
        assertEquals("Downtown Wichita Collision", text(screen, R.id.txtShopName));
        assertEquals("shop01@shops.example", GlobalVariables.currRepairStatus.getShop().getEmail());
        assertEquals("Your vehicle is in the paint booth.", GlobalVariables.currRepairStatus.getCustomRepairMessage());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnRight).getVisibility());
        // Photo order values are collected in list order; 3, 2, 1 shows the photos are stored
        // newest first.
        List<Integer> orders = new ArrayList<Integer>();
        for (PhotoDTO photo : GlobalVariables.currRepairStatus.getPhotos())
            orders.add(photo.getOrder());
        assertEquals(java.util.Arrays.asList(3, 2, 1), orders);

        screen.viewRepairStatus(null);
        Activity info = follow(nextStarted(screen));
        assertEquals("Your vehicle is being painted.", text(info, R.id.txtStatusDetails));
        // Passing the status image as the clicked view opens the single-photo screen, whose
        // imageUrl must end with this order's photo path.
        screen.viewStatusImage(screen.findViewById(R.id.imgStatus));
        Intent single = nextStarted(screen);
        assertEquals(RepairStatusPhotoActivity.class.getName(), className(single));
        assertTrue(single.getStringExtra("imageUrl").endsWith("/photos/ro101-2.png"));
        // Launched only to check that the photo screen opens from that intent.
        follow(single);
    }

    @Test
    public void thePhotosShowTwoARowAndOpenTheFullScreenPager() throws Exception {
        // Setting awId directly skips the find step and loads order 101.
        GlobalVariables.awId = "101";
        final RepairStatusActivity screen = launch(RepairStatusActivity.class);
        waitFor("the repair status", () -> screen.findViewById(R.id.lRepairStatus).getVisibility() == View.VISIBLE);
        screen.viewRepairHistory(null);
        Activity photos = follow(nextStarted(screen));

        android.view.ViewGroup rows = (android.view.ViewGroup) photos.findViewById(R.id.lytPhotos);
        // Order 101 has three photos laid out two to a row, so there are two rows and the second
        // row's right cell is invisible.
        assertEquals(2, rows.getChildCount());
        assertEquals(View.INVISIBLE, rows.getChildAt(1).findViewById(R.id.rl2).getVisibility());
        assertEquals("Body Repair", ((TextView) rows.getChildAt(0).findViewById(R.id.txtStatus1)).getText().toString());
        // The right image of the first row is the second photo, so the full-screen pager opens at
        // zero-based position 1.
        rows.getChildAt(0).findViewById(R.id.img2).performClick();
        Intent fullscreen = nextStarted(photos);
        assertEquals(RepairPhotosFullscreenActivity.class.getName(), className(fullscreen));
        assertEquals(1, fullscreen.getIntExtra("position", -1));
        follow(fullscreen);
    }

    @Test
    public void severalOrdersAreListedAndEachTracksItsOwn() throws Exception {
        // This phone number matches two orders, so the list screen opens instead of a status
        // screen.
        Intent list = nextStarted(find("3165550202"));
        assertEquals(ROListActivity.class.getName(), className(list));
        Activity orders = follow(list);
        assertEquals("2 repair orders were found.", text(orders, R.id.txtCount));

        ListView rows = (ListView) orders.findViewById(R.id.roList);
        // The second row's view is built from the adapter for position 1 and checked directly.
        View second = rows.getAdapter().getView(1, null, rows);
        assertEquals("2015 Ford F-150", ((TextView) second.findViewById(R.id.txtYearMakeModel)).getText().toString());
        // Tracking from a row sets awId to that row's order, 103, before opening the status
        // screen.
        second.findViewById(R.id.btnTrack).performClick();
        assertEquals(RepairStatusActivity.class.getName(), className(nextStarted(orders)));
        assertEquals("103", GlobalVariables.awId);
    }

    @Test
    public void aFoundOrderCountsAsSuccessAndAnOrderWithoutAShopKeepsItsStatus() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Calls the service utility directly, with no screens; findRO returns true when some order
        // matches the phone.
        assertTrue(AWWebServiceUtility.findRO(app, "3165550201"));
        GlobalVariables.awId = "104";
        // Order 104 has no shop; its status is still read, and the shop stays null.
        AWWebServiceUtility.getRODetails(app);
        assertEquals("Estimate Complete", GlobalVariables.currRepairStatus.getRepairStatus());
        assertNull(GlobalVariables.currRepairStatus.getShop());
    }

    @Test
    public void noOrderGivesItsAlert() throws Exception {
        // With no matching order, only the no-order alert appears and no screen starts.
        FindROActivity find = find("3165550203");
        alertWithText(find.getString(R.string.no_ro_found_message));
        assertNull(Shadows.shadowOf(find).getNextStartedActivity());
    }

    @Test
    public void aRefusedAppTokenGivesTheOrderError() throws Exception {
        // A wrong stored appToken makes the service refuse the request, and the status screen
        // shows its order error alert.
        SharedPrefUtil.putValues(RuntimeEnvironment.getApplication(), "appToken", "wrong-token");
        GlobalVariables.awId = "101";
        RepairStatusActivity screen = launch(RepairStatusActivity.class);
        alertWithText(screen.getString(R.string.repair_status_error_in_getting_ro));
    }
}
