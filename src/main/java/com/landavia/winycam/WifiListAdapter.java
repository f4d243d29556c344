/*
 * Feeds rows of scanned Wi-Fi networks, each showing a name and an optional description, to a list
 * view. It keeps its own mList instead of ArrayAdapter's storage, and add, clear, getCount and
 * getItem all work on that list. None of add, clear or sortDESC notifies observers, so the caller
 * must call notifyDataSetChanged afterwards.
 */
package com.landavia.winycam;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import vn.com.mirotra.letsview.R;

public class WifiListAdapter extends ArrayAdapter<WifiListAdapter.Item> {

    private static int mResource = R.layout.item_wifi_list;
    private Context mContext;
    private ArrayList<WifiListAdapter.Item> mList;

	public WifiListAdapter(Context context) {
		super(context, mResource);
		mContext = context;
		mList = new ArrayList<WifiListAdapter.Item>();
	}

	public void add(WifiListAdapter.Item object) {
		mList.add(object);
	}
	
	public void clear() {
		mList.clear();
	}
	
	/**
	 * Orders rows from strongest to weakest signal. With levels -40 and -70, compare returns -(30)
	 * = -30, so -40 comes first. Every item needs a non-null mScanResult.
	 */
	public void sortDESC() {
		Collections.sort(mList, new Comparator<WifiListAdapter.Item>() {
			@Override
			public int compare(Item i0, Item i1) {
			
				return -(i0.mScanResult.level - i1.mScanResult.level);
			}
		});
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}
	
	@Override
	public Item getItem(int position) {
		return mList.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids change after sortDESC.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Holder holder;
		// A fresh row is inflated only when there is no recycled view; a recycled row reuses the
		// Holder stored in its tag.
		if(convertView== null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(mResource, parent, false);
			holder = new Holder();
			holder.tvText = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvDescription = (TextView) convertView.findViewById(R.id.tv_description);
			convertView.setTag(holder);
		}else {
			holder = (Holder) convertView.getTag();
		}
		
		Item item = mList.get(position);
		holder.tvText.setText(item.mSSID);
		// An empty description is hidden so the row collapses. The other branch sets VISIBLE again
		// because a recycled row may have been hidden.
		if(item.mDescription == null || item.mDescription.length() == 0) {
			holder.tvDescription.setText("");
			holder.tvDescription.setVisibility(View.GONE);
		}else {
			holder.tvDescription.setText(item.mDescription);
			holder.tvDescription.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	private class Holder {
		public TextView tvText;
		public TextView tvDescription;
	}
	
	public static class Item {
		public String mSSID;
		public String mDescription;
		public ScanResult mScanResult;
		
		/**
		 * Leaves every field null, so mScanResult must be set before sortDESC runs.
		 */
		public Item() {
			
		}
		
		public Item(String ssid, ScanResult sr) {
			mSSID = ssid;
			mDescription = "";
			mScanResult = sr;
		}
	}
	
	
}
