/*
 * Turns a list of ContactItem wrappers, each a User plus a checked flag, into address-book rows
 * that show the user's name and a remotely loaded avatar. A check icon appears only in select
 * mode. The list is held by reference, so a caller that toggles isCheck must redraw afterwards,
 * either all rows through notifyDataSetChanged and getView or one bound row through getSigleView.
 * getPositionForSection lets a fast-scroll index jump to the first user whose catelog starts with
 * a given letter.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.im.entity.User;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.utils.LogUtil;
import com.selvono.xsimple.hc.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;
import java.util.List;

public class ChooseMembersAdapter extends BaseAdapter implements SectionIndexer {

	private Context mContext;
	private List<ContactItem> mUsers;
	/**
	 * When true, every row shows a check icon that mirrors its item's isCheck. When false, the
	 * icon is gone.
	 */
	private boolean selectModel;

	public ChooseMembersAdapter(Context context, List<ContactItem> users, boolean selectModel) {
		mContext = context;
		mUsers = users;
		this.selectModel = selectModel;
	}
	
	/**
	 * Swaps in a new list reference and redraws. Passing null gives an empty list, because
	 * getCount treats null as zero.
	 */
	public void refreshList(List<ContactItem> users){
		mUsers = users;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mUsers != null ? mUsers.size() : 0;
	}

	@Override
	public ContactItem getItem(int position) {
		return mUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Pairs a user with a mutable selection flag that is read again on every bind.
	 */
	public static class ContactItem{
		public ContactItem(User user,boolean isCheck) {
			this.user = user;
			this.isCheck = isCheck;
		}
		public User user;
		public boolean isCheck;
	}


	
	/**
	 * Repaints only the check icon of a row. It reads the Holder from the view's tag, so the view
	 * must be one that getView has already inflated and tagged.
	 */
	public View getSigleView(final int position, View view, ViewGroup arg2){
		Holder holder = (Holder) view.getTag();
		if(mUsers.get(position).isCheck){
			holder.ivCheck.setBackgroundResource(R.drawable.ic_list_checked);
		}else{
			holder.ivCheck.setBackgroundResource(R.drawable.ic_list_unchecked);
			
		}
		return view;
	}
	
	
	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		Holder holder = null;
		// The first time a row is made, its child lookups are cached in a Holder stored as the
		// view's tag. Recycled views reuse that Holder.
		if (view == null) {
			holder = new Holder();
			view = View.inflate(mContext, R.layout.kim_item_address_book, null);
			holder.ivCheck = (ImageView) view.findViewById(R.id.chat_ischeck_iv);
			holder.txtCatalog = (TextView) view
					.findViewById(R.id.chat_room_catalog);
			holder.icon = (ImageView) view.findViewById(R.id.chat_room_iv);
			holder.name = (TextView) view.findViewById(R.id.chat_room_name);
			holder.available = (TextView) view
					.findViewById(R.id.chat_available_tv);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		User user = mUsers.get(position).user;
		//根据设置是否显示checkBox
		if (this.selectModel) {
			holder.ivCheck.setVisibility(View.VISIBLE);
			if (mUsers.get(position).isCheck) {
				holder.ivCheck
						.setBackgroundResource(R.drawable.ic_list_checked);
			} else {
				holder.ivCheck
						.setBackgroundResource(R.drawable.ic_list_unchecked);
			}
		} else {
			holder.ivCheck.setVisibility(View.GONE);
			holder.available.setVisibility(View.VISIBLE);
		}
		String namestr = user.getName();
		// Runs after either branch above, so the availability label ends up hidden on every row.
		holder.available.setVisibility(View.GONE);
		holder.name.setText(namestr);
		holder.txtCatalog.setVisibility(View.GONE);
		
		// The avatar URL is the shared image base path with the user's imgUrl appended directly,
		// with no separator added.
		String imagUrl = new StringBuilder(String.valueOf(IMMsgCenter.empImgAddrPath)).append(user.imgUrl).toString();
		ImageView imageView = holder.icon;
		// With the false flag, ImageViewAware does not check the view's actual size while
		// measuring.
		ImageLoader.getInstance().displayImage(imagUrl, new ImageViewAware(imageView, false), AppContext
				.getInstance().getOptions());

		return view;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int section) {
		// Returns the index of the first item whose catelog, upper-cased, starts with the char
		// equal to section. For example, section 65 matches 'A'. It returns -1 when nothing
		// matches and 0 when the list is null. An item with a null or empty catelog throws inside
		// the try; it is logged and skipped.
		if(mUsers!=null){
			for (int i = 0; i < mUsers.size(); i++) {
				try {
					String l = mUsers.get(i).user.catelog;
					char firstChar = l.toUpperCase().charAt(0);
					if (firstChar == section) {
						return i;
					}
				} catch (Exception e) {
					LogUtil.exception(e);
				}
			}
			return -1;
		}
		else{
			return 0;
		}
		
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	class Holder {
		ImageView ivCheck,icon;
		TextView txtCatalog;
		TextView name, available;
	}
	
	
	/**
	 * Reports whether a file exists at the path. Any exception, such as the NullPointerException
	 * from a null path, gives false.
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
