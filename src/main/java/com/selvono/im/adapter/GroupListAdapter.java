/*
 * Turns a list of Group into rows with an icon and name. Groups with an empty id have their
 * content hidden. An apply button shows for groups whose object field is Boolean true. The type
 * given at construction picks the icon for every row: 1 uses the contact avatar and any other
 * value the conversation icon. Tapping apply sends a join request through
 * IMMsgCenter.applyFixGroup and reports the result as a toast.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvono.im.entity.Group;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.CircleImageView;
import com.selvono.xsimple.hc.R;

import java.util.List;

import org.json.JSONObject;

/**
 * 群组列表适配器
 * 
 */
public class GroupListAdapter extends BaseAdapter {
	private Context ct;
	private List<Group> groups;
	private int type;

	public GroupListAdapter(Context ct, List<Group> groups, int type) {
		this.ct = ct;
		this.groups = groups;
		this.type = type;
	}

	@Override
	public int getCount() {
		return groups != null ? groups.size() : 0;
	}

	@Override
	public Group getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class Holder {
		CircleImageView icon;
		TextView name;
		LinearLayout layout_item;
		TextView apply;
	}

	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		Holder holder = null;
		if (view == null) {
			holder = new Holder();
			view = View.inflate(ct, R.layout.kim_item_group_list, null);
			holder.layout_item = (LinearLayout) view
					.findViewById(R.id.layout_item);
			holder.icon = (CircleImageView) view
					.findViewById(R.id.im_group_item_icon);
			holder.name = (TextView) view.findViewById(R.id.im_group_item_name);
			holder.apply = (TextView) view.findViewById(R.id.tv_apply);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		final Group group = getItem(position);
		// A group with an empty id still takes a position in the list, but its layout_item is
		// hidden.
		if (!"".equals(group.id)) {
			holder.layout_item.setVisibility(View.VISIBLE);
			if (type == 1) {
				holder.icon.setImageResource(R.drawable.ic_touxiang);
			} else {
				holder.icon.setImageResource(R.drawable.ic_duihua);
			}
			holder.name.setText(group.name);
		} else {
			holder.layout_item.setVisibility(View.GONE);
		}
		
		// object must be null or a Boolean, since it is cast directly. Only true shows the apply
		// button.
		if(group.object!=null && (Boolean) group.object){
			holder.apply.setVisibility(View.VISIBLE);
			// The listener captures this bind's group, so a recycled row applies for the group it
			// is showing now.
			holder.apply.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					applyGroup(group);
				}
			});
		}else{
			holder.apply.setVisibility(View.GONE);
		}
		
		return view;
	}

	/**
	 * 申请加入群
	 * 
	 * @param g
	 */
	private void applyGroup(Group g) {
		// Success shows a fixed message. Failure shows the raw JSON payload as text.
		IMMsgCenter.applyFixGroup(this.ct, g, new MsgSyncCenter.RequstListener() {
			
			@Override
			public void success(JSONObject data) {
				ToastUtil.showToast(ct, "申请已提交");
			}
			
			@Override
			public void faild(JSONObject data) {
				ToastUtil.showToast(ct, data.toString());
			}
		});
	}
}
