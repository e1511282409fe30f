/*
 * Tests the repair-shop search screen in its list and map forms. The device location is fed
 * through the shadowed LocationManager, the screen's ShopListFragment fills asynchronously, and
 * the tests wait on its adapter's count before reading rows. Rows are built straight from the
 * adapter with getView, so their texts can be read without scrolling. Further tests cover the
 * search starting from the centre of the US when there is no location or location services are
 * declined, a user move on the map offering a search from the map's new centre, and a chosen shop
 * opening its details or, for the preferred shop, the preferred-shop screen.
 */
package com.solbedor.gtdsmaacoandroid;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.solbedor.gtdsmaacoandroid.activities.preferredshop.PreferredShopInfoAtivity;
import com.solbedor.gtdsmaacoandroid.activities.scheduleappointment.RepairShopDetailsActivity;
import com.solbedor.gtdsmaacoandroid.activities.scheduleappointment.RepairShopsActivity;
import com.solbedor.gtdsmaacoandroid.adapters.ShopListAdapter;
import com.solbedor.gtdsmaacoandroid.component.TouchableWrapper;
import com.solbedor.gtdsmaacoandroid.dao.Shop;
import com.solbedor.gtdsmaacoandroid.fragments.ShopListFragment;
import com.solbedor.gtdsmaacoandroid.support.AppTest;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J9: finding a repair center, in the list and on the map. */
public class RepairShopsTest extends AppTest {

    /**
     * Latitude, then longitude, of the device in most tests.
     */
    private static final double[] WICHITA = {37.69, -97.33};

