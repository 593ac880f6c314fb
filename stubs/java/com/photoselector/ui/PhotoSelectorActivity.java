// Stand-in for the PhotoSelector library's picker screen, written from its callers: shows the
// device's pictures from the media store, newest first; taps mark and unmark them, and OK returns
// "photos" (a Serializable list of PhotoModel, in the order picked) and "isOriginal" (the
// original-picture box).
package com.photoselector.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.photoselector.R;
import com.photoselector.model.PhotoModel;

import java.util.ArrayList;
import java.util.List;

public class PhotoSelectorActivity extends Activity {
	private final List<String> all = new ArrayList<String>();
	private final ArrayList<PhotoModel> picked = new ArrayList<PhotoModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoselector_activity);
		Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		while (c != null && c.moveToNext()) {
			all.add(c.getString(0));
		}
		if (c != null) {
			c.close();
		}
		final int size = getResources().getDisplayMetrics().widthPixels / 3;
		final BaseAdapter adapter = new BaseAdapter() {
			public int getCount() {
				return all.size();
			}

			public Object getItem(int position) {
				return all.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView image = (ImageView) convertView;
				if (image == null) {
					image = new ImageView(PhotoSelectorActivity.this);
					image.setLayoutParams(new AbsListView.LayoutParams(size, size));
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);
					image.setPadding(6, 6, 6, 6);
				}
				ImageLoader.getInstance().displayImage("file://" + all.get(position), image);
				image.setBackgroundColor(indexOf(all.get(position)) >= 0 ? 0xFF1E6FD9 : 0);
				return image;
			}
		};
		GridView grid = (GridView) findViewById(R.id.photoselector_grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int i = indexOf(all.get(position));
				if (i >= 0) {
					picked.remove(i);
				} else {
					picked.add(new PhotoModel(all.get(position)));
				}
				adapter.notifyDataSetChanged();
			}
		});
		findViewById(R.id.photoselector_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("photos", picked);
				data.putExtra("isOriginal", ((CheckBox) findViewById(R.id.photoselector_original)).isChecked());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	private int indexOf(String path) {
		for (int i = 0; i < picked.size(); i++) {
			if (picked.get(i).getOriginalPath().equals(path)) {
				return i;
			}
		}
		return -1;
	}
}
