/*
 * Startup router. With no network it shows an alert whose button finishes the activity. A launch
 * with the notifyShop extra loads the Parse configuration and opens appointment details. Any other
 * launch saves device details on the Parse installation, loads the configuration, checks the app
 * version, queries the latest appointment and preferred shop, and routes to the overview or
 * welcome screen. Any result from a started screen finishes this one.
 */
package com.solbedor.gtdsmaacoandroid.activities.startupactivities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.scheduleappointment.AppointmentDetailsActivity;
import com.solbedor.gtdsmaacoandroid.dao.Appointment;
import com.solbedor.gtdsmaacoandroid.dao.Shop;
import com.solbedor.gtdsmaacoandroid.util.ConfigListener;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;
import com.parse.FindCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.List;

public class SplashActivity extends Activity implements ConfigListener {
    
    /**
     * Stops the appointment callback and configFailed from routing a second time; cleared when a
     * started screen returns.
     */
    private boolean overViewCalled;
    private boolean showNotification;
 	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity);		
		if(!GTDUtility.isNetworkAvailable(this)) {
			GTDUtility.showSimpleAlertWithListener(this, getString(R.string.no_network_title), 
					getString(R.string.no_network_message), getString(R.string.alert_close), 
					new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							finish();
						}
					});
		} else {
			if (getIntent() != null) {
	            Bundle bundle = getIntent().getExtras();
	            if(bundle != null && bundle.getBoolean("notifyShop", false)) {
	            	showNotification = true;
	            }
			}
			if(showNotification) {
				GTDUtility.getParseConfigurations(this, this);
			} else {
				SharedPrefUtil.putValues(this, "appointmentExists", false);
				ParseAnalytics.trackAppOpened(getIntent());
				ParseInstallation installation = ParseInstallation.getCurrentInstallation();
				// The make falls back from manufacturer to brand to device: with a null
				// MANUFACTURER and a non-null BRAND, BRAND is stored.
				installation.put("deviceMake", Build.MANUFACTURER == null 
						? (Build.BRAND == null ? Build.DEVICE : Build.BRAND) 
								: Build.MANUFACTURER);
				installation.put("deviceModel", Build.MODEL);
				installation.put("osVersion", Build.VERSION.RELEASE);
				// The configuration is loaded only after a successful save; a failed save skips
				// the version check and both queries and goes straight to callOverview.
				installation.saveInBackground(new SaveCallback() {
		            @Override
		            public void done(ParseException pe) {
		                if (pe == null) {
		                    GTDUtility.getParseConfigurations(SplashActivity.this, SplashActivity.this);
		                } else {
		                	callOverview();
		                }
		            }
		        });	
			}
		}
	}
	
	/**
	 * Picks this installation's most recently updated preferred-shop record, with its shop
	 * included. A Shop is built only if that first record has its preferred flag set. This runs
	 * alongside getAppointments and plays no part in routing.
	 */
	private void getPreferredShop() {
		ParseQuery<ParseObject> preferredShopQuery = new ParseQuery<ParseObject>(getString(R.string.pf_preferred_shop_class));
		preferredShopQuery.whereEqualTo(getString(R.string.pf_installation_id_key), ParseInstallation.getCurrentInstallation());
		preferredShopQuery.addDescendingOrder(getString(R.string.pf_appointment_updated_at));
		preferredShopQuery.include(getString(R.string.pf_shop_id));
		preferredShopQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> preferredShops, ParseException e) {
            	// Reset first, so an error, an empty result or an unflagged record leaves
            	// preferredShop null.
            	GlobalVariables.preferredShop = null;
                if (e == null && preferredShops != null && preferredShops.size() > 0) {
                	ParseObject preferred = preferredShops.get(0);
                	if(preferred != null && preferred.getBoolean(getString(R.string.pf_is_preferred_key))) {
                		ParseObject parseShop = preferred.getParseObject(getString(R.string.pf_shop_id));
                		if (parseShop != null) {
                			GlobalVariables.preferredShop = Shop.createFromParseObject(SplashActivity.this, parseShop);
                		}
                	}
                }
                GlobalVariables.setPreferredShop(SplashActivity.this, GlobalVariables.preferredShop);
            }
		});
	}
	
	
	/**
	 * Fetches this installation's appointments with their shop, newest created first, and keeps
	 * only the first.
	 */
	private void getAppointments() {
		ParseQuery<ParseObject> appointmentQuery = new ParseQuery<ParseObject>(getString(R.string.pf_appointment_class));
		appointmentQuery.whereEqualTo(getString(R.string.pf_installation_id_key), ParseInstallation.getCurrentInstallation());
		appointmentQuery.include(getString(R.string.pf_shop_id));
		appointmentQuery.orderByDescending(getString(R.string.pf_appointment_created_at));
		appointmentQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> appointments, ParseException e) {
                if (e == null && appointments != null && appointments.size() > 0) {
                	ParseObject appointment = appointments.get(0);
                	GlobalVariables.appointment = new Appointment();
                	GlobalVariables.appointment.initWithParseObject(SplashActivity.this, appointment);
                	SharedPrefUtil.putValues(SplashActivity.this, "appointmentDate", GlobalVariables.appointment.getAppointmentDate());
                } else {
                	// With no appointment or a query error, the stored date is cleared and the
                	// alarm notification is cancelled.
                	SharedPrefUtil.putValueNull(SplashActivity.this, "appointmentDate");
                	GTDUtility.cancelAlarmNotification(SplashActivity.this);
                }
                // On the normal path, routing happens here once the appointment query ends,
                // whether or not it succeeded.
                if(!overViewCalled) {
                	callOverview();
                }
            }
		});
	}
	
	
	protected void callOverview() {
		overViewCalled = true;
		SharedPrefUtil.putValues(this, "appointmentExists", false);
		// The presence of the isAppStarted key decides a first launch, not its value. The first
		// call writes the key and opens the overview with isFirstTime true. Later launches set
		// isFirstTime false and go to welcome.
		boolean isAppStarted = SharedPrefUtil.getSharedPreferences(this).contains("isAppStarted");
		if(!isAppStarted) {
			SharedPrefUtil.putValues(this, "isAppStarted", true);
			SharedPrefUtil.putValues(this, "isFirstTime", true);
			Intent intent = new Intent(this, OverviewStepsActivity.class);
			intent.putExtra("isFrom", SplashActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 0);
		} else {
			SharedPrefUtil.putValues(this, "isFirstTime", false);
			callWelcome();
		}
	}
	
	protected void callWelcome() {
		overViewCalled = true;
		SharedPrefUtil.putValues(this, "appointmentExists", false);
		Intent intent = new Intent(this, WelcomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning screen ends the splash screen, whatever its request or result code.
		overViewCalled = false;
		super.onActivityResult(requestCode, resultCode, data);
		finish();
	}
	
	/**
	 * Shows an alert pointing to the Play Store when a newer version is configured.
	 * Returns true if the installed version is up to date.
	 */
	private boolean checkLatestVersion() {
		boolean isLatestVersion = false;
		String lastAppVersion = SharedPrefUtil.getStringValue(this, "AndroidVersion");
		String currentVersion = "";
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			currentVersion = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The stored AndroidVersion is compared with the installed versionName, and a positive
		// result shows the update alert. A missing stored value counts as up to date.
		if(lastAppVersion != null && GTDUtility.compareVersionNames(lastAppVersion, currentVersion) > 0) {
			// While the alert is up this method returns false, so the caller stops. The button
			// opens the app's Play Store page without finishing this screen.
			GTDUtility.showSimpleAlertWithListener(this, getString(R.string.new_version_available), 
					getString(R.string.download_latest_version), getString(R.string.go_to_playstore), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String appPackage = SplashActivity.this.getPackageName();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage));
					SplashActivity.this.startActivity(intent);
				}
			});
		} else {
			isLatestVersion = true;
		}
		return isLatestVersion;
	}
	
	@Override
	public void configLoaded() {
		// A notification launch opens appointment details directly. Otherwise an up-to-date
		// version starts both queries, and the appointment callback does the routing.
		if(showNotification) {
			Intent intent = new Intent(this, AppointmentDetailsActivity.class);
			intent.putExtra("isFrom", SplashActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 0);		
		} else if(checkLatestVersion()) {
			getAppointments();
			getPreferredShop();
		}
	}
	
	@Override
	public void configFailed() {
		if(showNotification) {
			Intent intent = new Intent(this, AppointmentDetailsActivity.class);
			intent.putExtra("isFrom", SplashActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 0);
		} else if(checkLatestVersion() && !overViewCalled) {
			callOverview();
		}
	}
	
}
