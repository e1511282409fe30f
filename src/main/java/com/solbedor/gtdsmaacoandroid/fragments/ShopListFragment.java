/*
 * Lists repair shops for the host activity. The host hands over data through setShopList, and
 * refreshList builds or updates the ShopListAdapter. showDetails records the chosen shop and the
 * user's position in GlobalVariables before opening the details screen. refreshList touches the
 * list view, so it can run only once the fragment's view exists.
 */
package com.solbedor.gtdsmaacoandroid.fragments;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.scheduleappointment.RepairShopDetailsActivity;
import com.solbedor.gtdsmaacoandroid.activities.scheduleappointment.RepairShopsActivity;
import com.solbedor.gtdsmaacoandroid.adapters.ShopListAdapter;
import com.solbedor.gtdsmaacoandroid.dao.Shop;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;

import java.util.ArrayList;
import java.util.List;

public class ShopListFragment extends ListFragment {

    private List<Shop> shopsList;
    private ShopListAdapter adapter;

    /**
     * Without refresh only the field is replaced; an adapter that already exists keeps the list it
     * was built with until a refresh rebuilds it.
     */
    public void setShopList(List<Shop> shops, boolean isYelpEnabled, boolean showMore, boolean refresh ) {
        shopsList = shops;
        if (refresh) {
            adapter = new ShopListAdapter(getActivity(), R.layout.shop_list_row, shopsList, showMore);
            setListAdapter(adapter);
        }
    }

    public void refreshList(boolean showMore, boolean refresh ) {
        // A new adapter is built on first use or on request; otherwise the existing one is reused,
        // and only its showMore flag and a data-changed notification are applied.
        if (adapter == null || refresh) {
            adapter = new ShopListAdapter(getActivity(), R.layout.shop_list_row, shopsList, showMore);
            getListView().setDivider(getResources().getDrawable(android.R.color.darker_gray));
            getListView().setDividerHeight(2);
            setListAdapter(adapter);
        }
        adapter.setShowMore(showMore);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps the list non-null, so a refreshList before any setShopList builds an empty adapter
        // instead of one over null.
        if (shopsList == null) {
            shopsList = new ArrayList<>();
        }

        // Shows the list at once instead of the ListFragment progress indicator.
        setListShown(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    /**
     * Stores the selected shop and the user's location, then opens the
     * shop details activity.
     */
    void showDetails(int index) {

        // The index must be valid for shopsList and the host must be a RepairShopsActivity; the
        // details activity gets its data from these static fields, since the intent carries no
        // extras.
        GlobalVariables.currentShop = shopsList.get(index);
        GlobalVariables.currLat = ((RepairShopsActivity)getActivity()).getUserLocation().getLatitude();
        GlobalVariables.currLon = ((RepairShopsActivity)getActivity()).getUserLocation().getLongitude();
        Intent intent = new Intent(getActivity(), RepairShopDetailsActivity.class);
        startActivity(intent);
    }

}
