/*
 * Holds a User list that refreshList can replace wholesale. Each bind builds an avatar URL from
 * IMMsgCenter.empImgAddrPath and hands it to Universal Image Loader with the app's display
 * options.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.im.entity.User;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.xsimple.hc.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.List;

/**
 * 选人界面底部已选成员的横向列表：头像和名字。
 */
public class AddMemberGalleryAdapter extends BaseAdapter {
	private Context mContext;
	private List<User> mUsers;

	public AddMemberGalleryAdapter(Context context, List<User> users) {
		mContext = context;
		mUsers = users;
	}

	public void refreshList(List<User> users) {
		// The new list replaces the reference and is not copied; notifyDataSetChanged makes the
		// view rebind every visible cell.
		mUsers = users;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list gives zero cells.
		return null != mUsers ? mUsers.size() : 0;
	}

	@Override
	public User getItem(int position) {
		return mUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.kim_item_group_info_member, null);
		}
		User user = getItem(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.group_chat_item_icon);
		// 头像地址为空时按用户id拼出默认地址，与会话列表一致
		String imagUrl = IMMsgCenter.empImgAddrPath + user.imgUrl;
		// A null or empty imgUrl switches to the id-based path: id 42 gives empImgAddrPath +
		// "/uf/employee/photo/42.jpg".
		if (user.imgUrl == null || "".equals(user.imgUrl)) {
			imagUrl = IMMsgCenter.empImgAddrPath + "/uf/employee/photo/" + user.id + ".jpg";
		}
		ImageLoader.getInstance().displayImage(imagUrl, new ImageViewAware(icon, false),
				AppContext.getInstance().getOptions());
		((TextView) convertView.findViewById(R.id.group_chat_item_name)).setText(user.getName());
		return convertView;
	}
}