    /**
     * Both providers are turned on before each test so the screen has no reason to ask for
     * location services; the test of that prompt turns GPS off again.
     */
    @Before
    public void locationOn() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private static void deviceAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the current time so it reads as fresh.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(manager).simulateLocation(location);
    }

    private static ListView list(RepairShopsActivity screen) {
        return ((ShopListFragment) screen.getFragmentManager().findFragmentById(R.id.listShops)).getListView();
    }

    /**
     * Waits until the adapter exists and holds exactly count shops, then returns it; a count that
     * never matches makes waitFor fail.
     */
    private static ListAdapter waitForShops(final RepairShopsActivity screen, final int count) throws Exception {
        waitFor(count + " shops", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListAdapter adapter = list(screen).getAdapter();
                return adapter != null && adapter.getCount() == count;
            }
        });
        return list(screen).getAdapter();
    }

    /**
     * Passes no view to recycle, so each call inflates a new row for that position.
     */
    private static View row(RepairShopsActivity screen, int position) {
        return list(screen).getAdapter().getView(position, null, list(screen));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theNearestShopsAreListedWithDistancesAndShowMoreAsksForTenMore() throws Exception {
        loadConfiguration();
        deviceAt(WICHITA[0], WICHITA[1]);
        RepairShopsActivity screen = launch(RepairShopsActivity.class);
        ListAdapter shops = waitForShops(screen, 10);

        View first = row(screen, 0);
        assertEquals("1. Downtown Wichita Collision", text(first, R.id.txtShopName));
        // Distances are shown in miles with one decimal.
        assertEquals("0.2 mi", text(first, R.id.txtShopDistance));
        assertEquals("Wichita, KS 67202", text(first, R.id.txtShopAddressLine2));
        assertEquals("3 Reviews", text(first, R.id.txtYelpReview));
        // Each shop is no farther than the next, so the list is ordered nearest first.
        for (int i = 1; i < shops.getCount(); i++)
            assertTrue(((Shop) shops.getItem(i - 1)).getDistance() <= ((Shop) shops.getItem(i)).getDistance());
        // Only the tenth row, the last of the first page, carries the show-more button.
        assertEquals(View.VISIBLE, row(screen, 9).findViewById(R.id.btnShowMore).getVisibility());
        assertEquals(View.GONE, row(screen, 8).findViewById(R.id.btnShowMore).getVisibility());

        // The second request brings the list to twelve, so only two more shops were found, and the
        // new last row shows no button.
        screen.getMoreShops(null);
        waitForShops(screen, 12);
        assertEquals(View.GONE, row(screen, 11).findViewById(R.id.btnShowMore).getVisibility());
    }

    @Test
    public void aReusedRowKeepsNeitherTheDistanceNorThePageOfItsLastShop() throws Exception {
        loadConfiguration();
        Context app = RuntimeEnvironment.getApplication();
        Shop near = Shop.createFromParseObject(app, ParseQuery.getQuery("Shop").get("shop01"));
        // 2.36 is shown as "2.4 mi", rounded to one decimal.
        near.setDistance(2.36f);
        // A shop with only a name and no distance, used to show what a recycled row holds
        // afterwards.
        ParseObject bare = new ParseObject("Shop");
        bare.put(app.getString(R.string.pf_shop_name_key), "New Shop");
        ShopListAdapter adapter = new ShopListAdapter(app, R.layout.shop_list_row,
                Arrays.asList(near, Shop.createFromParseObject(app, bare)), true);
        ListView parent = new ListView(app);

        View row = adapter.getView(0, null, parent);
        assertEquals("2.4 mi", text(row, R.id.txtShopDistance));
        // Passing the first row back as convertView returns the same view, so the checks below are
        // made on a reused row.
        assertTrue(row == adapter.getView(1, row, parent));
        // The distance left over from the first shop is cleared, not kept.
        assertEquals("", text(row, R.id.txtShopDistance));
        // Tapping the Yelp area of the reused row starts no activity, so the first shop's link did
        // not carry over.
        row.findViewById(R.id.llShopYelpDetails).performClick();
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void withoutALocationTheSearchStartsFromTheCentreOfTheUS() throws Exception {
        RepairShopsActivity screen = launch(RepairShopsActivity.class);
        waitForShops(screen, 10);

        // With no location fix, the first shop is the one nearest the centre of the US in the test
        // data.
        assertEquals("1. Hays Collision Center", text(row(screen, 0), R.id.txtShopName));
    }

    @Test
    public void withLocationOffNoSearchesFromTheCentre() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        RepairShopsActivity screen = launch(RepairShopsActivity.class);
        // With GPS off, the screen asks to enable location services; declining still leads to a
        // search from the centre.
        alertWithText(screen.getString(R.string.enable_location_services_message)).findViewById(R.id.negativeBtn).performClick();

        waitForShops(screen, 10);
        assertEquals("1. Hays Collision Center", text(row(screen, 0), R.id.txtShopName));
    }

    @Test
    public void aUserMoveOnTheMapOffersARedoSearchFromItsCentre() throws Exception {
        deviceAt(WICHITA[0], WICHITA[1]);
        final RepairShopsActivity screen = launch(RepairShopsActivity.class);
        waitForShops(screen, 10);
        // Switches to the map, after which the right-hand button offers the list again.
        screen.changeType(null);
        assertEquals(screen.getString(R.string.button_list), ((Button) screen.findViewById(R.id.btnRight)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mapShops).getVisibility());
        final GoogleMap map = ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mapShops)).getMap();
        // Waits until the visible map region contains every listed shop, comparing each shop's
        // latitude and longitude with the region's south-west and north-east corners.
        waitFor("the map fitted to the shops found", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                LatLngBounds shown = map.getProjection().getVisibleRegion().latLngBounds;
                for (int i = 0; i < list(screen).getAdapter().getCount(); i++) {
                    Shop shop = (Shop) list(screen).getAdapter().getItem(i);
                    if (shop.getLat() < shown.southwest.latitude || shop.getLat() > shown.northeast.latitude
                            || shop.getLon() < shown.southwest.longitude || shop.getLon() > shown.northeast.longitude)
                        return false;
                }
                return true;
            }
        });

        TouchableWrapper wrapper = (TouchableWrapper) screen.findViewById(R.id.mapShops).getParent();
        // The touch goes through the TouchableWrapper around the map before the camera moves, as a
        // user's drag would.
        wrapper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // Moves the camera to Denver.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(39.74, -104.99)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnRedoSearch).getVisibility());

        // After the redo search and a switch back to the list, the first row becomes the shop near
        // Denver.
        screen.findViewById(R.id.btnRedoSearch).performClick();
        screen.changeType(null);
        waitFor("the search from Denver", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((Shop) list(screen).getAdapter().getItem(0)).getName().equals("Denver Auto Paint");
            }
        });
    }

    @Test
    public void noShopsGivesItsAlert() throws Exception {
        // A location where the search finds no shops, which raises the no-shops alert.
        deviceAt(61.2, -149.9);
        RepairShopsActivity screen = launch(RepairShopsActivity.class);
        alertWithText(screen.getString(R.string.shops_no_shops));
    }

    @Test
    public void aChosenShopOpensItsDetailsOrThePreferredShopScreen() throws Exception {
        deviceAt(WICHITA[0], WICHITA[1]);
        RepairShopsActivity screen = launch(RepairShopsActivity.class);
        waitForShops(screen, 10);

        // The click handler gets the row's listShopRow view, as a tap on the row would pass it;
        // the details intent carries settingAppointment as true.
        screen.shopListClicked(row(screen, 1).findViewById(R.id.listShopRow));
        Intent details = nextStarted(screen);
        assertEquals(RepairShopDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertTrue(details.getBooleanExtra("settingAppointment", false));

        // Once the second shop is the preferred one, the same click opens the preferred-shop
        // screen instead.
        GlobalVariables.setPreferredShop(screen, (Shop) list(screen).getAdapter().getItem(1));
        screen.shopListClicked(row(screen, 1).findViewById(R.id.listShopRow));
        assertEquals(PreferredShopInfoAtivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }
}
