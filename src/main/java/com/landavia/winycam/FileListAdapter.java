/*
 * Backs a list view of file entries, each shown as a name with a check mark. Callers fill it with
 * add or clear and order it with one of the two sorts, and the list reads rows through getCount,
 * getItem and getView. The edits and sorts do not notify the list themselves. Rows reuse inflated
 * views through a holder kept in the view's tag.
 */
package com.landavia.winycam;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kr.co.greenia.widget.ImageCheckBox;

import vn.com.mirotra.letsview.R;

public class FileListAdapter extends BaseAdapter {
	private static final String LOG_TAG = FileListAdapter.class.getSimpleName();
	private static final String INF = "inf";
	private static final String EVT = "evt";
	private static final String MAN = "man";

	private Context mContext;
	private ArrayList<Item> mArrList;

	/**
	 * One file entry; getView shows only its name and check state.
	 */
	public static class Item {
		public enum Type { N, E, P };
		
		boolean check;
		String ftp_path;
		String name;
		String path;
		Type type;
	}
	
	private class Holder {
		public ImageCheckBox cbCheck;
		public TextView tvName;
	}
	
	public FileListAdapter(Context context) {
		mContext = context;
		mArrList = new ArrayList<Item>();
	}
	
	
	public void add(Item item) {
		mArrList.add(item);
	}
	
	public void clear() {
		mArrList.clear();
	}

	
	/*
	 * 파일 리스트 정렬. Descending Order 방식으로 정렬. 
	 */
	public void sortDESC() {
		// Negating compareTo puts names in reverse lexical order, so evt_2 comes before evt_1.
		Collections.sort(mArrList, new Comparator<Item>(){
			@Override
			public int compare(Item obj1, Item obj2) {
				return -obj1.name.compareTo(obj2.name);
			}
		});
	}

	/**
	 * Groups names by the part before the first underscore: inf entries first, then evt and man
	 * together, then all others. Inside a group the part after the first underscore is compared as
	 * text, largest first. The prefix tests are case-sensitive, and every non-empty name needs an
	 * underscore.
	 */
	public void sortTypeAndIndexDESC() {
		Collections.sort(mArrList, new Comparator<Item>() {
			@Override
			public int compare(Item obj1, Item obj2) {
				int ret = -1;

				if (obj1 == null || obj2 == null
						|| obj1.name.trim().length() == 0 || obj2.name.trim().length() == 0) {
					// entries without a name come first, and compare equal to each other
					ret = (obj2 == null || obj2.name.trim().length() == 0 ? 1 : 0)
							- (obj1 == null || obj1.name.trim().length() == 0 ? 1 : 0);
				} else {
					String[] obj1Array = obj1.name.split("_");
					String[] obj2Array = obj2.name.split("_");

					String typeOne = obj1Array[0];
					String typeTwo = obj2Array[0];

					String indexOne = obj1Array[1];
					String indexTwo = obj2Array[1];

					if (typeOne.startsWith(INF)) {
						if (typeTwo.startsWith(INF)) {
							// Reversed operands give descending order; compared as text, 0012
							// sorts before 0003, but 9 sorts before 10.
							ret = indexTwo.compareTo(indexOne);
						} else {
							ret = -1;
						}
					} else if (typeOne.startsWith(EVT) || typeOne.startsWith(MAN)) {
						// Example: evt_0005 against inf_0001 returns 1, so the inf entry comes
						// first.
						if (typeTwo.startsWith(INF)) {
							ret = 1;
						} else if (typeTwo.startsWith(EVT) || typeTwo.startsWith(MAN)) {
							ret = indexTwo.compareTo(indexOne);
						} else {
							ret = -1;
						}
					} else {
						if (typeTwo.startsWith(INF)
							|| typeTwo.startsWith(EVT) || typeTwo.startsWith(MAN)) {
							ret = 1;
						} else {
							ret = indexTwo.compareTo(indexOne);
						}
					}
				}
				return ret;
			}
		});
	}

	
	@Override
	public int getCount() {
		return mArrList.size();
	}

	@Override
	public Object getItem(int position) {
		Item item = null;
		try {
			// An out-of-range position is logged and yields null instead of throwing.
			item = mArrList.get(position);
		}catch(IndexOutOfBoundsException e) {
			Log.e(LOG_TAG, "getItem IndexOutOfBoundsException");
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Inflates a row only when no recycled view is offered, and stores the holder in the
		// view's tag so later calls skip findViewById.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.item_vod_list, parent, false);
			holder = new Holder();
			holder.cbCheck = (ImageCheckBox) convertView.findViewById(R.id.cb_check);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		if (position < mArrList.size()) {
			Item	item = mArrList.get(position);
			holder.cbCheck.setCheck(item.check);
			holder.tvName.setText(item.name);
		}

		return convertView;
	}
	
}
