/*
 * Fills each repair-order row with the shop name and a year-make-model line from a RepairOrderDTO,
 * and wires the row's Track button to open RepairStatusActivity. The button carries the order's
 * awid as its tag. On a click with a network connection, that tag is copied into the shared
 * GlobalVariables.awId before the activity starts; without a connection an alert is shown instead.
 * The context passed in must be an Activity, because the click handler casts it to one for the
 * alert.
 */
package com.solbedor.gtdsmaacoandroid.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.repairstatus.RepairStatusActivity;
import com.solbedor.gtdsmaacoandroid.dao.RepairOrderDTO;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;

import java.util.List;

public class ROListAdapter extends ArrayAdapter<RepairOrderDTO>{
	private Context currContext;
	private List<RepairOrderDTO> roList;
	
	public ROListAdapter(Context context, int textViewResourceId, List<RepairOrderDTO> objects) {
		super(context, textViewResourceId, objects);
		currContext = context;
		roList = objects;
	}
	
	@Override
	public int getCount() {
		// Counts the list kept at construction, which is the same list handed to the superclass.
		return roList.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
		    LayoutInflater vi = (LayoutInflater) currContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    convertView = vi.inflate(R.layout.ro_list_row, null);	     
		}
		RepairOrderDTO repairOrderDto = roList.get(position);
		TextView txtShopName = (TextView)convertView.findViewById(R.id.txtShopName);
		txtShopName.setText(repairOrderDto.getShopName());
		TextView txtYearMakeModel = (TextView)convertView.findViewById(R.id.txtYearMakeModel);
		// Joins the three vehicle fields with single spaces, so the line reads year, make, model
		// in that order.
		txtYearMakeModel.setText(repairOrderDto.getVehicleYear() + " " + repairOrderDto.getVehicleMake() + " " + repairOrderDto.getVehicleModel());
		Button btnTrack = (Button)convertView.findViewById(R.id.btnTrack);
		// Stores the awid as a string on the button itself, and the click handler reads it back
		// from the clicked view.
		btnTrack.setTag(""+repairOrderDto.getAwid());
		
		btnTrack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!GTDUtility.isNetworkAvailable(currContext)) {
					GTDUtility.showSimpleAlert((Activity)currContext, currContext.getString(R.string.no_network_title), 
							currContext.getString(R.string.no_network_message), currContext.getString(R.string.alert_button_close));
				} 
				else {
				    GlobalVariables.awId = v.getTag().toString();
		    	    Intent intent = new Intent(currContext,RepairStatusActivity.class);
		    	    currContext.startActivity(intent);
				}
			}
		});
		
		return convertView;
	}
}
