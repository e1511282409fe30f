/*
 * Builds the year list once in onCreate, from next calendar year down to OLDEST_YEAR. The screen
 * and its adapter share one list, so a tapped position indexes straight into selectList. A tap
 * highlights the row, then starts SelectMakeActivity with the year as a string extra.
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * First step of choosing a vehicle by hand: the model years, newest first (next year's models
 * included). A chosen year opens SelectMakeActivity with it.
 */
public class SelectYearActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Lower bound of the list, inclusive.
     */
    private static final int OLDEST_YEAR = 1981;

    private final List<SelectVehicleRow> selectList = new ArrayList<SelectVehicleRow>();
    private SelectVehicleListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_year_activity);

        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Counts down so the newest year is row 0. With current year Y there are Y + 1 - 1981 + 1
        // = Y - 1979 rows.
        for (int year = Calendar.getInstance().get(Calendar.YEAR) + 1; year >= OLDEST_YEAR; year--) {
            SelectVehicleRow row = new SelectVehicleRow();
            row.setTitle(String.valueOf(year));
            selectList.add(row);
        }
        adapter = new SelectVehicleListAdapter(this, R.layout.select_vehicle_list_row, selectList);
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        ((ListView) findViewById(R.id.list)).setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The selection is stored before the refresh so the redrawn row shows as chosen. This
        // screen stays beneath the make screen when going back.
        adapter.setListSelection(position);
        adapter.notifyDataSetChanged();
        Intent intent = new Intent(this, SelectMakeActivity.class);
        // The extra holds the row's title text, for example "1981", not a number.
        intent.putExtra("year", selectList.get(position).getTitle());
        startActivity(intent);
    }
}
