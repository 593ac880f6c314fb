/*
 * Turns a group's member list into cells of avatar and name. Sentinel users with id "add" or
 * "remove" render as the add and delete action icons. showDeleteView toggles a delete badge on
 * each ordinary member except the current HTTP user, and showGanapatiView marks one member id with
 * an extra badge; both redraw through notifyDataSetChanged. Tapping a delete badge passes the row
 * position to the RemoveMemberLisner from the constructor, which performs the actual removal.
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
import com.selvono.im.manager.RemoveMemberLisner;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.widget.CircleImageView;
import com.selvono.xsimple.hc.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;
import java.util.List;

/**
 * 群组信息成员列表适配器
 * 
 */
public class GroupInfoMemberAdapter extends BaseAdapter {
	private Context mContext;
	private List<User> mUsers;

	/**
	 * When true, each ordinary member other than the logged-in user shows a delete badge.
	 */
	private boolean showDelete = false;
	private RemoveMemberLisner mLisner;

	/**
	 * Id of the member that shows the ganapati badge. Only a member whose id equals this string
	 * matches.
	 */
	private String showGanapati_id = "";

	public GroupInfoMemberAdapter(Context context, List<User> users,
			RemoveMemberLisner lisner) {
		mContext = context;
		mUsers = users;

		mLisner = lisner;

	}

	@Override
	public int getCount() {
		return mUsers != null ? mUsers.size() : 0;
	}

	@Override
	public User getItem(int position) {
		return mUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHoler {
		CircleImageView icon;
		ImageView delete,ganapati;
		TextView name;
	}

	@Override
	public View getView(final int position, View view, ViewGroup arg2) {

		ViewHoler holder = null;

		if (view == null) {
			holder = new ViewHoler();
			view = View
					.inflate(mContext, R.layout.kim_item_group_info_member, null);
			holder.icon = (CircleImageView) view.findViewById(R.id.group_chat_item_icon);
			holder.delete = (ImageView) view.findViewById(R.id.group_chat_item_delete);
			holder.ganapati = (ImageView) view.findViewById(R.id.group_chat_item_ganapati);
			holder.name = (TextView) view.findViewById(R.id.group_chat_item_name);
			view.setTag(holder);
		} else {
			holder = (ViewHoler) view.getTag();
		}

		User user = getItem(position);

		// With an empty url the loader shows the options' image, which is how the add and remove
		// action icons are drawn.
		if ("add".equals(user.id)) {
			String imagUrl = "";
			ImageLoader.getInstance().displayImage(imagUrl, holder.icon,
					AppContext.getInstance().getOptions(R.drawable.bat_zengjia));
			holder.delete.setVisibility(View.GONE);
			holder.ganapati.setVisibility(View.GONE);
		} else if ("remove".equals(user.id)) {
			String imagUrl = "";
			ImageLoader.getInstance().displayImage(imagUrl, holder.icon,
					AppContext.getInstance().getOptions(R.drawable.ic_groupchat_delete));
			holder.delete.setVisibility(View.GONE);
			holder.ganapati.setVisibility(View.GONE);
		} else {
			// Compares against MsgSyncCenter's HTTP user so the current user is never offered for
			// removal. user.id must not be null here.
			if (!user.id.equals(MsgSyncCenter.getInstance(this.mContext)
					.getHttpUser()) && showDelete) {
				holder.delete.setVisibility(View.VISIBLE);
			} else {
				holder.delete.setVisibility(View.GONE);
			}
			
			if(user.id.equals(showGanapati_id)  ){
				holder.ganapati.setVisibility(View.VISIBLE);
			}else{
				holder.ganapati.setVisibility(View.GONE);
			}
			
			
			// 加载适配器数据
			String imagUrl =new StringBuilder(String.valueOf(IMMsgCenter.empImgAddrPath)).append("/uf/employee/photo/").append(user.id).append(".png").toString();
			ImageView imageView = holder.icon;
			ImageLoader.getInstance().displayImage(imagUrl, new ImageViewAware(imageView, false), AppContext
					.getInstance().getOptions());
		}
		
		// The listener is set again on every bind, so a recycled view reports its current
		// position. It is also attached on sentinel rows, where the badge is hidden.
		holder.delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mLisner.removeId(position);
			}
		});

		holder.name.setText(user.getName());
		
		

		return view;
	}

	public void showDeleteView(boolean show) {
		showDelete = show;
		notifyDataSetChanged();
	}
	
	public void showGanapatiView(String show_id) {
		showGanapati_id = show_id;
		notifyDataSetChanged();
	}

	/**
	 * Reports whether a file exists at the path. Any exception gives false.
	 */
	public boolean fileIsExists(String strFile) {
		boolean isFile = false;
		try {
			File f = new File(strFile);
			if (f.exists()) {
				isFile = true;
			} else {
				isFile = false;
			}
		} catch (Exception e) {
			isFile = false;
		}
		return isFile;
	}

}
