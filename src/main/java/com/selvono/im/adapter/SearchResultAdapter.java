/*
 * Each result is a JSONObject with id, type and count keys. Depending on type, the id is looked up
 * in GroupManager or UserManager for the row title, and count fills the text.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.im.entity.Group;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.UserManager;
import com.selvono.xsimple.hc.R;

import java.util.List;

import org.json.JSONObject;

/**
 * 消息搜索结果：每个会话一行，显示会话名称和匹配的消息条数。type 1 为群组，其它为个人。
 */
public class SearchResultAdapter extends BaseAdapter {
	private Context mContext;
	private List<JSONObject> mList;

	public SearchResultAdapter(Context context, List<JSONObject> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return null != mList ? mList.size() : 0;
	}

	@Override
	public JSONObject getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.kim_item_chat_his, null);
		}
		JSONObject json = getItem(position);
		String id = json.optString("id", "");
		String name;
		ImageView icon = (ImageView) convertView.findViewById(R.id.new_icon);
		// A missing type reads as 0 and so falls to the person branch.
		if (1 == json.optInt("type", 0)) {
			Group group = GroupManager.getInstance(mContext).getGroup(id);
			// An id no longer held by GroupManager shows the literal title unknown instead of
			// failing.
			name = null != group ? group.name : "unknown";
			icon.setImageResource(R.drawable.ic_duihua);
		} else {
			name = UserManager.getInstance(mContext).getUserById(id).getName();
			icon.setImageResource(R.drawable.ic_touxiang);
		}
		((TextView) convertView.findViewById(R.id.new_title)).setText(name);
		((TextView) convertView.findViewById(R.id.new_content)).setText(json.optInt("count", 0) + "条相关的聊天记录");
		((TextView) convertView.findViewById(R.id.new_date)).setText("");
		return convertView;
	}
}
