/*
 * Builds shop list rows from Shop objects: a numbered name, distance, two address lines, phone and
 * a middle section that depends on a setting. GlobalVariables.showYelp chooses between a Yelp
 * panel, with a review count and an optional link to the shop's mobile page, and the shop photo
 * loaded through AQuery. Each row view is tagged with its Shop. A Show more button appears only on
 * the last row while showMore is false, and setShowMore changes this for rows drawn afterwards.
 */
package com.solbedor.gtdsmaacoandroid.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.dao.Shop;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;

import java.util.List;

public class ShopListAdapter extends ArrayAdapter<Shop>{
	private boolean isMaploaded;
	private boolean showMore;
	private Context context;
	
	public ShopListAdapter(Context context, int textViewResourceId,List<Shop> objects, boolean showMore) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.showMore = showMore;
	}

	/*private view holder class*/
	private static class ViewHolder
	{		
		TextView title;
		TextView address1;
		TextView address2;
		TextView distance;
		TextView reviews;
		TextView phone;
		/**
		 * Wraps the shop image view so that either a photo URL or a bundled drawable can be loaded
		 * into it.
		 */
		AQuery shopImg;
		ImageView tier;
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.shop_list_row, null);
			
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.txtShopName);			
			holder.shopImg = new AQuery (convertView.findViewById(R.id.imgShop));
			holder.address1 = (TextView)convertView.findViewById(R.id.txtShopAddressLine1);
			holder.address2 = (TextView)convertView.findViewById(R.id.txtShopAddressLine2);
			holder.distance = (TextView)convertView.findViewById(R.id.txtShopDistance);
			holder.reviews = (TextView)convertView.findViewById(R.id.txtYelpReview);
			holder.phone = (TextView)convertView.findViewById(R.id.txtShopPhone);
			holder.tier = (ImageView)convertView.findViewById(R.id.imgTier);
			convertView.setTag(holder);
		} 
		else
			holder = (ViewHolder) convertView.getTag();

		final Shop shop = getItem(position);
	
		final TextView title = holder.title;
		// Numbers rows from one: position 0 shows as "1. " followed by the name.
		title.setText((position+1) + ". " +shop.getName());
				
		final TextView distance = holder.distance;
		// A distance of -1 leaves the text blank; any other value is rounded to one decimal, so
		// 3.46 shows as "3.5 mi".
		if(shop.getDistance() != -1)
			distance.setText(String.format("%.1f mi",shop.getDistance()));
		else
			distance.setText("");
			
		final TextView address1 = holder.address1;
		address1.setText(shop.getAddress());
		
		final TextView address2 = holder.address2;
		address2.setText(shop.getCity() + ", " + shop.getState() + " " + shop.getZip());
	
		//Hide the tier image
		holder.tier.setVisibility(View.GONE);

		final AQuery shopImg = holder.shopImg;
		if(GlobalVariables.showYelp)
		{
			convertView.findViewById(R.id.llShopYelpDetails).setVisibility(View.VISIBLE);
			// The listener is cleared in the else branch so that a recycled row does not keep the
			// link of the shop it showed before.
			if(shop.getMobileURL() != null){
					convertView.findViewById(R.id.llShopYelpDetails).setOnClickListener(new View.OnClickListener() {
						 
			            @Override
			            public void onClick(View v) {
			            	Intent i = new Intent(Intent.ACTION_VIEW);
			                i.setData(Uri.parse(shop.getMobileURL()));
			                context.startActivity(i);
			            }
			        });
			}
			else
				convertView.findViewById(R.id.llShopYelpDetails).setOnClickListener(null);
			
			final TextView reviews = holder.reviews;
			Double reviewCount = shop.getReviewCount();			
			// A missing count reads "0 Reviews" and exactly 1.0 gives the singular "1 Review".
			// Other values are cut to whole numbers, so 4.7 shows "4 Reviews".
			if(reviewCount == null)
				reviews.setText("0 Reviews");
			else{
				if(reviewCount == 1.0D)
					reviews.setText(String.format("%d Review",reviewCount.intValue()));
				else
					reviews.setText(String.format("%d Reviews", reviewCount.intValue()));
			}				
		}
		else
		{
			convertView.findViewById(R.id.llShopYelpDetails).setVisibility(View.GONE);
			// A null or empty photo URL falls back to the bundled shop_default image.
			if(shop.getPhotoURL() != null && !(shop.getPhotoURL().isEmpty()))
			{
				shopImg.image(shop.getPhotoURL());
			}
			else
			{
				shopImg.image(R.drawable.shop_default);
			}
		}
				
		final TextView phone = holder.phone;
		phone.setText(shop.getPhone());		
	
		convertView.findViewById(R.id.imgZalberoLogo).setVisibility(View.GONE);
		// Tagging the row with its Shop lets code that receives the row view read the shop back
		// from it.
		convertView.findViewById(R.id.listShopRow).setTag(shop);
		//Show more shops option should only be shown on last shop row available
		if(!showMore && position == getCount()-1)
		{
			// With 10 shops, only position 9 shows the button. Every other row hides it
			// explicitly, since a recycled view may have shown it before.
			convertView.findViewById(R.id.btnShowMore).setVisibility(View.VISIBLE);
		}
		else
		{
			convertView.findViewById(R.id.btnShowMore).setVisibility(View.GONE);
		}
		
		return convertView;
	}

	public void setShowMore(boolean showMore) {
		this.showMore = showMore;
	}
}
