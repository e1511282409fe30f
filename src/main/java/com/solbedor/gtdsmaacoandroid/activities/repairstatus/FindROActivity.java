/*
 * Lets a user look up repair orders by phone number. The Submit header button stays disabled until
 * the field holds 10 or 11 digits, and both that button and the keyboard's done action check the
 * network and the number before starting a lookup. callFindRO stores the number in a serialized
 * owner record, hides the keyboard and starts an AsynchronousTask, which calls back into the
 * IAsyncTask methods below with TASK_FIND_RO. The background step clears the shared
 * GlobalVariables.repairOrdersList and calls the web service. onPostExecute then reads that list
 * and opens one order's status, opens a list of orders, or shows a not-found alert.
 */
package com.solbedor.gtdsmaacoandroid.activities.repairstatus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseActivity;
import com.solbedor.gtdsmaacoandroid.activities.startupactivities.WelcomeActivity;
import com.solbedor.gtdsmaacoandroid.dao.VehicleOwnerDTO;
import com.solbedor.gtdsmaacoandroid.util.AsynchronousTask;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;
import com.solbedor.gtdsmaacoandroid.util.IAsyncTask;
import com.solbedor.gtdsmaacoandroid.webutils.AWWebServiceUtility;
import com.google.gson.Gson;

public class FindROActivity extends BaseActivity implements View.OnClickListener,IAsyncTask
{
	/**
	 * Task id passed to AsynchronousTask and matched in each callback switch below; any other id
	 * reaches the default branch and does nothing.
	 */
	private static final int TASK_FIND_RO = 1;
	private EditText edtPhoneNo; 
	/**
	 * Holds the last field text that passed isValidPhoneNumber, formatting characters included.
	 * The background lookup sends this value and the not-found alert shows it.
	 */
	private String phoneNumber;
	/**
	 * Activity reference kept so the task callbacks can pass a Context without qualifying this.
	 */
	private Context currContext;
	

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.act_find_ro);
			currContext = this;
			initViews();
			findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onBackPressed();
				}
			});
		}

		/**
		 * FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing WelcomeActivity in the
		 * task rather than stacking another copy, and the isBack extra is passed on.
		 */
		private void gotoWelcome() {
			Intent intent = new Intent(FindROActivity.this,WelcomeActivity.class);
			intent.putExtra("isBack", "isFromWelcome");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		@Override
		public void onBackPressed() {
			// Only a screen opened with an isBack extra returns to the welcome screen;
			// ROListActivity's back navigation opens this screen that way. Otherwise normal back
			// handling applies.
			if (getIntent().hasExtra("isBack")) {
				gotoWelcome();
			}
			else {
			super.onBackPressed();
			}

		}

		@Override
		protected void onResume()
		{
			super.onResume();
			mProcessingBtnClick = false; //To make the Submit Button ready for the onClick event on return from next screen
			edtPhoneNo.setText(""); // every time clear the phone number edit text on return from next screen
		}
		
		/* (non-Javadoc)
		 * Initialise the views
		 */
		private void initViews()
		{
			((Button) findViewById(R.id.btnRight)).setText("Submit");
			findViewById(R.id.btnRight).setVisibility(View.VISIBLE);
			findViewById(R.id.btnRight).setOnClickListener(this);
			// Submit starts disabled; the text watcher below enables it once the field holds a
			// valid number.
			findViewById(R.id.btnRight).setEnabled(false);
			edtPhoneNo = (EditText) findViewById(R.id.edtPhoneNo);
			edtPhoneNo.addTextChangedListener(new TextWatcher()
			{

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count)
				{

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after)
				{

				}

				@Override
				public void afterTextChanged(Editable s)
				{
					// When the trimmed text has a valid digit count, the untrimmed text is kept in
					// phoneNumber and Submit is enabled. On any other count Submit is disabled and
					// phoneNumber keeps its previous value.
					if(isValidPhoneNumber(s.toString().trim()))
					{
						
						phoneNumber = s.toString();
						findViewById(R.id.btnRight).setEnabled(true);
					}
					else
					{
						findViewById(R.id.btnRight).setEnabled(false);
					}
					
				}
			});
			// This watcher is added after the validation watcher, so each change is validated and
			// then reformatted; the reformatting edit runs the validation watcher again on the
			// formatted text.
			edtPhoneNo.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
			edtPhoneNo.setOnEditorActionListener(new TextView.OnEditorActionListener() 
			{
		        @Override
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		        {
		        	// If user presses the done button on the keyboard
		            if(actionId == EditorInfo.IME_ACTION_DONE)
		            {
		            	// Same checks as the Submit button in onClick: without a network a
		            	// no-network alert appears, an invalid number shows the phone alert, and
		            	// otherwise the lookup starts.
		            	if(!GTDUtility.isNetworkAvailable(FindROActivity.this))
		    			{
		    				GTDUtility.showSimpleAlert(FindROActivity.this, getString(R.string.no_network_title), getString(R.string.no_network_message),
		    						getString(R.string.alert_button_close));
		    			}
		            	else
		            	{
		            		if(isValidPhoneNumber(edtPhoneNo.getText().toString().trim()))
		    				{
		    					callFindRO();
		    				}
		    				else
		    				{
		    					GTDUtility.showSimpleAlert(FindROActivity.this, getString(R.string.phone_alert_title), getString(R.string.phone_alert_message),
		    							getString(R.string.alert_button_close));
		    				}
		            	}
		            }
		            // Returning false leaves the action unconsumed, so the editor's default done
		            // handling still runs.
		            return false;
		        }
		    });
		}

		
		@Override
		public void onClick(View v)
		{
			if(v.getId() == R.id.btnRight)
			{
				if(!GTDUtility.isNetworkAvailable(this))
				{
					GTDUtility.showSimpleAlert(this, getString(R.string.no_network_title), getString(R.string.no_network_message),
							getString(R.string.alert_button_close));
				}
				else
				{
					if(isValidPhoneNumber(edtPhoneNo.getText().toString().trim()))
					{
						callFindRO();
					}
					else
					{
						GTDUtility.showSimpleAlert(this, getString(R.string.phone_alert_title), getString(R.string.phone_alert_message),
								getString(R.string.alert_button_close));
					}
				}
			}
		}

		private void callFindRO()
		{
			VehicleOwnerDTO dto = new VehicleOwnerDTO();
			// The DTO takes the field's text as shown, formatting included and untrimmed, and is
			// stored as Gson JSON before the task starts.
			dto.setContactPhone(edtPhoneNo.getText().toString());
			GlobalVariables.setUserInformation(this, new Gson().toJson(dto));
			InputMethodManager inputManager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			// The keyboard is hidden before the task starts so it does not cover the next screen
			// or alert.
			inputManager.hideSoftInputFromWindow(edtPhoneNo.getWindowToken(), 0);
			new AsynchronousTask(this, TASK_FIND_RO, Boolean.TRUE).execute();
		}

		@Override
		public void onPreExecute(Integer taskId)
		{

		}

		@Override
		public void doInBackground(Integer taskId) throws Exception
		{
			switch (taskId)
			{
				case TASK_FIND_RO:
					// Clearing first means orders from an earlier search are not counted when
					// onPostExecute checks the list size.
					GlobalVariables.repairOrdersList.clear();
					AWWebServiceUtility.findRO(currContext, phoneNumber);
					break;
				default:
					break;
			}
		}

		@Override
		public void onProgressUpdate(Integer taskId)
		{

		}

		@Override
		public void onPostExecute(Integer taskId)
		{
			switch (taskId)
			{
				case TASK_FIND_RO:
					// The metric is recorded for every completed lookup, whatever the number of
					// orders found.
					GTDUtility.saveMetrics(getString(R.string.pm_repairstatusbuttonclicked));
					if(GlobalVariables.repairOrdersList.size() > 0) // RO Found
					{
						if(GlobalVariables.repairOrdersList.size() == 1) // If only single RO found
						{
							// With exactly one order, its awid becomes GlobalVariables.awId before
							// RepairStatusActivity opens; with two or more, ROListActivity shows
							// the whole list instead.
							GlobalVariables.awId = String.valueOf(GlobalVariables.repairOrdersList.get(0).getAwid());
							Intent intent = new Intent(currContext,RepairStatusActivity.class);
							startActivity(intent);
						}
						else // If multiple ROs found
						{
							Intent intent = new Intent(currContext,ROListActivity.class);
							startActivity(intent);
						}
					}
					else 
					{
						// With no orders, phoneNumber is inserted into the no_ro_found_message
						// format string and the user stays on this screen.
						GTDUtility.showSimpleAlert(this, null, String.format(getString(R.string.no_ro_found_message), phoneNumber),
								getString(R.string.alert_button_close));
					}
					
					break;
				default:
					break;
			}

		}

		@Override
		public void onPostExecute_NextTask(Integer taskId)
		{

		}

		@Override
		public void onException(Exception e, Integer taskId)
		{

		}

		@Override
		public String getMsg(Integer taskId)
		{
			// Any task id other than TASK_FIND_RO yields an empty message.
			String msg = "";
			switch (taskId)
			{
				case TASK_FIND_RO:
					msg = getString(R.string.find_ro_loading_repair_order);
					break;
			}
			return msg;
		}
		
		/**
		 * Counts only digits and ignores every other character. "12-34-56-78-90" has 10 digits and
		 * passes, "123-4567" has 7 and fails, and an empty string has 0 and fails.
		 */
		public boolean isValidPhoneNumber(String target)
		{
			// A phone number is valid when it contains 10 or 11 digits
           int count = 0;
           int len = target.length();
           for(int i=0;i<len;i++) // count of digits in the phone number
           {
        	   if(Character.isDigit(target.charAt(i)))
        		   count++;
              
           }
           if(count == 10 || count == 11)
        	   return true;
                 
            return false;
		}
}
