/*
 * Feeds a list of named rows to an Android list view, drawing each row as an ImageCheckBox in
 * either a main or a sub-menu layout. Callers fill it through add and clear and mark one row
 * through select. getView reuses recycled rows through a holder and sets each row's text, enabled
 * state and check mark from the item and the selected index.
 */
package com.landavia.winycam;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import kr.co.greenia.widget.ImageCheckBox;

import vn.com.mirotra.letsview.R;

public class ConfigListAdapter extends BaseAdapter
{
	private static final String LOG_TAG = ConfigListAdapter.class.getSimpleName();
	/**
	 * -1 means no row is checked; select stores any value unchecked, and an index outside the list
	 * checks no row.
	 */
	private int mnSelectedIdx = -1;
	private int mResLayout;
	private ArrayList<Item> mArrList;
	private Context mContext;

	public ConfigListAdapter(Context context, boolean isSubMenu)
	{
		super();

		mContext = context;
		mArrList = new ArrayList<Item>();

		if (isSubMenu)
			mResLayout = R.layout.item_config_sublist;
		else
			mResLayout = R.layout.item_config_list;
	}

	/**
	 * Neither add nor clear notifies the list, so callers must call notifyDataSetChanged
	 * afterwards, whereas select notifies by itself.
	 */
	public void add(Item item)
	{
		mArrList.add(item);
	}

	public void clear()
	{
		mArrList.clear();
	}

	public void select(int idx)
	{
		mnSelectedIdx = idx;

		notifyDataSetChanged();
	}

	public int getSelectedIdx()
	{
		return mnSelectedIdx;
	}

	public int getCount()
	{
		return mArrList.size();
	}

	/**
	 * Returns null instead of throwing when position is out of range.
	 */
	public Object getItem(int position)
	{
		Object ret;

		try
		{
			ret = mArrList.get(position);
		}
		catch (IndexOutOfBoundsException e)
		{
			Log.e(LOG_TAG, "IndexOutOfBoundsException");
			ret = null;
		}

		return ret;
	}

	/**
	 * The id is the position, so ids shift when items are added or removed ahead of a row.
	 */
	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder holder;

		// Inflates only when no recycled view is given; the Holder saves repeating the
		// findViewById lookup.
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(mResLayout, parent, false);
			holder = new Holder();
			holder.tvName = (ImageCheckBox) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder) convertView.getTag();
		}

		// For a position past the end of the list, the view is returned unchanged.
		if (position < mArrList.size())
		{
			Item item = mArrList.get(position);

			holder.tvName.setText(item.name);
			// A row whose text equals the item_not_supported string is disabled whatever its
			// enable flag says.
			if (item.name.equals(mContext.getResources().getString(R.string.item_not_supported)))
			{
				holder.tvName.setEnabled(false);
			} else {
				holder.tvName.setEnabled(item.enable);
			}
			// Both branches are needed because recycled views keep their old check state.
			if (mnSelectedIdx == position)
			{
				holder.tvName.setCheck(true);
			}
			else
			{
				holder.tvName.setCheck(false);
			}
		}

		return convertView;
	}

	public static class Item
	{
		public String name;
		/**
		 * Defaults to true; the constructors chain, so Item(name) keeps it true.
		 */
		public boolean enable = true;

		public Item()
		{
		}

		public Item(String name)
		{
			this();
			this.name = name;
		}

		public Item(String name, boolean enable)
		{
			this(name);
			this.enable = enable;
		}
	}

	private class Holder
	{
		public ImageCheckBox tvName;
	}
}
