/*
 * Turns users into selectable member rows showing name, department and login name. A row is
 * checked when the separate selectUsers list contains that user, as judged by User.equals. Avatars
 * are looked up in three steps: the in-memory BitmapCache keyed by the MD5 of the full image URL,
 * then a file of that name in the default image directory decoded at 80 by 80, then a network load
 * through ImageUtil.setImage. refreshList replaces only the main list; selectUsers is held by
 * reference, so the caller changes it and then triggers a redraw.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.im.entity.User;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.util.BitmapCache;
import com.selvono.im.util.FilePathUtils;
import com.selvono.im.util.ImageUtil;
import com.selvono.im.util.MD5Util;
import com.selvono.widget.CircleImageView;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.util.List;

/**
 * 创建群组成员列表适配器
 * 
 */
public class GroupMemberAdapter extends BaseAdapter {
	private Context mContext;
	private List<User> users;
	/**
	 * Held by reference. The caller changes it, and check marks follow on the next bind.
	 */
	private List<User> selectUsers;
	private boolean selectMode;

	public GroupMemberAdapter(Context context, List<User> users,
			List<User> selectUsers, boolean selectMode) {
		mContext = context;
		this.users = users;
		this.selectUsers = selectUsers;
		this.selectMode = selectMode;
	}

	public void refreshList(List<User> users) {
		this.users = users;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return users != null ? users.size() : 0;
	}

	@Override
	public User getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class Holder {
		ImageView isCheck;
		CircleImageView icon;
		TextView name, depatment, org;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		Holder holder = null;
		if (view == null) {
			holder = new Holder();
			view = View.inflate(mContext, R.layout.kim_item_group_member, null);
			holder.isCheck = (ImageView) view.findViewById(R.id.isCheck_img);
			holder.icon = (CircleImageView) view.findViewById(R.id.chat_room_iv);
			holder.name = (TextView) view.findViewById(R.id.chat_room_name);
			holder.depatment = (TextView) view.findViewById(R.id.chat_depart);
			holder.org = (TextView) view.findViewById(R.id.chat_name);

			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		User user = users.get(position);
		// 根据设置是否显示checkBox
		if (this.selectMode) {
			holder.isCheck.setVisibility(View.VISIBLE);
		}

		// The check image is set even outside select mode, and contains relies on User.equals.
		if (this.selectUsers.contains(user)) {
			holder.isCheck.setImageResource(R.drawable.ic_list_checked);
		} else {
			holder.isCheck.setImageResource(R.drawable.ic_list_unchecked);
		}

		holder.name.setText(user.getName());
		holder.depatment.setText(user.getDepartName());
		holder.org.setText(user.getLoginName());

		// 加载适配器数据
		if ("".equals(user.imgUrl) && holder.icon != null) {
			Bitmap bmp = BitmapFactory.decodeResource(this.mContext
					.getResources(), R.drawable.ic_touxiang);
			holder.icon.setImageBitmap(bmp);
		} else if (!"".equals(user.imgUrl)) {
			// The MD5 of base path plus imgUrl is both the memory cache key and the file name on
			// disk, so the two lookups refer to the same image.
			String fileName = MD5Util.encode(IMMsgCenter.empImgAddrPath
					+ user.imgUrl);
			String filePath = FilePathUtils.getIntance(
					this.mContext).getDefaultImageFilePath()
					+ "/" + fileName;
			Bitmap bmp = BitmapCache.getCache().get(fileName);
			// A recycled bitmap cannot be drawn, so it counts as a cache miss.
			if (bmp != null && !bmp.isRecycled()) {
				// 如果内存中有，就直接设置
				holder.icon.setImageBitmap(bmp);

			} else if (new File(filePath).exists()) {
				// 如果sd卡中有，就直接装载
				bmp = ImageUtil.getImage(mContext, filePath, 80, 80);
				// A file that exists but fails to decode falls back to the placeholder.
				if (bmp == null) {
					bmp = BitmapFactory.decodeResource(this.mContext
							.getResources(), R.drawable.ic_touxiang);
				}
				holder.icon.setImageBitmap(bmp);

			} else {
				// 如果以上都没有，就从网络上下载
				ImageUtil.setImage(holder.icon, IMMsgCenter.empImgAddrPath
						+ user.imgUrl, R.drawable.ic_touxiang,
						ImageUtil.IMAGE_TYPE.ME_HEAD);
			}
		}
		return view;
	}

}
