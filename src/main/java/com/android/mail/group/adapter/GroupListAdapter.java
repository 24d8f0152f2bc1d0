/*
 * A list adapter that shows each group's title beside a radio button, with a single checked row.
 * setGroupData supplies the list, setSelectedPosition moves the check and refreshes the list, and
 * getSelectedGroupId reads the group at the stored position.
 */
package com.android.mail.group.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.android.baseutils.LogUtils;
import com.android.mail.group.model.GroupDataInfo;
import com.android.mail.group.ui.GroupListItemView;
import com.huawei.email.R;

import java.util.ArrayList;

public class GroupListAdapter extends BaseAdapter {
	
	private Context mContext;
	private ArrayList<GroupDataInfo> mData;
	/**
	 * The selection starts on the first row. It must stay within the current list, because
	 * getSelectedGroupId indexes the list with it.
	 */
	private int mSelectPosition = 0;
	
	public GroupListAdapter(Context context) {
		mContext = context;
	}
	
	@Override
	public long getItemId(int position) {
		// Each row reports id 0, and group ids are read from GroupDataInfo instead.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mData == null) {
			LogUtils.warn("ContactGroupAdapter", "getView mData is null , return");
			return null;
		}
		
		// convertView is reused only when it is already a GroupListItemView; otherwise a new row
		// is inflated.
		final GroupListItemView itemView = (convertView instanceof GroupListItemView) 
				? (GroupListItemView) convertView 
				: (GroupListItemView) LayoutInflater.from(mContext).inflate(R.layout.group_list_item, null);
				
		RadioButton radioView = itemView.getRadioButton();
		radioView.setVisibility(View.VISIBLE);	
		
		// Both branches set the checked state, so a recycled row does not keep the previous row's
		// check.
		if (position == mSelectPosition) {
			radioView.setChecked(true);
		} else {
			radioView.setChecked(false);
		}
		
		GroupDataInfo itemData = mData.get(position);
		itemView.getDisplaynameView().setText(itemData.getGroupTitle());
		return itemView;
	}

	@Override
	public Object getItem(int position) {
		if (mData != null) {
			return mData.get(position);
		} else {
			return null;
		}
	}

	@Override
	public int getCount() {
		if (mData != null) {
			return mData.size();
		} else {
			return 0;
		}
	}
	
	
	
	/**
	 * This does not notify the list, so the new data appears on the next refresh, such as one from
	 * setSelectedPosition.
	 */
	public void setGroupData(ArrayList<GroupDataInfo> data) {
		mData = data;
	}
	
	public void setSelectedPosition(int position) {
		mSelectPosition = position;
		notifyDataSetChanged();
	}
	
	public long getSelectedGroupId() {
		// Returns -1 when there is no data or the list is empty.
		if (mData == null || mData.size() == 0) {
			LogUtils.warn("ContactGroupAdapter", "getSelectedGroupId mData is null , return");
			return -1;
		}
		return mData.get(mSelectPosition).getGroupId();
	}

}
