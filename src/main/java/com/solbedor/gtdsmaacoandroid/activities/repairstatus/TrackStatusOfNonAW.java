/*
 * Shows the preferred shop that GlobalVariables.getPreferredShop makes available, and offers
 * calling the shop or getting driving directions to it. onCreate fills the shop row only when a
 * preferred shop exists. It also copies that shop into GlobalVariables.currentShop, which the call
 * handler later reads. callOnShopDetails and directionsOnShopDetails are public and take a View,
 * the form a layout onClick attribute requires. Back, whether from the header or the system,
 * starts WelcomeActivity with clear-top instead of simply finishing.
 */
package com.solbedor.gtdsmaacoandroid.activities.repairstatus;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseActivity;
import com.solbedor.gtdsmaacoandroid.activities.startupactivities.WelcomeActivity;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;

public class TrackStatusOfNonAW extends BaseActivity {
	
	/**
	 * Kept in a field so the dialog's own button listeners can dismiss it.
	 */
	private AlertDialog alertDialog;
	
    /**
     * These name the maps app and activity tried first for directions; a plain view intent is the
     * fallback.
     */
    private static final String MAP_CONTEXT_NAME = "com.google.android.apps.maps";
    private static final String MAP_CLASS_NAME   = "com.google.android.maps.MapsActivity";
    private static final String MAP_URL          = "http://maps.google.com/maps?daddr=";
    private static final String ADDRESS_PARAM    = "&daddr=";
    private static final String MODE_PARAM       = "&mode=driving";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_status_of_non_aw_activity);
		
		// Called before preferredShop is read below.
		GlobalVariables.getPreferredShop(this);

        // With no preferred shop, the row keeps its layout visibility and currentShop is left as
        // it was.
        if (GlobalVariables.preferredShop != null) {
            findViewById(R.id.listShopRow).setVisibility(View.VISIBLE);

            TextView title = (TextView) findViewById(R.id.txtShopName);
            TextView address1 = (TextView) findViewById(R.id.txtShopAddressLine1);
            TextView address2 = (TextView) findViewById(R.id.txtShopAddressLine2);

            title.setText(GlobalVariables.preferredShop.getName());
            address1.setText(GlobalVariables.preferredShop.getAddress());
            address2.setText(GlobalVariables.preferredShop.getCity() + ", " + GlobalVariables.preferredShop.getState() + " " + GlobalVariables.preferredShop.getZip());

            // callOnShopDetails dials currentShop, so this assignment ties the call button to the
            // shop on screen.
            GlobalVariables.currentShop = GlobalVariables.preferredShop;
            ((TextView) findViewById(R.id.btnShopCall)).setText(GlobalVariables.preferredShop.getPhone());
        }
        
        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){
                onBackPressed();
            }
        });
	}
	
	@Override
	public void onBackPressed() {
		Intent newIntent = new Intent(this, WelcomeActivity.class);
		// CLEAR_TOP removes the activities above an existing WelcomeActivity in the task.
		// super.onBackPressed is not called, so this screen leaves the stack only when a
		// WelcomeActivity sits below it.
		newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(newIntent);
	}
	
	/**
     * Asks for confirmation, then initiates the call to the current shop
     */
    public void callOnShopDetails(View view) {

        GTDUtility.saveMetrics(this.getString(R.string.pm_callshopbuttonclicked));

        alertDialog = GTDUtility.showSimpleAlertWithListener(TrackStatusOfNonAW.this,
                null,
                GlobalVariables.currentShop.getPhone(),
                "Call",
                "Cancel",
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        try {
                            // Both buttons dismiss the dialog first, and errors while dismissing
                            // are ignored so the call still proceeds.
                            if (alertDialog != null) {
                                if (alertDialog.isShowing())
                                    alertDialog.cancel();
                            }
                        } catch (Exception e) {
                            // do nothing
                        }

                        GTDUtility.saveMetrics(getString(R.string.pm_callshopmade));

                        // ACTION_CALL places the call directly rather than opening the dialer,
                        // which Android allows only with the CALL_PHONE permission.
                        Intent callShopIntent = new Intent(Intent.ACTION_CALL);
                        // The tel scheme prefix comes from a string resource, with the shop's raw
                        // phone string appended.
                        callShopIntent.setData(Uri.parse(TrackStatusOfNonAW.this.getString(R.string.repair_status_tel) + GlobalVariables.currentShop.getPhone()));
                        startActivity(callShopIntent);

                    }
                },
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        try {
                            if (alertDialog != null) {
                                if (alertDialog.isShowing())
                                    alertDialog.cancel();
                            }
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                });

    }

    /**
     * Initiate the navigation request to the preferred shop
     */
    public void directionsOnShopDetails(View view) {

        GTDUtility.saveMetrics(this.getString(R.string.pm_getdirectionsbuttonclicked));

        // The destination is preferredShop's latitude and longitude joined by a comma, plus
        // driving mode. It reads preferredShop, not currentShop.
        String uri = MAP_URL +
                GlobalVariables.preferredShop.getLat() + "," + GlobalVariables.preferredShop.getLon() +
                MODE_PARAM;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

        // Pinning the class targets one specific app, so startActivity throws
        // ActivityNotFoundException when that app is absent.
        intent.setClassName(MAP_CONTEXT_NAME, MAP_CLASS_NAME);

        try {
            startActivity(intent);
        }
        catch(ActivityNotFoundException ex) {

            try {
                // The fallback lets the system pick any handler for the URI. If none exists, the
                // click does nothing beyond the metric already saved.
                Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(unrestrictedIntent);
            } catch(ActivityNotFoundException ex1) {
                // do nothing
            }

        }
    }
}
