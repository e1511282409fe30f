/*
 * Shows SelectVehicleRow titles in a list and paints one chosen position dark gray and every other
 * row white. The chosen index starts at -1, so no row is marked until setListSelection is called.
 * A new choice appears only when getView next runs for the rows.
 */
package com.solbedor.gtdsmaacoandroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.dao.SelectVehicleRow;

import java.util.List;

public class SelectVehicleListAdapter extends ArrayAdapter<SelectVehicleRow> {
	private int selected;
	private Context context;

	public SelectVehicleListAdapter(Context context, int resourceId,
			List<SelectVehicleRow> items) {
		super(context, resourceId, items);
		this.context = context;
		selected = -1;
	}
	
	public void setListSelection(int position) {
		selected = position;
	}

	/*private view holder class*/
	private static class ViewHolder {
		TextView title;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.select_vehicle_list_row, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.txtSelect);
			// Caching the holder in the tag lets recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
		} 
		else
			holder = (ViewHolder) convertView.getTag();

		SelectVehicleRow rowItem = getItem(position);
		holder.title.setText(rowItem.getTitle());

		// Both branches set a colour because a recycled view may still carry the gray of a row
		// that was selected earlier.
		if (position == selected) {
			convertView.setBackgroundResource(android.R.color.darker_gray);
		}
		else {
			convertView.setBackgroundResource(android.R.color.white);
		}
		
		return convertView;
	}
}
