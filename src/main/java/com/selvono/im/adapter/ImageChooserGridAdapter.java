/*
 * Shows ImageItem entries owned by the caller, loading each one's local file into the cell image
 * and reading its isSelected flag on every bind.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.selvono.xsimple.hc.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 一个文件夹内的图片网格，选中的图片显示勾选标记。
 */
public class ImageChooserGridAdapter extends BaseAdapter {
	private Context mContext;
	private List<ImageItem> mItems;

	public ImageChooserGridAdapter(Context context, List<ImageItem> items, GridView gridView) {
		mContext = context;
		mItems = items;
	}

	@Override
	public int getCount() {
		return null != mItems ? mItems.size() : 0;
	}

	@Override
	public ImageItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.kim_item_grid_image, null);
		}
		ImageItem item = getItem(position);
		ImageLoader.getInstance().displayImage("file://" + item.imagePath,
				(ImageView) convertView.findViewById(R.id.image));
		// The flag is read here, not stored, so a caller that toggles isSelected must call
		// notifyDataSetChanged to change the mark; GONE keeps a recycled cell from showing an old
		// mark.
		convertView.findViewById(R.id.grid_item_check).setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
		return convertView;
	}

	/**
	 * Cell model with public fields, written directly by the code that builds or toggles the
	 * selection.
	 */
	public static class ImageItem {
		public String imagePath;
		public boolean isSelected;

		public String getImagePath() {
			return imagePath;
		}
	}
}
