/*
 * Sends the user straight on to the vehicle identification screen as soon as this screen is
 * created. If the private "vinDetails" preferences hold a saved vehicle, it first clears the
 * selection flag, stores the workflow and copies the saved vehicle into the launch extras.
 */
package com.solbedor.gtdsmaacoandroid.activities.vehicleselection;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseActivity;
import com.solbedor.gtdsmaacoandroid.util.AppConstants;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;

public class DummyActivity extends BaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dummy);

        Intent intentVis = new Intent(this,VehicleIdentificationActivity.class);
        SharedPreferences prefs = getSharedPreferences("vinDetails",MODE_PRIVATE);

        // A stored year counts as a saved vehicle; without it the plain intent built above is
        // started with no extras.
        if(prefs.contains("year") )
        {
            // commit writes synchronously, so the cleared flag is already stored when the next
            // screen is launched.
            prefs.edit().putBoolean("isVehicleSelected",false).commit();
            SharedPrefUtil.putValues(this, "workFlow", AppConstants.FIX_MY_CAR_TO_DAMAGE_VIEWER_WF);
            intentVis = new Intent(this, VehicleIdentificationActivity.class);
            intentVis.putExtra("isFrom","isFromWelcome");
            intentVis.putExtra("workFlow", AppConstants.FIX_MY_CAR_TO_DAMAGE_VIEWER_WF);
            intentVis.putExtra("style",prefs.getString("style",null));
            // The null and 0 defaults only reach the next screen for keys missing from the file,
            // since the year key is known to be present here.
            intentVis.putExtra("year",prefs.getInt("year",0));
            intentVis.putExtra("make",prefs.getString("make",null));
            intentVis.putExtra("model",prefs.getString("model",null));
            intentVis.putExtra("yearMakeModel",prefs.getString("yearMakeModel",null));
            intentVis.putExtra("isEdmundCall",prefs.getBoolean("isEdmundCall",false));
        }
        // CLEAR_TOP finishes any activities above an instance of the target already in the task,
        // so the target is not stacked twice.
        intentVis.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentVis);
    }

}
