/*
 * Runs the welcome screen. It chooses which entry buttons to show from the stored appointment,
 * network availability and the preferred shop, and starts the flow for each tapped button after
 * saving that flow's workFlow value in shared preferences. On each resume, onResume resets the
 * workflow, requests Parse configuration (answered through configLoaded or configFailed) and
 * rebuilds the layout through setButtonsVisibility and resetUI. Tracking repair status chains two
 * background tasks: TASK_IS_AW_SHOP checks the preferred shop, then onPostExecute_NextTask either
 * opens a screen or starts TASK_FIND_RO, whose result picks a screen by how many repair orders
 * were found. State is shared through GlobalVariables, and the inherited mProcessingBtnClick flag
 * blocks double starts.
 */
package com.solbedor.gtdsmaacoandroid.activities.startupactivities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseActivity;
import com.solbedor.gtdsmaacoandroid.activities.preferredshop.PreferredShopInfoAtivity;
import com.solbedor.gtdsmaacoandroid.activities.repairstatus.FindROActivity;
import com.solbedor.gtdsmaacoandroid.activities.repairstatus.ROListActivity;
import com.solbedor.gtdsmaacoandroid.activities.repairstatus.RepairStatusActivity;
import com.solbedor.gtdsmaacoandroid.activities.repairstatus.TrackStatusOfNonAW;
import com.solbedor.gtdsmaacoandroid.activities.scheduleappointment.AppointmentDetailsActivity;
import com.solbedor.gtdsmaacoandroid.activities.scheduleappointment.RepairShopsActivity;
import com.solbedor.gtdsmaacoandroid.dao.Shop;
import com.solbedor.gtdsmaacoandroid.dao.VehicleOwnerDTO;
import com.solbedor.gtdsmaacoandroid.util.AppConstants;
import com.solbedor.gtdsmaacoandroid.util.AsynchronousTask;
import com.solbedor.gtdsmaacoandroid.util.ConfigListener;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;
import com.solbedor.gtdsmaacoandroid.util.IAsyncTask;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;
import com.solbedor.gtdsmaacoandroid.webutils.AWWebServiceUtility;
import com.kskkbys.rate.RateThisApp;
import com.parse.ParseObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WelcomeActivity extends BaseActivity implements
		IAsyncTask, ConfigListener {
	/**
	 * Looked up again in setButtonsVisibility on every resume, because the layout is inflated anew
	 * each time.
	 */
	private Button viewMyAppointmentBtn, fixMyCarBtn;
	private Button findACenterBtn;
	/**
	 * Task ids passed to AsynchronousTask and matched in doInBackground, onPostExecute,
	 * onPostExecute_NextTask and getMsg, so the two values must differ.
	 */
	private final static int TASK_FIND_RO = 4;
	private final static int TASK_IS_AW_SHOP = 5;

	/**
	 * Appointment type value that resetUI treats as cancelled.
	 */
	public static int CANCELLED_APPT_TYPE = 2;
	private AlertDialog alertDialog;

	
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The fix-my-car, view-appointment and find-a-center handlers reset this flag to false, so
    // this metric is saved only if another flow left it true.
    if (SharedPrefUtil.getBooleanValue(this,
        "appointmentExists")) {
      GTDUtility.saveMetrics(getString(R.string.pm_imdonebuttonclicked));
    }

    GTDUtility.saveMetrics(getString(R.string.pm_welcomescreenload));

  }

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the double-tap guard, which contactCustomerSupport and the shop-search path of
		// trackRepairStatus otherwise leave set.
		mProcessingBtnClick = false;
		// No flow is in progress until one of the click handlers below sets its own.
		SharedPrefUtil.putValues(this, "workFlow",
				AppConstants.NO_WF);
		// The rate dialog is shown only when the library reports that its conditions are met.
		RateThisApp.onStart(this);
		if(RateThisApp.shouldShow(this))
		{
		RateThisApp.showRateDialogIfNeeded(this);
		}
		// The result arrives through configLoaded or configFailed below.
		GTDUtility.getParseConfigurations(this, this);
		setButtonsVisibility();
	}

	private void setButtonsVisibility() {
		// Re-inflating the layout discards every earlier visibility change, so all view lookups
		// and visibility rules must run after this call.
		setContentView(R.layout.welcome_activity);
		findACenterBtn = (Button) findViewById(R.id.findACenterBtn);
		fixMyCarBtn = (Button) findViewById(R.id.fixMyCarBtn);
		viewMyAppointmentBtn = (Button) findViewById(R.id.viewMyApptBtn);

		// When offline, only the new-request buttons are shown and an alert is raised; resetUI
		// still runs afterwards and may change these visibilities.
		if (!GTDUtility.isNetworkAvailable(this)) {
			findACenterBtn.setVisibility(View.VISIBLE);
			fixMyCarBtn.setVisibility(View.VISIBLE);
			viewMyAppointmentBtn.setVisibility(View.GONE);
			findViewById(R.id.listShopRow).setVisibility(View.GONE);
			GTDUtility.showSimpleAlert(this, getString(R.string.no_network_title), getString(R.string.no_network_message), getString(R.string.alert_close));
		}

		// A missing or empty insurer phone hides the support link with INVISIBLE, which keeps its
		// space in the layout.
		GlobalVariables.insurerPhone = SharedPrefUtil
				.getStringValue(this, "insurerPhone");
		if (GlobalVariables.insurerPhone == null
				|| GlobalVariables.insurerPhone.isEmpty()) {
			findViewById(R.id.txtContactSupport).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.txtContactSupport).setVisibility(View.VISIBLE);
		}
		resetUI();
	}

	/**
	 * Chooses the buttons in three cases: a loaded appointment (kept or dropped), only a stored
	 * appointment date (View my appointment), or nothing (new-request buttons). A preferred shop
	 * then overrides part of that choice.
	 */
	private void resetUI() {
		Shop shop;
		// Loads GlobalVariables.preferredShop, which the checks below depend on.
		GlobalVariables.getPreferredShop(this);
		if (GlobalVariables.appointment != null) {
			// A cancelled or past appointment is discarded everywhere: the stored flag and date,
			// the global object and its alarm notification.
			if (GlobalVariables.appointment.getAppointmentType() == CANCELLED_APPT_TYPE
					|| hasAppointmentDatePassed()) {
				Log.d("WelcomeActivity",
						"User can see Fix My Car and Find a center options");
				SharedPrefUtil.putValues(this,
						"parseAppointmentExists", false);
				SharedPrefUtil.putValueNull(this,
						"appointmentDate");
				viewMyAppointmentBtn.setVisibility(View.GONE);
				findACenterBtn.setVisibility(View.VISIBLE);
				fixMyCarBtn.setVisibility(View.VISIBLE);
				GlobalVariables.appointment = null;
				GTDUtility.cancelAlarmNotification(this);
			} else {
				// The appointment's shop is read from the Parse pointer stored under "shopId".
				ParseObject parseShop = GlobalVariables.appointment
						.getParseObject().getParseObject(
								"shopId");
				shop = Shop.createFromParseObject(this, parseShop);
				Log.d("WelcomeActivity",
						"User can only see View my Appointment option");
				viewMyAppointmentBtn.setVisibility(View.VISIBLE);
				findACenterBtn.setVisibility(View.GONE);
				fixMyCarBtn.setVisibility(View.GONE);

				if (GlobalVariables.preferredShop != null
						&& GlobalVariables.preferredShop.getObjectIDStr() != null) {

					// Shop ids are compared case-insensitively. An appointment at a shop other
					// than the preferred one is dropped and the new-request buttons return.
					if (GlobalVariables.preferredShop.getObjectIDStr()
							.equalsIgnoreCase(shop.getObjectIDStr())) {
						GlobalVariables.currentShop = shop;
					} else {
						GlobalVariables.appointment = null;
						GTDUtility.cancelAlarmNotification(this);
						viewMyAppointmentBtn.setVisibility(View.GONE);
						findACenterBtn.setVisibility(View.VISIBLE);
						fixMyCarBtn.setVisibility(View.VISIBLE);
					}
				} else {
					GlobalVariables.currentShop = shop;
				}
			}
		} else if (GlobalVariables.getExistingAppointmentDate(this) != null) {
			// No appointment object is loaded, but a stored date still counts as an active
			// appointment.
			viewMyAppointmentBtn.setVisibility(View.VISIBLE);
			findACenterBtn.setVisibility(View.GONE);
			fixMyCarBtn.setVisibility(View.GONE);
		} else {
			GTDUtility.cancelAlarmNotification(this);
			viewMyAppointmentBtn.setVisibility(View.GONE);
			findACenterBtn.setVisibility(View.VISIBLE);
			fixMyCarBtn.setVisibility(View.VISIBLE);
		}

		// Whatever branch ran above, a preferred shop shows its row, hides Find a center and
		// becomes currentShop.
		if (GlobalVariables.preferredShop != null) {
			findViewById(R.id.listShopRow).setVisibility(View.VISIBLE);
			findACenterBtn.setVisibility(View.GONE);
			TextView title = (TextView) findViewById(R.id.txtShopName);
			TextView address1 = (TextView) findViewById(R.id.txtShopAddressLine1);
			TextView address2 = (TextView) findViewById(R.id.txtShopAddressLine2);
			AQuery shopImg = new AQuery(findViewById(R.id.imgShop));
			// A null or empty photo URL falls back to the bundled default image.
			if (GlobalVariables.preferredShop.getPhotoURL() != null
					&& !GlobalVariables.preferredShop.getPhotoURL().isEmpty()) {
				shopImg.image(GlobalVariables.preferredShop.getPhotoURL());
			} else {
				shopImg.image(R.drawable.shop_default);
			}
			title.setText(GlobalVariables.preferredShop.getName());
			address1.setText(GlobalVariables.preferredShop.getAddress());
			// Builds a line shaped as "city, state zip".
			address2.setText(GlobalVariables.preferredShop.getCity()
					+ ", "
					+ (GlobalVariables.preferredShop.getState() + " " + GlobalVariables.preferredShop
							.getZip()));
			GlobalVariables.currentShop = GlobalVariables.preferredShop;
		} else
			findViewById(R.id.listShopRow).setVisibility(View.GONE);
	}

	public void showPreferredShop(View v) {
		// The shop info screen works on currentShop, so it is pointed at the preferred shop before
		// starting.
		GlobalVariables.currentShop = GlobalVariables.preferredShop;
		SharedPrefUtil.putValues(this, "workFlow",
				AppConstants.PREF_SHOP_WF);
		Intent intent = new Intent(WelcomeActivity.this,
				PreferredShopInfoAtivity.class);
		startActivity(intent);
	}

	public void fixMyCarClicked(View v) {

    // Unlike findACenterClicked, this metric is saved before the network check, so it is recorded
    // even when offline.
    GTDUtility.saveMetrics(getString(R.string.pm_fixmycarbuttonclicked));


    if (!GTDUtility.isNetworkAvailable(this)) {
      GTDUtility.showSimpleAlert(this,
          getString(R.string.no_network_title),
          getString(R.string.no_network_message),
          getString(R.string.alert_close));
    }
    else {
      // Saves the workflow and clears appointmentExists before leaving, so onCreate's metric check
      // sees false later.
      SharedPrefUtil.putValues(this, "workFlow",
          AppConstants.FIX_MY_CAR_WF);
      SharedPrefUtil.putValues(this,
          "appointmentExists", false);
      Intent intent = new Intent(this, OverviewStepsActivity.class);
      startActivity(intent);
		}
	}

	public void viewMyAppointmentClicked(View v) {
		if (!GTDUtility.isNetworkAvailable(this)) {
			GTDUtility.showSimpleAlert(this,
					getString(R.string.no_network_title),
					getString(R.string.no_network_message),
					getString(R.string.alert_close));
    }
    else {
      SharedPrefUtil.putValues(this, "appointmentExists", false);
      Intent intent = new Intent(WelcomeActivity.this,
          AppointmentDetailsActivity.class);
      // Passes this class name so the details screen can tell where it was opened from.
      intent.putExtra("isFrom",
          WelcomeActivity.class.getName());
      startActivity(intent);
    }
  }

  public void findACenterClicked(View v) {
    if (!GTDUtility.isNetworkAvailable(this)) {
      GTDUtility.showSimpleAlert(this,
          getString(R.string.no_network_title),
          getString(R.string.no_network_message),
          getString(R.string.alert_close));
    }
    else {
      // Saved only when online. The shop search starts with shopSearch reset to false.
      GTDUtility.saveMetrics(
          getString(R.string.pm_findacenterbuttonclicked));
      SharedPrefUtil.putValues(this, "workFlow",
          AppConstants.FIND_CENTER_WF);
      SharedPrefUtil.putValues(this,
          "appointmentExists", false);
      SharedPrefUtil.putValues(this, "shopSearch",
          false);
      Intent intent = new Intent(WelcomeActivity.this,
          RepairShopsActivity.class);
      intent.putExtra("isFrom",
          "isFromWelcome");
      startActivity(intent);
    }
  }

	/**
	 * Returns true when there is no appointment, when its date string is null, or when either
	 * parse fails, because cancelRequest keeps its initial true value in those cases. The current
	 * time is formatted and parsed back so that it keeps only the precision of the appointment
	 * format, and the two dates are compared on equal terms.
	 */
	private boolean hasAppointmentDatePassed() {

		boolean cancelRequest = true;
		if (GlobalVariables.appointment != null) {
			SimpleDateFormat parseDateFormatter = new SimpleDateFormat(
					getString(R.string.appointment_date_time_format_big),
					Locale.US);
			parseDateFormatter.setTimeZone(TimeZone.getDefault());
			String appointmentDateString = GlobalVariables.appointment
					.getAppointmentDate();
			Date today = new Date();
			String currentDateString = parseDateFormatter.format(today);
			Date currentDate;
			try {
				currentDate = parseDateFormatter.parse(currentDateString);
				if (appointmentDateString != null) {
					cancelRequest = parseDateFormatter.parse(
							appointmentDateString).before(currentDate);
				}
			} catch (ParseException e) {
				Log.e("Welcome Activity", e.getMessage());
			}
		}
		return cancelRequest;
	}

	@Override
	public void onBackPressed() {
		// Closes this screen rather than running the default back handling.
		this.finish();
	}

	public void trackRepairStatus(View view) {
		if (!GTDUtility.isNetworkAvailable(this)) {
			GTDUtility.showSimpleAlert(this,
					getString(R.string.no_network_title),
					getString(R.string.no_network_message),
					getString(R.string.alert_close));
    }
    else if (!mProcessingBtnClick) {
      mProcessingBtnClick = true;
      SharedPrefUtil.putValues(this, "workFlow",
          AppConstants.TRACK_REPAIR_STATUS_WF);
      // With no preferred shop, the user first picks one in the shop search, flagged by
      // findPreferredForTrackRepair.
      if (GlobalVariables.preferredShop == null) {
        SharedPrefUtil.putValues(this,
            "shopSearch", false);
        Intent intent = new Intent(WelcomeActivity.this,
            RepairShopsActivity.class);
        intent.putExtra("isFrom",
            "isFromWelcome");
        intent.putExtra("findPreferredForTrackRepair",
            true);
        startActivity(intent);
      }
      else {
        // Must be set before the task runs, because doInBackground writes the shop type onto
        // currentShop.
        GlobalVariables.currentShop = GlobalVariables.preferredShop;
        new AsynchronousTask(this, TASK_IS_AW_SHOP, true).execute();
      }
    }
  }

	public void contactCustomerSupport(View view) {
		if (!GTDUtility.isNetworkAvailable(this)) {
			GTDUtility.showSimpleAlert(this,
					getString(R.string.no_network_title),
					getString(R.string.no_network_message),
					getString(R.string.alert_close));
    }
    else if (!mProcessingBtnClick) {
      // Reset only by onResume after returning from the support screen.
      mProcessingBtnClick = true;
      GTDUtility.saveMetrics(
          getString(R.string.pm_contactcustomersupportclicked));
      Intent intent = new Intent(this, ContactSupportActivity.class);
      startActivity(intent);
    }
  }

	@Override
	public void onPreExecute(Integer taskId) {

	}

	@Override
	public void doInBackground(Integer taskId) throws Exception {
		if (taskId == TASK_IS_AW_SHOP) {
			boolean isAw = AWWebServiceUtility.getShopInfo(this);
			// Runs off the main thread; onPostExecute_NextTask reads this flag back from
			// currentShop.
			GlobalVariables.currentShop.setAWShop(isAw);
		} else if (taskId == TASK_FIND_RO) {
			// Cleared first so that orders from an earlier lookup are not counted in
			// onPostExecute.
			GlobalVariables.repairOrdersList.clear();
			String phoneNo = GlobalVariables.getUserInformation(this)
					.getContactPhone();
			AWWebServiceUtility.findRO(this,
					phoneNo);
		}
	}

	@Override
	public void onPostExecute(Integer taskId) {
		// Exactly one order opens its status directly with awId set; two or more open the list;
		// zero shows an alert naming the phone number that was searched.
		if (taskId == TASK_FIND_RO) {
			GTDUtility.saveMetrics(getString(R.string.pm_repairstatusbuttonclicked));
      if (GlobalVariables.repairOrdersList.size() > 0) {
        if (GlobalVariables.repairOrdersList.size() == 1) {
          // Open Repair Status activity
          GlobalVariables.awId = String
              .valueOf(GlobalVariables.repairOrdersList.get(0).getAwid());
          Intent intent = new Intent(
              this, RepairStatusActivity.class);

          startActivity(intent);
        }
        else {
          // Open RO list activity
          Intent intent = new Intent(this, ROListActivity.class);
          startActivity(intent);
        }
      }
      else {
        GTDUtility
            .showSimpleAlert(this,
                null,
                String.format(getString(R.string.no_ro_found_message),
                    GlobalVariables.getUserInformation(this)
                        .getContactPhone()),
                getString(R.string.alert_button_close));
      }
    }
	}

	@Override
	public String getMsg(Integer taskId) {
		// Ids other than the two tasks get an empty message.
		String msg = "";
		if (taskId == TASK_FIND_RO) {
			msg = getString(R.string.find_ro_loading_repair_order);
		} else if (taskId == TASK_IS_AW_SHOP) {
			msg = getString(R.string.repair_loading_repair_status_details);
		}
		return msg;
	}

	@Override
	public void onProgressUpdate(Integer taskId) {

	}

	@Override
	public void onPostExecute_NextTask(Integer taskId) {
		// Releases the guard set in trackRepairStatus. A non-AW shop has no repair orders to look
		// up, so its own status screen opens.
		if (taskId == TASK_IS_AW_SHOP) {
			mProcessingBtnClick = false;
			boolean isAWShop = GlobalVariables.currentShop.isAWShop();
			if (!isAWShop)// If current shop is not AW Shop, no need to find RO
			{
				Intent intent = new Intent(WelcomeActivity.this,
						TrackStatusOfNonAW.class);
				startActivity(intent);
			} else {
				VehicleOwnerDTO customer = GlobalVariables
						.getUserInformation(this);
				// The saved phone number is used only when View my appointment is visible.
				// Otherwise customer is set to null and the user enters details in FindROActivity.
				if (viewMyAppointmentBtn.getVisibility() != View.VISIBLE) {
					customer = null;
				}

				if (customer == null
						|| customer.getContactPhone() == null
						|| customer.getContactPhone().isEmpty()) {
					Intent intent = new Intent(WelcomeActivity.this,
							FindROActivity.class);
					startActivity(intent);
				} else {
					// With a usable phone number, the repair-order lookup runs directly.
					new AsynchronousTask(this, TASK_FIND_RO, true).execute();

				}
			}
		}
	}

	@Override
	public void onException(Exception e, Integer taskId) {
	}

	@Override
	public void configLoaded() {
		// Reapplies the appointment and shop rules once configuration has loaded.
		resetUI();
	}

	@Override
	public void configFailed() {
		// Falls back to the same layout as offline: new-request buttons only, with the shop row
		// hidden.
		findACenterBtn.setVisibility(View.VISIBLE);
		fixMyCarBtn.setVisibility(View.VISIBLE);
		viewMyAppointmentBtn.setVisibility(View.GONE);
		findViewById(R.id.listShopRow).setVisibility(View.GONE);
		GTDUtility.showSimpleAlert(this, getString(R.string.no_network_title),
				getString(R.string.no_network_message),
				getString(R.string.alert_close));
	}
	
	public void gotoAbout(View v){
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}

}
