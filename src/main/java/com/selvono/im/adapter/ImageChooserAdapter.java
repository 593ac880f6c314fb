/*
 * Scans each folder path on every bind: its files are listed, picture files are counted with
 * FilePathUtils.isPicture, and the first one found becomes the cover shown through Universal Image
 * Loader.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.im.util.FilePathUtils;
import com.selvono.xsimple.hc.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

/**
 * 图片文件夹列表：第一张图片作封面，文件夹名后跟图片张数。
 */
public class ImageChooserAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> mFolders;

	public ImageChooserAdapter(Context context, List<String> folders, ListView listView) {
		mContext = context;
		mFolders = folders;
	}

	@Override
	public int getCount() {
		return null != mFolders ? mFolders.size() : 0;
	}

	@Override
	public String getItem(int position) {
		return mFolders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.kim_item_file_chooser, null);
		}
		File folder = new File(getItem(position));
		// listFiles gives null when the path is not a readable directory, and the loop guard then
		// leaves the count at 0.
		File[] files = folder.listFiles();
		String cover = null;
		int count = 0;
		for (int i = 0; files != null && i < files.length; i++) {
			if (FilePathUtils.isPicture(files[i])) {
				// The cover is the first picture in listFiles order, which the platform does not
				// sort, so the cover chosen can differ between devices.
				if (cover == null) {
					cover = files[i].getAbsolutePath();
				}
				count++;
			}
		}
		ImageLoader.getInstance().displayImage("file://" + cover,
				(ImageView) convertView.findViewById(R.id.file_icon));
		((TextView) convertView.findViewById(R.id.file_name)).setText(folder.getName() + "(" + count + ")");
		((ImageView) convertView.findViewById(R.id.file_flag_icon)).setImageResource(R.drawable.ic_list_go);
		return convertView;
	}
}
