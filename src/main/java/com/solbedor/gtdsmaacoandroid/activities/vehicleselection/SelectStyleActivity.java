/*
 * Shows the vehicle styles for a chosen year, make and model and, when one is tapped, opens
 * VehicleIdentificationActivity with the style and, where one can be found, a vehicle id and body
 * style code. Rows come from a JSON string passed in the intent, read either in the Edmunds shape
 * or in a shape whose entries carry a FileID. A FileID row yields its codes at once. An Edmunds
 * row, or a row whose FileID is the text "null", first runs a lookup that maps a door count and
 * body style to a code through a Parse class. The fields currentStyle, vehicleId, styleModel and
 * isStyleFound carry state between the tap, the lookups and goToScanVin, which the lookups call
 * again once they have a result.
 */
package com.solbedor.gtdsmaacoandroid.activities.vehicleselection;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseActivity;
import com.solbedor.gtdsmaacoandroid.adapters.SelectVehicleListAdapter;
import com.solbedor.gtdsmaacoandroid.dao.SelectVehicleRow;
import com.solbedor.gtdsmaacoandroid.util.AsynchronousTask;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;
import com.solbedor.gtdsmaacoandroid.util.HttpXMLUtility;
import com.solbedor.gtdsmaacoandroid.util.IAsyncTask;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectStyleActivity extends BaseActivity implements AdapterView.OnItemClickListener, IAsyncTask {
	/**
	 * Task ids passed to AsynchronousTask and handed back to doInBackground and
	 * onPostExecute_NextTask to pick which lookup runs.
	 */
	private static final int GET_STYLE = 1;
	private static final int GET_STYLE_BY_IGET = 2;

	private SelectVehicleListAdapter adapter;
	private SelectVehicleRow currentStyle;
	private String yearMakeModel = "";
	private String year = "";
	private String make = "";
	private String model = "";
	/**
	 * Parsed from the raw response string in onCreate and read by both parse methods.
	 */
	private JSONObject jsonResponse = null;
	private String response = null;
	/**
	 * Picks the row format, what goToScanVin sends as the style, and whether a tap starts the
	 * GET_STYLE task.
	 */
	private Boolean isEdmundStyleCall = false;
	private List<SelectVehicleRow> selectList = new ArrayList<>();
	/**
	 * Filled either from the first four characters of a FileID or cleared to empty by a Parse
	 * lookup, then sent as the vehicleId extra.
	 */
	private String vehicleId = "";
	/**
	 * Holds FileID characters 4 and 5, or the code mapped by a Parse lookup, which may be null
	 * when the key has no mapping.
	 */
	private String styleModel = "";
	/**
	 * Set once a body style lookup ends, found or not, so the next goToScanVin sends the code
	 * instead of starting another lookup. Cleared for each row tapped.
	 */
	private boolean isStyleFound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_style_activity);

		findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		Intent intent = getIntent();
		if (intent != null) {
			yearMakeModel = intent.getStringExtra("yearMakeModel");
			year = intent.getStringExtra("year");
			make = intent.getStringExtra("make");
			model = intent.getStringExtra("model");
			response = intent.getStringExtra("jsonResponse");
			isEdmundStyleCall = intent.getBooleanExtra("isEdmundCall", false);
		}

		// If parsing throws partway, the rows added so far stay in selectList and are still shown.
		if (response != null) {
			try {
				jsonResponse = new JSONObject(response);
				if (isEdmundStyleCall) {
					parseJsonEdmundResponse();
				} else {
					parseStyleJsonResponse();
				}
			} catch (Exception e) {

			}
		}

		// The adapter is built after parsing, so it sees the filled selectList.
		adapter = new SelectVehicleListAdapter(this, R.layout.select_vehicle_list_row, selectList);

		((ListView) findViewById(R.id.list)).setAdapter(adapter);
		((ListView) findViewById(R.id.list)).setOnItemClickListener(this);
	}

	/**
	 * Called from doInBackground. The key is the door count plus the body style without spaces,
	 * e.g. numOfDoors "4" and vehicleStyle "Crew Cab Pickup" give "4CrewCabPickup". Without a
	 * usable Edmunds answer, onPostExecute_NextTask goes on without a body style.
	 */
	private void callEdmundsForStyleDescription(int styleId) {
		// Keeps goToScanVin on its Edmunds branch, which sends vehicleId and bodyStyleCode.
		isEdmundStyleCall = true;
		String styleUrl = HttpXMLUtility.EDMUNDS_API_URL + "styles/" + styleId + "?view=full";
		try {

			JSONObject jsonStyleResponse = HttpXMLUtility.callEdmunds(styleUrl);
			if (jsonStyleResponse != null) {
				JSONObject categoryEntries = jsonStyleResponse.optJSONObject("categories");
				if (categoryEntries != null) {
					final String vehicleStyle = categoryEntries.optString("vehicleStyle");
					final String numDoors = jsonStyleResponse.optString("numOfDoors");
					final String edmundsKey = numDoors + vehicleStyle.replaceAll(" ", "");

					// Load all body style mappings and look up the key locally
					ParseQuery<ParseObject> queryStyleCode = new ParseQuery<ParseObject>(getString(R.string.pf_edmunds_to_ae_body_style_class));
					queryStyleCode.findInBackground(new FindCallback<ParseObject>() {

						@Override
						public void done(List<ParseObject> styleCodeList, ParseException e) {
							if (e == null && styleCodeList != null && styleCodeList.size() > 0) {
								Map<String, String> bodyStyleMap = new HashMap<String, String>();
								for (ParseObject row : styleCodeList) {
									bodyStyleMap.put(row.getString(getString(R.string.pf_edmunds_style_key)),
											row.getString(getString(R.string.pf_auda_explore_style_key)));
								}
								// Edmunds rows have no FileID, so the vehicle id is sent empty.
								vehicleId = "";
								// Map.get gives null when the key has no mapping, and goToScanVin
								// then sends a null bodyStyleCode.
								styleModel = bodyStyleMap.get(edmundsKey);
								goToScanVin(currentStyle);

							} else {
								// On an error or empty result the same full load is issued once
								// more; a second failure leads to no further call here.
								ParseQuery<ParseObject> queryStyleCode =
										new ParseQuery<ParseObject>(getString(R.string.pf_edmunds_to_ae_body_style_class));
								queryStyleCode.findInBackground(new FindCallback<ParseObject>() {

									@Override
									public void done(List<ParseObject> styleCodeList, ParseException e) {
										if (e == null && styleCodeList != null && styleCodeList.size() > 0) {
											Map<String, String> bodyStyleMap = new HashMap<String, String>();
											for (ParseObject row : styleCodeList) {
												bodyStyleMap.put(row.getString(getString(R.string.pf_edmunds_style_key)),
														row.getString(getString(R.string.pf_auda_explore_style_key)));
											}
											vehicleId = "";
											styleModel = bodyStyleMap.get(edmundsKey);
											goToScanVin(currentStyle);
										}
									}
								});
							}
						}
					});
				} else {
					isStyleFound = true;
				}
			} else {
				isStyleFound = true;
			}
		} catch (Exception e) {
			isStyleFound = true;
		}
	}

	/**
	 * Each style becomes one row titled by its name and tagged with its Edmunds id, which the
	 * GET_STYLE task later reads. The submodel niceName, when present, becomes the subtitle that
	 * goToScanVin sends as the style.
	 */
	private void parseJsonEdmundResponse() {
		if (jsonResponse != null) {
			JSONArray styles = jsonResponse.optJSONArray("styles");

			if (styles != null) {
				for (int i = 0; i < styles.length(); i++) {
					JSONObject jsonStyle = styles.optJSONObject(i);

					if (jsonStyle != null) {
						String styleName = jsonStyle.optString("name");
						SelectVehicleRow row = new SelectVehicleRow();
						row.setTitle(styleName);
						int id = jsonStyle.optInt("id");
						row.setId(id);

						if (jsonStyle.optJSONObject("submodel") != null) {
							row.setSubTitle(jsonStyle.optJSONObject("submodel").optString("niceName"));
						}

						selectList.add(row);
					}
				}
			}
		}
	}

	/**
	 * Clears the list first, so rows are never added twice. An entry without FileID is a group
	 * whose Results each become a row titled with the result's Style plus the group's Select text,
	 * e.g. "Sedan" and "4dr" give "Sedan 4dr". An entry with FileID becomes a single row.
	 */
	private void parseStyleJsonResponse() throws Exception {
		selectList.clear();
		if (jsonResponse != null) {
			JSONArray styles = jsonResponse.optJSONArray("Styles");

			if (styles != null) {

				for (int i = 0; i < styles.length(); i++) {
					JSONObject jsonStyle = styles.optJSONObject(i);
					String suffix = jsonStyle.optString("Select");
					if (!jsonStyle.has("FileID")) {
						JSONArray jsonResult = jsonStyle.optJSONArray("Results");
						if (jsonResult != null) {
							for (int j = 0; j < jsonResult.length(); j++) {
								SelectVehicleRow row = new SelectVehicleRow();
								if (jsonResult.optJSONObject(j) != null) {
									row.setTitle(jsonResult.optJSONObject(j).optString("Style") + " " + suffix);
									row.setFileID(jsonResult.optJSONObject(j).optString("FileID"));
									row.setVehicleNbr(jsonResult.optJSONObject(j).optInt("VehicleNbr"));
									selectList.add(row);
								}
							}
						}

					} else {
						SelectVehicleRow row = new SelectVehicleRow();
						row.setTitle(jsonStyle.optString("Style"));
						row.setFileID(jsonStyle.optString("FileID"));
						row.setVehicleNbr(jsonStyle.optInt("VehicleNbr"));
						selectList.add(row);
					}
				}
			}

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Marks the tapped row in the adapter and redraws the list.
		adapter.setListSelection(position);
		adapter.notifyDataSetChanged();

		currentStyle = selectList.get(position);
		// Cleared on each tap so that a style needing a lookup starts a fresh one.
		isStyleFound = false;
		if (isEdmundStyleCall) {
			new AsynchronousTask(this, GET_STYLE, true).execute();
		} else {
			goToScanVin(currentStyle);
		}
	}

	/**
	 * Builds the intent for the chosen row; it returns early without starting an activity when a
	 * lookup must run first.
	 */
	private void goToScanVin(SelectVehicleRow vehicle) {
		String style;
		if (isEdmundStyleCall) {
			style = vehicle.getSubTitle();
			// Upper-cases only the first letter, e.g. "sedan" becomes "Sedan"; a one-character
			// subtitle is left as it is.
			if ((style != null) && (style.length() > 1)) {
				char firstChar = style.charAt(0);
				String rest = style.substring(1);
				style = String.valueOf(firstChar).toUpperCase() + rest;
			}

		} else {
			style = vehicle.getTitle();
		}
		Intent intent = new Intent(this, VehicleIdentificationActivity.class);
		intent.putExtra("isFrom", "isFromSelectVehicle");
		intent.putExtra("style", style);
		intent.putExtra("year", year);
		intent.putExtra("make", make);
		intent.putExtra("model", model);
		intent.putExtra("yearMakeModel", yearMakeModel);
		intent.putExtra("isEdmundCall", isEdmundStyleCall);

		// FileID is compared with the literal text "null", not with a null reference.
		if (!isEdmundStyleCall && !vehicle.getFileID().equals("null")) {
			try {

				// E.g. FileID "1234AB" gives vehicleId "1234" and styleModel "AB". If FileID is
				// shorter than six characters, substring throws and neither extra is added.
				vehicleId = vehicle.getFileID().substring(0, 4);
				styleModel = vehicle.getFileID().substring(4, 6);
				intent.putExtra("vehicleId", vehicleId);
				intent.putExtra("styleModel", styleModel);
			} catch (Exception e) {

			}
		} else if (isEdmundStyleCall) {
			intent.putExtra("vehicleId", vehicleId);
			intent.putExtra("bodyStyleCode", styleModel);
		} else if (!isEdmundStyleCall && vehicle.getFileID().equals("null")) {
			// The first pass starts a lookup; that lookup sets isStyleFound and calls back here,
			// and the second pass sends whatever codes it found.
			if (!isStyleFound) {
				if (hasDoorString(style)) {
					callEdmundsForStyleDescription(style);
					return;
				} else {
					new AsynchronousTask(this, GET_STYLE_BY_IGET, true).execute();
					return;
				}

			} else {
				intent.putExtra("vehicleId", vehicleId);
				intent.putExtra("bodyStyleCode", styleModel);
			}
		}

		// Clears the task so the activity just started becomes its only activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	@Override
	public void onPreExecute(Integer taskID) {
		// Runs before either task's background step and copies the stored credentials into the
		// global fields.
		GlobalVariables.ngpUsername = SharedPrefUtil.getStringValue(this, "ngpUsername");
		GlobalVariables.ngpPassword = SharedPrefUtil.getStringValue(this, "ngpPassword");
	}

	@Override
	public void doInBackground(Integer taskID) throws Exception {
		// Both lookups run here off the main thread; any Parse queries they start finish later in
		// their own callbacks.
		if (taskID == GET_STYLE) {
			callEdmundsForStyleDescription(currentStyle.getId());
		} else if (taskID == GET_STYLE_BY_IGET) {
			getStylesByIGetVehicle(currentStyle.getVehicleNbr());
		}
	}

	@Override
	public void onProgressUpdate(Integer taskID) {
	}

	@Override
	public void onPostExecute(Integer taskID) {
	}

	@Override
	public void onException(Exception e, Integer taskID) {
	}

	@Override
	public String getMsg(Integer taskID) {
		return getString(R.string.select_vehicle_processing);
	}

	@Override
	public void onPostExecute_NextTask(Integer taskID) {
		// The dialog stays up until the String lookup calls hideProgress. A lookup that ended
		// without asking Parse goes on without a body style.
		if (isStyleFound) {
			goToScanVin(currentStyle);
		} else if (taskID == GET_STYLE_BY_IGET) {
			showProgress(getString(R.string.select_vehicle_processing));
		}
	}

	/**
	 * Hides any dialog already shown first, so the progress field refers to a single dialog. It
	 * cannot be cancelled, so it stays up until a lookup calls hideProgress.
	 */
	public void showProgress(String msg) {

		hideProgress();
		progress = new ProgressDialog(this, R.style.ProgressTheme);
		try {
			progress.setMessage(msg);
			progress.setCancelable(false);
			progress.setCanceledOnTouchOutside(false);
			progress.show();
		} catch (Exception e) {

		}

	}

	/**
	 * Sends a one-item array {"key":"VehicleNbr","value":vehicleNbr} to the igetvehicle call. A
	 * returned Style goes on to the String lookup; a missing Style or a failed request, including
	 * a null response, sets isStyleFound so onPostExecute_NextTask proceeds without a code.
	 */
	private void getStylesByIGetVehicle(int vehicleNbr) {
		JSONObject param = new JSONObject();
		try {
			param.put("key", "VehicleNbr");
			param.put("value", vehicleNbr);
			JSONArray jsonReq = new JSONArray();
			jsonReq.put(param);
			JSONObject resp = HttpXMLUtility.secureLoadData(HttpXMLUtility.VIS_API_URL, "igetvehicle", jsonReq);
			if (resp.has("Style")) {
				callEdmundsForStyleDescription(resp.optString("Style"));
			} else {
				isStyleFound = true;
			}
		} catch (Exception e) {
			isStyleFound = true;
		}

	}

	private boolean hasDoorString(String style) {
		// Matches regardless of letter case, e.g. "LX 4DR Sedan" counts.
		return style.toLowerCase().contains("2dr") || style.toLowerCase().contains("4dr");
	}

	/**
	 * Builds a door-count plus body-style key from a style title and maps it to a code through
	 * Parse, first by querying edmundsStyle directly and then by loading every mapping.
	 */
	private void callEdmundsForStyleDescription(final String style) {
		try {
			char doorStyle = 'a';
			String vehicleStyle = "";
			if (style.toLowerCase().contains("2dr") || style.toLowerCase().contains("4dr")) {
				String[] arr = style.split(" ");
				// The last word is the default body style, kept when no space follows the word
				// after the door count.
				vehicleStyle = arr[arr.length - 1];
				int index = -1;
				int bodyStyleIndex = -1;
				if (style.toLowerCase().contains("2dr")) {
					doorStyle = '2';
					index = style.toLowerCase().indexOf("2dr") + 4;
				}
				// Checked after "2dr", so "4dr" wins when a title holds both.
				if (style.toLowerCase().contains("4dr")) {
					doorStyle = '4';
					index = style.toLowerCase().indexOf("4dr") + 4;
				}
				// The body style is the word following the door count
				if (index > -1) {
					// E.g. "LX 4dr Sedan AWD": "4dr" starts at 3, so index is 7 and the next space
					// is at 12, which gives "Sedan" and the key "4Sedan".
					bodyStyleIndex = style.toLowerCase().indexOf(" ", index);
					if (bodyStyleIndex > -1) {
						vehicleStyle = style.substring(index, bodyStyleIndex);
					}
				}

				final String edmundsKey = doorStyle + vehicleStyle.replaceAll(" ", "");

				ParseQuery<ParseObject> queryStyleCode = new ParseQuery<ParseObject>(getString(R.string.pf_edmunds_to_ae_body_style_class));
				queryStyleCode.whereEqualTo("edmundsStyle", edmundsKey);

				queryStyleCode.findInBackground(new FindCallback<ParseObject>() {

					@Override
					public void done(List<ParseObject> styleCodeList, ParseException e) {
						if (e == null && styleCodeList != null && styleCodeList.size() > 0) {
							// Only the first matching row is used, even if more than one matches
							// the key.
							ParseObject styleCode = styleCodeList.get(0);
							styleModel = styleCode.getString(getString(R.string.pf_auda_explore_style_key));
							vehicleId = "";
							isStyleFound = true;
							// Closes the dialog that onPostExecute_NextTask opened for the IGet
							// path before moving on.
							hideProgress();
							goToScanVin(currentStyle);
						} else {
							// Fall back to loading all mappings and looking up the key locally
							ParseQuery<ParseObject> queryStyleCode = new ParseQuery<ParseObject>(
									getString(R.string.pf_edmunds_to_ae_body_style_class));
							queryStyleCode.findInBackground(new FindCallback<ParseObject>() {

								@Override
								public void done(List<ParseObject> styleCodeList, ParseException e) {
									if (e == null && styleCodeList != null && styleCodeList.size() > 0) {
										Map<String, String> bodyStyleMap = new HashMap<String, String>();
										for (ParseObject row : styleCodeList) {
											bodyStyleMap.put(row.getString(getString(R.string.pf_edmunds_style_key)),
													row.getString(getString(R.string.pf_auda_explore_style_key)));
										}
										vehicleId = "";
										styleModel = bodyStyleMap.get(edmundsKey);
										isStyleFound = true;
										hideProgress();
										goToScanVin(currentStyle);
									} else {
										// No mapping to look in: goes on without a body style.
										isStyleFound = true;
										hideProgress();
										goToScanVin(currentStyle);
									}
								}
							});
						}
					}
				});
			} else {
				// Without a door count there is no body style key to look up.
				isStyleFound = true;
			}
		} catch (Exception e) {

		}
	}
}
