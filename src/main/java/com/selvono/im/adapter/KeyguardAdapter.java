/*
 * For each IMMessage, the sender's name comes from UserManager and the text from the "content" key
 * of the message JSON. A GroupManager lookup on targetId decides whether the row is shown as a
 * group or as a person.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.im.entity.Group;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.DatePatternUtils;
import com.selvono.xsimple.hc.R;

import java.util.Date;
import java.util.List;

/**
 * 锁屏界面的新消息列表：会话名称（群消息为群名）、发送人和内容、时间。
 */
public class KeyguardAdapter extends BaseAdapter {
	private Context mContext;
	private List<IMMessage> mList;

	public KeyguardAdapter(Context context, List<IMMessage> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return null != mList ? mList.size() : 0;
	}

	@Override
	public IMMessage getItem(int position) {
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
		IMMessage msg = getItem(position);
		String sender = UserManager.getInstance(mContext).getUserById(msg.senderId).getName();
		String content = msg.content.optString("content", "");
		Group group = GroupManager.getInstance(mContext).getGroup(msg.targetId);
		ImageView icon = (ImageView) convertView.findViewById(R.id.new_icon);
		TextView title = (TextView) convertView.findViewById(R.id.new_title);
		// A found group means a group message: the title is the group name and the text gets the
		// sender as prefix, so sender A writing hi shows as A:hi.
		if (null != group) {
			title.setText(group.name);
			content = sender + ":" + content;
			icon.setImageResource(R.drawable.ic_duihua);
		} else {
			// Otherwise the message is shown as one-to-one, with the sender as title.
			title.setText(sender);
			icon.setImageResource(R.drawable.ic_touxiang);
		}
		((TextView) convertView.findViewById(R.id.new_content)).setText(content);
		((TextView) convertView.findViewById(R.id.new_date)).setText(DatePatternUtils.getFormatTime(new Date(msg.time)));
		return convertView;
	}
}
