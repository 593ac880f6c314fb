/*
 * Reuses the group list row layout for forwarding targets, filling its icon and name from each
 * TranspondListItem's resource id and text.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.im.entity.TranspondListItem;
import com.selvono.xsimple.hc.R;

import java.util.ArrayList;

/**
 * 转发目标列表（好友、群组）：图标和名称。
 */
public class TranspondAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<TranspondListItem> mList;

	public TranspondAdapter(Context context, ArrayList<TranspondListItem> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		// A null list shows no rows.
		return null != mList ? mList.size() : 0;
	}

	@Override
	public TranspondListItem getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.kim_item_group_list, null);
			// The layout's apply view is hidden once, at inflation; recycled rows only come from
			// this adapter, so it stays hidden.
			convertView.findViewById(R.id.tv_apply).setVisibility(View.GONE);
		}
		TranspondListItem item = getItem(position);
		((ImageView) convertView.findViewById(R.id.im_group_item_icon)).setImageResource(item.getIconResource());
		((TextView) convertView.findViewById(R.id.im_group_item_name)).setText(item.getTextValue());
		return convertView;
	}
}
