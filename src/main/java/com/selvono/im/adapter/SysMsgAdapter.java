/*
 * Each row reads noticeType and content from the message JSON and shows the answer buttons only
 * for the two request types. Both buttons share one listener built on every bind. It captures this
 * row's JSON, so it acts on the current message even when the row view is recycled. Results are
 * reported by a toast from the request callbacks.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.im.entity.Group;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.User;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.util.DateUtil;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.xsimple.hc.R;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 系统消息列表：内容和时间。好友申请（FRIEND_NOTICE）和加入固定群的申请（FIXGROUP_APPLY）另有同意、拒绝按钮。
 */
public class SysMsgAdapter extends BaseAdapter {
	private Context mContext;
	private List<IMMessage> mList;

	public SysMsgAdapter(Context context, List<IMMessage> list) {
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
			convertView = View.inflate(mContext, R.layout.kim_item_sys_msg, null);
		}
		final JSONObject content = getItem(position).content;
		final String noticeType = content.optString("noticeType", "");
		((TextView) convertView.findViewById(R.id.sys_msg_content)).setText(content.optString("content", ""));
		((TextView) convertView.findViewById(R.id.sys_msg_time)).setText(DateUtil.date2Str(new Date(getItem(position).time)));
		// FRIEND_NOTICE is matched ignoring case but FIXGROUP_APPLY only exactly, so friend_notice
		// shows the buttons and fixgroup_apply does not.
		boolean canAnswer = "FRIEND_NOTICE".equalsIgnoreCase(noticeType) || "FIXGROUP_APPLY".equals(noticeType);
		convertView.findViewById(R.id.sys_msg_btns).setVisibility(canAnswer ? View.VISIBLE : View.GONE);
		View.OnClickListener answer = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button id gives the answer: any view other than the agree button counts as a
				// refusal.
				final boolean agree = v.getId() == R.id.sys_msg_agree;
				MsgSyncCenter.RequstListener l = new MsgSyncCenter.RequstListener() {
					@Override
					public void success(JSONObject json) {
						Toast.makeText(mContext, agree ? "已同意" : "已拒绝", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void faild(JSONObject json) {
						Toast.makeText(mContext, "操作失败", Toast.LENGTH_SHORT).show();
					}
				};
				// A group request needs the group and the applicant rebuilt from the JSON; every
				// other notice type that reaches here answers a friend request by its id.
				if ("FIXGROUP_APPLY".equals(noticeType)) {
					Group group = new Group(content.optString("groupId", ""), content.optString("groupName", ""), 1);
					User user = new User(content.optString("applyPersonId", ""), content.optString("applyPersonName", ""), 0, "");
					if (agree) {
						IMMsgCenter.fixGroupAgree(mContext, group, user, l);
					} else {
						IMMsgCenter.fixGroupRefuse(mContext, group, user, l);
					}
				} else {
					// The same agree flag chooses between agreeing and refusing in this one call.
					IMMsgCenter.friendAgreeOrRefuse(mContext, content.optString("id", ""), agree, l);
				}
			}
		};
		convertView.findViewById(R.id.sys_msg_agree).setOnClickListener(answer);
		convertView.findViewById(R.id.sys_msg_refuse).setOnClickListener(answer);
		return convertView;
	}
}
