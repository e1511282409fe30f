/*
 * Lists vehicle models for the year and make in the launching intent, then sends the chosen model
 * either to a style list or to VIN scanning. Model and style lookups run as AsynchronousTask jobs
 * told apart by task ID. Each lookup asks the VIS service first and falls back to Edmunds when VIS
 * throws or its reply holds a "Request" key; for models, a null VIS reply also falls back. Replies
 * are parsed into fields in doInBackground and acted on in onPostExecute and
 * onPostExecute_NextTask. For a single VIS style with no file ID, a vehicle lookup fetches the
 * style text. Parse queries then match that text to a body style code, and their callbacks finish
 * the navigation.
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
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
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

public class SelectModelActivity extends BaseActivity implements IAsyncTask, AdapterView.OnItemClickListener {
	

    /**
     * Model reply from whichever of VIS or Edmunds answered; both model parsers read it.
     */
    JSONObject jsonResponse = null;
    /**
     * Style reply. It is parsed in the background and again in onPostExecute_NextTask, and
     * goToStyle passes it on as text.
     */
    JSONObject jsonStyleResponse = null;
    private String year = "";
    private String make = "";
    private String currentModel = "";
    /**
     * True when models came from Edmunds, or when the intent says so. The style lookup then goes
     * straight to Edmunds with the model name.
     */
    private Boolean isEdmundCall=false;
    /**
     * Set when styles came from Edmunds; gotoScanVIN then adds no VIS vehicle or style extras.
     */
    private Boolean isEdmundStyleCall=false;
    /**
     * Task IDs given to AsynchronousTask; every callback branches on them.
     */
    private static final int PROCESS_MODEL = 1;
    private static final int PROCESS_STYLE = 3;
    private static final int GET_STYLE_BY_IGET = 5;
    
    
    /**
     * Backs the adapter. It changes only in onPostExecute, and onItemClick reads it by position.
     */
    private List<SelectVehicleRow> localList = new ArrayList<SelectVehicleRow>();
    // Rows parsed on the worker thread, shown in onPostExecute.
    private List<SelectVehicleRow> modelList = new ArrayList<SelectVehicleRow>();
    private SelectVehicleListAdapter adapter;
    /**
     * Set on the first exception and never cleared, so this activity shows at most one fetch
     * alert.
     */
    private boolean showingAlert;
    /**
     * True when the style reply is one object with a top-level FileID rather than a Styles array.
     */
    private boolean isSingleStyle = false;
    
    /**
     * When not null, gotoScanVIN splits it into characters 0-3 and 4-5, so it needs at least six
     * characters.
     */
    private String fileId = null;
    
    /**
     * VIS vehicle number for a single style with no file ID; 0 means there is none, and
     * onItemClick resets it to 0.
     */
    private int vehicleNbr;
    
    /**
     * Marks the body style lookup as finished, whether a code was found or not. Until then,
     * gotoScanVIN does not navigate for a single style without a file ID.
     */
    private boolean isStyleFound = false;
	/**
	 * Body style result from Parse; gotoScanVIN sends it as the vehicleId and bodyStyleCode
	 * extras.
	 */
	private String vehicleId = "";
	private String styleModel = null;

	/**
	 * Style text from the VIS vehicle lookup, sent as the "style" extra; it is cleared when no
	 * body style code matches.
	 */
	private String style = "";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_model_activity);
		
		findViewById(R.id.rlBack).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		
		// Missing extras leave year or make null, and the check below then starts no load.
		Intent i = getIntent();
		if (i != null) {
			year = i.getStringExtra("year");
			make = i.getStringExtra("make");
			isEdmundCall = i.getBooleanExtra("isEdmundCall", false);
		}
		
		adapter = new SelectVehicleListAdapter(this, R.layout.select_vehicle_list_row, localList);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		
		// With no network only the alert shows, no task starts, and the list stays empty.
		if (!GTDUtility.isNetworkAvailable(this)) {
			GTDUtility.showSimpleAlert(this,
					getString(R.string.no_network_title),
					getString(R.string.no_network_message),
					getString(R.string.alert_close));
		} else if (year != null && !year.equals("")
				&& make != null && !make.equals("")) {
			// call igetmodels
			new AsynchronousTask(this, PROCESS_MODEL, true).execute();
		}
	}

	/**
	 * Ignores the task ID, so every task gets the same stored NGP credentials.
	 */
	@Override
	public void onPreExecute(Integer taskID) {
		// used for getting NGP info for IGet.
		GlobalVariables.ngpUsername = SharedPrefUtil.getStringValue(this,
				"ngpUsername");
		GlobalVariables.ngpPassword = SharedPrefUtil.getStringValue(this,
				"ngpPassword");
	}

	@Override
	public void doInBackground(Integer taskID) throws Exception {
		// This Year/Make array is used only by the model branch; the style branch builds its own
		// with Model added.
		JSONArray jsonReq = new JSONArray();

		JSONObject year_param = new JSONObject();
		year_param.put("key", "Year");
		year_param.put("value", year);
		jsonReq.put(year_param);

		JSONObject make_param = new JSONObject();
		make_param.put("key", "Make");
		make_param.put("value", make);

		jsonReq.put(make_param);

		if (taskID == PROCESS_MODEL) {
			try {
				//First trying for VIS API
				jsonResponse = HttpXMLUtility.secureLoadData(HttpXMLUtility.VIS_API_URL, "igetmodels", jsonReq);
				// A null VIS reply goes to Edmunds here. A VIS exception, or a "Request" key that
				// makes parseJsonResponse throw, reaches the catch below instead.
				if (jsonResponse==null){
            		//Calling Edmunds API
            		isEdmundCall=true;
            		// For make "Honda" and year "2015" this is EDMUNDS_API_URL +
            		// "Honda/models?year=2015".
            		String apiUrl = HttpXMLUtility.EDMUNDS_API_URL+make+"/models?year="+year;
            		jsonResponse = HttpXMLUtility.callEdmunds(apiUrl);		
            		parseEdmundsModels();
            	}else{
            		parseJsonResponse();
            	}
			} catch (Exception e) {
				//In case no response from VIS service, calling Edmunds API
				isEdmundCall=true;
        		String apiUrl = HttpXMLUtility.EDMUNDS_API_URL+make+"/models?year="+year;
        		jsonResponse = HttpXMLUtility.callEdmunds(apiUrl);		
        		parseEdmundsModels();		
			}						
					
		} else if (taskID == PROCESS_STYLE) {
			// Edmunds model names are sent to Edmunds for styles, without trying VIS.
			if (isEdmundCall){
				isEdmundStyleCall=true;
				String apiUrl = HttpXMLUtility.EDMUNDS_API_URL+make+"/"+currentModel+"/"+year+"/styles?";
				jsonStyleResponse = HttpXMLUtility.callEdmunds(apiUrl);
			} else{
				JSONArray jsonInput = new JSONArray();

				JSONObject year_input = new JSONObject();
				year_input.put("key", "Year");
				year_input.put("value", year);
				jsonInput.put(year_input);

				JSONObject make_input = new JSONObject();
				make_input.put("key", "Make");
				make_input.put("value", make);

				jsonInput.put(make_input);

				JSONObject model_input = new JSONObject();
				model_input.put("key", "Model");
				model_input.put("value", currentModel);

				jsonInput.put(model_input);
				try{
					// Parsing here lets a "Request" key throw into the catch and switch to
					// Edmunds. A null reply is kept and later leads to VIN scanning.
					jsonStyleResponse = HttpXMLUtility.secureLoadData(HttpXMLUtility.VIS_API_URL, "igetstyles", jsonInput);
					parseStyleJsonResponse();
				}catch (Exception e) {
					//Calling  Edmund Api				
					isEdmundStyleCall=true;
					String apiUrl = HttpXMLUtility.EDMUNDS_API_URL+make+"/"+currentModel+"/"+year+"/styles?";
					jsonStyleResponse = HttpXMLUtility.callEdmunds(apiUrl);				
				}				
			}
			
		} else if (taskID == GET_STYLE_BY_IGET) {
			// Uses the vehicleNbr that parseStyleJsonResponse stored.
			getStylesByIGetVehicle(vehicleNbr);
		}
	}

    /**
     * Edmunds styles count only when stylesCount is above 0; optInt reads a missing key as 0.
     */
    private Boolean parseStyleJsonEdmundResponse(){
    	if (jsonStyleResponse != null &&  jsonStyleResponse.optInt("stylesCount") > 0){
    		return true;
    	}		
    	
		return false;
	}

	@Override
	public void onProgressUpdate(Integer taskID) {

	}

	@Override
	public void onPostExecute(Integer taskID) {

		// Only the model task updates the list; style tasks act in onPostExecute_NextTask.
		if (taskID == PROCESS_MODEL) {
			// The parsers fill modelList on the background thread; the adapter's list takes its
			// rows here on the UI thread.
			localList.clear();
			localList.addAll(modelList);
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onException(Exception ex, Integer taskID) {
		if (!showingAlert) {
			showingAlert = true;
			// An alert appears only if no models are shown yet.
			if (localList.size() == 0) {
				GTDUtility.showSimpleAlert(this, null,
						getString(R.string.unable_to_fetch_models),
						getString(R.string.alert_close));
			}
		}
	}

	
	@Override
	public String getMsg(Integer taskID) {
		// Every task ID gets the same loading message.
		return getString(R.string.select_make_loading_data);
	}

	@Override
	public void onPostExecute_NextTask(Integer taskID) {
		if (taskID == PROCESS_STYLE) {
			try{
				// Parsing again sets isSingleStyle, fileId and vehicleNbr for the branches below.
				// It throws for a "Request" reply, which lands in the catch.
				boolean isStylePresent = parseStyleJsonResponse();
				if (isStylePresent) {
					// A Styles array opens the style list. A single style with a vehicle number
					// fetches its style text first. Otherwise VIN scanning opens directly.
					if (!isSingleStyle) {
						// goto select style
						goToStyle();
					} else if (vehicleNbr != 0) {
						// For {"FileID":"null","VehicleNbr":12}, fileId is null and vehicleNbr is
						// 12, so this runs.
						new AsynchronousTask(this, GET_STYLE_BY_IGET, true).execute();
					} else {
						gotoScanVIN();
					}
					
				} else if (parseStyleJsonEdmundResponse()){
					goToStyle();
					
				}else{				
					
					gotoScanVIN();
				}
			}catch (Exception e) {
								
				// Reached for a "Request" reply; Edmunds styles may still be present.
				if (parseStyleJsonEdmundResponse()){
					goToStyle();					
				}else{					
					gotoScanVIN();
				}
			}						
			
		} else if (taskID == GET_STYLE_BY_IGET) {
			// Shown after the background step because the Parse queries it starts finish later on
			// their own callbacks. A vehicle without a style to look up goes on to VIN scanning.
			if (isStyleFound)
				gotoScanVIN();
			else
				showProgress(getString(R.string.select_vehicle_processing));
		}
	}


	private void parseJsonResponse()throws Exception {
		// Starts a new list, so a missing Models array yields no rows.
		modelList = new ArrayList<SelectVehicleRow>();
		if (jsonResponse != null) {
			if (jsonResponse.has("Request")) {
				// A "Request" key marks an error reply; the throw sends doInBackground to its
				// Edmunds fallback.
				throw new Exception("Webservice not up");
				
			}
			
			JSONArray jsonModels = jsonResponse.optJSONArray("Models");
			if (jsonModels !=null){
				for (int i = 0; i < jsonModels.length(); i++) {
					SelectVehicleRow newRow = new SelectVehicleRow();
					
					// Drops "Motorcycle" entries, ignoring case.
					if (jsonModels.optString(i) !=null && !jsonModels.optString(i).equalsIgnoreCase("Motorcycle")){						
						newRow.setTitle(jsonModels.optString(i));
						modelList.add(newRow);
					}
				
				}
			}			
		}

	}
	
	private void parseEdmundsModels() throws Exception{
		modelList = new ArrayList<SelectVehicleRow>();
		if (jsonResponse != null) {
			
			JSONArray jsonModels = jsonResponse.optJSONArray("models");
			if (jsonModels !=null){
				for (int i = 0; i < jsonModels.length(); i++) {
					// getJSONObject and getString throw on a malformed row and end the whole
					// parse.
					JSONObject eachRow=jsonModels.getJSONObject(i);
					SelectVehicleRow newRow = new SelectVehicleRow();
									
					newRow.setTitle(eachRow.getString("name"));
					modelList.add(newRow);
					
				}
			}			
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		final SelectVehicleRow currModel = localList
				.get(position);
		// Highlights the tapped row before the style lookup starts.
		this.adapter.setListSelection(position);
		this.adapter.notifyDataSetChanged();
		
		currentModel =currModel.getTitle();
		// Resets per-model state so a previous model's fileId, vehicle, style or single-style
		// result does not carry over.
		isSingleStyle = false;
		isStyleFound = false;
		isEdmundStyleCall = false;
		fileId = null;
		vehicleNbr = 0;
		vehicleId = "";
		styleModel = null;
		style = "";
		new AsynchronousTask(SelectModelActivity.this,PROCESS_STYLE, true).execute();
	}

	/**
	 * Returns whether usable VIS styles exist, and fills the single-style fields. For a "Request"
	 * reply it throws instead of returning.
	 */
	private Boolean parseStyleJsonResponse() throws Exception {
		if (jsonStyleResponse != null) {
			if (jsonStyleResponse.has("Request")) {
				throw new Exception("Webservice not up");			
				
			}
			if (jsonStyleResponse != null) {
				
				if (jsonStyleResponse.has("Styles")) {
					JSONArray jsonStyles = jsonStyleResponse.optJSONArray("Styles");
					if (jsonStyles == null) {
						return false;
					}
					// Only the first non-null entry decides, because every path inside the loop
					// after the null check returns.
					for (int i = 0; i < jsonStyles.length(); i++) {
						JSONObject jsonStyle = jsonStyles.optJSONObject(i);
						if (jsonStyle == null) {
							continue;
						}
						// An entry without FileID is usable unless it carries a Results array.
						if (!jsonStyle.has("FileID")) {
							JSONArray jsonResult = jsonStyle.optJSONArray("Results");
							if (jsonResult != null) {
								return false;
							}
							return true;
						} else {
							// This local shadows the field, so the array branch leaves the fileId
							// field unchanged.
							String fileId = jsonStyle.optString("FileID");
							if (fileId == null || "null".equalsIgnoreCase(fileId)) {
								if (!jsonStyle.has("VehicleNbr") || jsonStyle.optString("VehicleNbr") == null) {	
									return false;
								}
							}
							
							return true;
						}						
					}
					
				} else if (jsonStyleResponse.has("FileID")) {
					// A top-level FileID means one style, which skips the style list.
					isSingleStyle = true;
					fileId = jsonStyleResponse.optString("FileID");
					// A "null" FileID with a VehicleNbr swaps the file ID for a vehicle number.
					// For example, VehicleNbr 12 sets fileId to null and vehicleNbr to 12, then
					// returns true.
					if (fileId == null || "null".equalsIgnoreCase(fileId)) {
						if (jsonStyleResponse.has("VehicleNbr") && jsonStyleResponse.optString("VehicleNbr") != null) {		
							fileId = null;	
							vehicleNbr = jsonStyleResponse.optInt("VehicleNbr");
							return true;
						}
						return false;
					}
					
					return true;
				}			
			}
			
		} 
		return false;
	}

	private void gotoScanVIN() {
		Intent intent = new Intent(this, VehicleIdentificationActivity.class);
		
		String yearMakeModel = year +" "+make +" "+currentModel;
		intent.putExtra("isFrom", "isFromSelectVehicle");
		intent.putExtra("yearMakeModel", yearMakeModel);
		intent.putExtra("year", year);
		intent.putExtra("make", make);
		intent.putExtra("model", currentModel);
		intent.putExtra("style", style);
		// Either the models or the styles coming from Edmunds mark the scan as Edmunds-based.
		boolean isCallFromEdmund = isEdmundStyleCall || isEdmundCall;
		intent.putExtra("isEdmundCall", isCallFromEdmund);
		if (!isEdmundStyleCall) {
			if (fileId != null) {
				// A fileId such as "ABCD12" gives vehicleId "ABCD" and styleModel "12".
				String vehicleId = fileId.substring(0, 4);
				String styleModel = fileId.substring(4, 6);
				intent.putExtra("vehicleId", vehicleId);
				intent.putExtra("styleModel", styleModel);
			} else if (isSingleStyle) {
				// With the style not yet resolved, this starts the vehicle lookup and leaves
				// without navigating. The lookup ends by calling this method again once
				// isStyleFound is set.
				if (!isStyleFound) {
					new AsynchronousTask(this, GET_STYLE_BY_IGET, true).execute();
					return;
				} else {
					intent.putExtra("vehicleId", vehicleId);
					intent.putExtra("bodyStyleCode", styleModel);
					
					if(style.length() > 0) {
						intent.putExtra("style", style);
					}
				}
			}
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);

	}
    private void goToStyle() {
    	String yearMakeModel = year +" "+make +" "+currentModel;
		Intent intent = new Intent(this, SelectStyleActivity.class);
		// Callers reach this only when the style reply has parsed as non-null.
		intent.putExtra("jsonResponse", jsonStyleResponse.toString());
		intent.putExtra("yearMakeModel", yearMakeModel);
		intent.putExtra("year", year);
		intent.putExtra("make", make);
		intent.putExtra("model", currentModel);
		// Unlike gotoScanVIN, this flag reflects only where the styles came from.
		intent.putExtra("isEdmundCall", isEdmundStyleCall);
		startActivity(intent);	
		
	}
	
	/**
	 * Runs in doInBackground. Errors are swallowed, leaving response null, which marks the style
	 * as found so VIN scanning opens without a body style.
	 */
	private void getStylesByIGetVehicle(int vehicleNbr) {
		JSONObject vehicleInput = new JSONObject();
		JSONObject response = null;
		try {
			vehicleInput.put("key", "VehicleNbr");
			vehicleInput.put("value", vehicleNbr);

			JSONArray jsonReq = new JSONArray();
			jsonReq.put(vehicleInput);
		
			response = HttpXMLUtility.secureLoadData(HttpXMLUtility.VIS_API_URL, "igetvehicle", jsonReq);		
			
		} catch (Exception e) {
			
		}
		if (response != null) {
			
			if (response.has("Style")) {
				style = response.optString("Style");				
				// May set isStyleFound now, or only later in a Parse callback.
				callEdmundsForStyleDescription(style);
			}
		}
		// Without a style there is no body style to look up.
		if (response == null || !response.has("Style"))
			isStyleFound = true;
	}

	private void callEdmundsForStyleDescription(String style){
		
		try{
			// Only a style with a door count ("2dr" or "4dr", all lower or all upper case) can
			// form a lookup key.
			if (style.contains("2dr") || style.contains("2DR") ||
				style.contains("4dr") || style.contains("4DR")){
			
				
				String[] styleDescArray = style.split(" "); 			
				// Default key part is the last word; the code below replaces it with the word
				// after the door count when another space follows that word.
				String styleToEdmunds = styleDescArray[styleDescArray.length-1];
				String doors = "a";
				int styleStartIndex=-1;
				
				if (style.contains("2dr") || style.contains("2DR")){
					doors="2";
					// Adding 4 skips "2dr" and the character after it.
					styleStartIndex = style.toLowerCase().indexOf("2dr")+4;
					
				}
				if (style.contains("4dr") || style.contains("4DR")){
					doors="4";
					// Checked after the 2-door case, so "4" wins when both appear.
					styleStartIndex = style.toLowerCase().indexOf("4dr")+4;
					
				}
				
				if (styleStartIndex>-1){
					int styleEndIndex = style.toLowerCase().indexOf( " ", styleStartIndex);
					if (styleEndIndex>-1){
					 // For "LX 4dr Sedan AT", the start is 7 and the end is 12, giving "Sedan".
					 styleToEdmunds = style.substring(styleStartIndex, styleEndIndex);
					}
				}
								
				
				// The example above yields the key "4Sedan".
				styleToEdmunds = doors+styleToEdmunds.replaceAll(" ", "");
				final String edmundsKey = styleToEdmunds;
				
				//Check style description is present in Parse . If not found, Get list of all the styles
				//and try to match from edmunds to fetch auda style code
				
				// Locate the Parse Class from Resources.				
				ParseQuery<ParseObject> queryStyleCode = new ParseQuery<ParseObject>(
						getString(R.string.pf_edmunds_to_ae_body_style_class));				
				// First tries an exact match on the edmundsStyle column.
				queryStyleCode.whereEqualTo("edmundsStyle", styleToEdmunds);
				queryStyleCode.findInBackground(new FindCallback<ParseObject>() { 
					@Override
					public void done(List<ParseObject> queryStyleCodeResult, ParseException e) {
						if (e == null && queryStyleCodeResult != null && queryStyleCodeResult.size() > 0){
							// Uses the first matching row.
							styleModel = queryStyleCodeResult.get(0).getString(getString(R.string.pf_auda_explore_style_key));
							vehicleId = "";
							isStyleFound =true;
							// The progress shown after GET_STYLE_BY_IGET is hidden wherever the
							// lookup ends.
							hideProgress();
							gotoScanVIN();
						}else {
							//fetch list of all the styles from Parse
							ParseQuery<ParseObject> queryStyleCode = new ParseQuery<ParseObject>(
									getString(R.string.pf_edmunds_to_ae_body_style_class));						
							// On no match or an error, fetches every row of the class to match
							// locally.
							queryStyleCode.findInBackground(new FindCallback<ParseObject>() { 
								@Override
								public void done(List<ParseObject> queryCodeResult, ParseException e) {
									if (e == null && queryCodeResult != null && queryCodeResult.size() > 0){
										Map<String,String> mapBodyStyle = new HashMap<String, String>();
										for (ParseObject parseObj: queryCodeResult){
											// Rows sharing an Edmunds key overwrite each other, so
											// the last one wins.
											mapBodyStyle.put(parseObj.getString(getString(R.string.pf_edmunds_style_key)), parseObj.getString(getString(R.string.pf_auda_explore_style_key)));
										}										
										vehicleId = "";
										// A null result keeps bodyStyleCode empty and clears the
										// style text.
										styleModel =mapBodyStyle.get(edmundsKey);
										if (styleModel ==null){
											// in case style code is not found in Parse, clear style.
											SelectModelActivity.this.style="";
										}
										isStyleFound =true;
										hideProgress();
										gotoScanVIN();										
									} else {
										// No mapping to look in: VIN scanning opens without a
										// body style.
										SelectModelActivity.this.style="";
										isStyleFound =true;
										hideProgress();
										gotoScanVIN();
									}
								}
							});
						}
					}		
				
				});			
				
				
			} else {
				// Without a door count there is no body style key to look up.
				this.style = "";
				// Marks the lookup done, so onPostExecute_NextTask goes on to VIN scanning.
				isStyleFound = true;
			}
			
		}catch (Exception e) {
			
		}
		
	}
	
	public void showProgress(String msg) {
		// Closes any earlier dialog in the inherited progress field, so only one dialog shows at a
		// time. An exception from show is ignored.
		hideProgress();
		progress = new ProgressDialog(this, R.style.ProgressTheme);
		try {
			progress.setMessage(msg);
			progress.setCancelable(false);
			progress.setCanceledOnTouchOutside(false);
			progress.show();
		} catch (Exception e) {
			// do nothing
		}
	}

}
