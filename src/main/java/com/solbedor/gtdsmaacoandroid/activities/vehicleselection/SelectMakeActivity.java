/*
 * Lists the vehicle makes for a year taken from the launching intent and opens the model screen
 * for the chosen make. onCreate starts a background task for the VIS "igetmakes" call. Its
 * response is parsed in onPostExecute_NextTask, and any parse failure starts a second task against
 * the Edmunds API. That second task builds its rows on the worker thread and swaps them into the
 * displayed list in onPostExecute. jsonResponse, isEdmundCall and year are shared across these
 * callbacks and the item click. Makes named in the suppressed list from preferences are dropped
 * from both sources.
 */
package com.solbedor.gtdsmaacoandroid.activities.vehicleselection;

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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectMakeActivity extends BaseActivity implements IAsyncTask, AdapterView.OnItemClickListener {
    /**
     * Task ids come back in every callback and tell the VIS request (1) apart from the Edmunds
     * fallback (2).
     */
    private static final int PROCESS_MAKE = 1;
    private static final int PROCESS_MAKE_EDMUND = 2;
    private SelectVehicleListAdapter adapter;
    /**
     * Never reset once set, so onException raises no alert after any earlier error alert on this
     * screen.
     */
    private boolean showingAlert;
    private String year = "";
    /**
     * Records which source filled jsonResponse; goToModel forwards the raw response only when this
     * is true.
     */
    private Boolean isEdmundCall = false;

    /**
     * Handed to the adapter in onCreate and only changed in place afterwards (clear, addAll, add),
     * so the adapter keeps drawing this same list.
     */
    private List<SelectVehicleRow> selectList = new ArrayList<SelectVehicleRow>();
    // Rows of the Edmunds fallback, built on the worker thread and shown in onPostExecute.
    private List<SelectVehicleRow> edmundsList = new ArrayList<SelectVehicleRow>();

    /**
     * Latest raw response from whichever task ran; written on the worker thread and read later by
     * parseJsonResponse and goToModel.
     */
    private JSONObject jsonResponse = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_make_activity);

        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Intent intent = getIntent();
        if (intent != null)
            year = intent.getStringExtra("year");

        adapter = new SelectVehicleListAdapter(SelectMakeActivity.this, R.layout.select_vehicle_list_row, selectList);
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        ((ListView) findViewById(R.id.list)).setOnItemClickListener(this);

        // Without a network an alert is shown and no task runs; with a null or empty year the list
        // simply stays empty.
        if (!GTDUtility.isNetworkAvailable(this))
            GTDUtility.showSimpleAlert(this, getString(R.string.no_network_title),
                    getString(R.string.no_network_message), getString(R.string.alert_close));
        else if (year != null && !year.equals(""))
            new AsynchronousTask(this, PROCESS_MAKE, true).execute();
    }

    @Override
    public void onPreExecute(Integer taskId) {
        // Reloaded before each task so both parsers filter against the current suppression list.
        GlobalVariables.suppressedVehicleMakes = SharedPrefUtil.getValues(SelectMakeActivity.this, "suppressedVehicleMakes");
        GlobalVariables.ngpUsername = SharedPrefUtil.getStringValue(SelectMakeActivity.this, "ngpUsername");
        GlobalVariables.ngpPassword = SharedPrefUtil.getStringValue(SelectMakeActivity.this, "ngpPassword");
        GlobalVariables.autosourceAPIVersion = SharedPrefUtil.getStringValue(SelectMakeActivity.this, "autosourceAPIVersion");


    }

    @Override
    public void doInBackground(Integer taskId) throws Exception {
        // Made anew so the Edmunds fallback starts from an empty list rather than adding to
        // earlier rows.
        edmundsList = new ArrayList<SelectVehicleRow>();
        // The request body is a one-element array, e.g. [{"key":"Year","value":"2015"}]; it is
        // built for both tasks, though only the VIS call sends it.
        JSONObject param = new JSONObject();

        param.put("key", "Year");
        param.put("value", year);
        JSONArray jsonReq = new JSONArray();
        jsonReq.put(param);

        if (taskId == PROCESS_MAKE) {
            // VIS errors are swallowed and jsonResponse keeps its old value, null on a first run,
            // so parseJsonResponse throws and the Edmunds fallback starts.
            try {
                isEdmundCall = false;
                jsonResponse = HttpXMLUtility.secureLoadData(HttpXMLUtility.VIS_API_URL, "igetmakes", jsonReq);
            } catch (Exception e) {

            }
        } else if (taskId == PROCESS_MAKE_EDMUND) {
            isEdmundCall = true;
            // For year 2015 this gives EDMUNDS_API_URL followed by "makes?year=2015".
            String url = HttpXMLUtility.EDMUNDS_API_URL + "makes?year=" + year;
            jsonResponse = HttpXMLUtility.callEdmunds(url);
            if (jsonResponse != null) {
                JSONArray makes = jsonResponse.optJSONArray("makes");
                if (makes != null && makes.length() > 0) {
                    for (int i = 0; i < makes.length(); i++) {
                        // Entries that are not objects are skipped; optString gives "" for a
                        // missing name, which still becomes a row unless "" is suppressed.
                        if (makes.optJSONObject(i) != null) {
                            SelectVehicleRow currentMake = new SelectVehicleRow();

                            String make = makes.optJSONObject(i).optString("name");
                            if (!GlobalVariables.suppressedVehicleMakes.contains(make)) {
                                currentMake.setTitle(make);
                                edmundsList.add(currentMake);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onProgressUpdate(Integer taskId) {
    }

    @Override
    public void onPostExecute(Integer taskId) {
        // Only the fallback replaces the list; VIS rows are added in onPostExecute_NextTask, so
        // for task 1 this only redraws.
        if (taskId == PROCESS_MAKE_EDMUND) {
            selectList.clear();
            selectList.addAll(edmundsList);
        }
        adapter.notifyDataSetChanged();
        // Edmunds is the last source, so an empty result is reported here, and setting
        // showingAlert keeps a later onException silent.
        if (taskId == PROCESS_MAKE_EDMUND && selectList.size() == 0) {
            showingAlert = true;
            GTDUtility.showSimpleAlert(this, null, getString(R.string.unable_to_fetch_makes),
                    getString(R.string.alert_close));
        }
    }

    @Override
    public void onException(Exception e, Integer taskId) {
        // Stays silent when rows are already listed or an alert has already been shown.
        if (!showingAlert && selectList.size() == 0) {
            showingAlert = true;
            GTDUtility.showSimpleAlert(this, null, getString(R.string.unable_to_fetch_makes),
                    getString(R.string.alert_close));
        }
    }

    @Override
    public String getMsg(Integer taskId) {
        return getString(R.string.select_make_loading_data);
    }

    @Override
    public void onPostExecute_NextTask(Integer taskId) {
        // Only the VIS task is parsed here; Edmunds rows were already shown in onPostExecute.
        if (taskId == PROCESS_MAKE) {
            try {
                parseJsonResponse();
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                // Fall back to the Edmunds API when the VIS response is unusable
                new AsynchronousTask(this, PROCESS_MAKE_EDMUND).execute();
            }
        }
    }

    /**
     * Throws when there is no response or it has a "Request" key, which the code treats as the
     * service being down; the caller turns either throw into the Edmunds fallback.
     */
    private void parseJsonResponse() throws Exception {
        if (jsonResponse == null)
            throw new Exception("Webservice not up");
        if (jsonResponse.has("Request"))
            throw new Exception("Webservice not up");

        // "Makes" is read as an array of plain strings; if it is missing, nothing is added and no
        // fallback starts.
        JSONArray makes = jsonResponse.optJSONArray("Makes");
        if (makes != null) {
            for (int i = 0; i < makes.length(); i++) {
                SelectVehicleRow make = new SelectVehicleRow();
                if (!GlobalVariables.suppressedVehicleMakes.contains(makes.optString(i))) {
                    make.setTitle(makes.optString(i));
                    selectList.add(make);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes selectList directly, which holds because the adapter draws this same
        // list.
        SelectVehicleRow currentMake = selectList.get(position);
        goToModel(currentMake.getTitle());
        adapter.setListSelection(position);
        adapter.notifyDataSetChanged();
    }

    private void goToModel(String title) {
        Intent intent = new Intent(this, SelectModelActivity.class);
        intent.putExtra("make", title);
        intent.putExtra("year", year);
        // Only for Edmunds are the raw makes response and the flag sent on; for VIS neither extra
        // is set.
        if (isEdmundCall) {
            intent.putExtra("jsonResponse", jsonResponse.toString());
            intent.putExtra("isEdmundCall", isEdmundCall);
        }
        startActivity(intent);
    }
}
