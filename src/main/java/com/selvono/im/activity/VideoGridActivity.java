/*
 * Reads every video path and duration from the media store once, in onCreate, into two parallel
 * lists and shows them behind a fixed record cell, so grid position n maps to list index n - 1.
 * Tapping a video and getting a recording back both end in back, which returns the choice and
 * closes the screen.
 */
package com.selvono.im.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.activity.BaseActivity;
import com.selvono.utils.ListImageCache;
import com.selvono.widget.ActionBar;
import com.selvono.xsimple.hc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择要发送的视频：第一格拍摄短视频（ShortVideoRecorderActivity），其余为本机视频，最新的在前。
 * 选中后以RESULT_OK返回"path"（文件路径）和"dur"（时长，毫秒）。
 */
public class VideoGridActivity extends BaseActivity {
	private static final int CODE_RECORD = 1;
	/**
	 * paths and durations share indexes; both are filled in the same loop and are not changed
	 * afterwards.
	 */
	private List<String> paths = new ArrayList<String>();
	private List<Long> durations = new ArrayList<Long>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_video_grid);
		ActionBar bar = (ActionBar) findViewById(R.id.im_actionbar);
		bar.setTitle("视频");
		bar.setLeftListenner(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Only the DATA and DURATION columns are fetched, so the loop reads them as columns 0 and
		// 1.
		Cursor c = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION }, null, null,
				MediaStore.Video.Media.DATE_ADDED + " DESC");
		// A null cursor leaves both lists empty, and the grid then shows only the record cell.
		while (c != null && c.moveToNext()) {
			paths.add(c.getString(0));
			durations.add(c.getLong(1));
		}
		if (c != null) {
			c.close();
		}
		GridView grid = (GridView) findViewById(R.id.gridview);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				// The extra cell is the record cell, which is why every data access below uses
				// position - 1.
				return paths.size() + 1;
			}

			@Override
			public Object getItem(int position) {
				return position == 0 ? null : paths.get(position - 1);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(ct, R.layout.kim_item_grid_image, null);
				}
				ImageView image = (ImageView) convertView.findViewById(R.id.image);
				TextView text = (TextView) convertView.findViewById(R.id.grid_item_text);
				if (position == 0) {
					image.setImageResource(R.drawable.ic_con_open_more_video);
					text.setText("拍摄");
				} else {
					String path = paths.get(position - 1);
					// Thumbnails are cached by path so that a frame is not decoded again on every
					// bind; a null thumbnail is not cached and is tried again on the next bind.
					Bitmap thumb = ListImageCache.getCache().get(path);
					if (thumb == null) {
						thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
						if (thumb != null) {
							ListImageCache.getCache().put(path, thumb);
						}
					}
					image.setImageBitmap(thumb);
					// The duration is in milliseconds: 125000 gives 125 seconds and the label
					// 02:05.
					long seconds = durations.get(position - 1) / 1000;
					text.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
				}
				// Both branches fill the label, so it is shown for every cell.
				text.setVisibility(View.VISIBLE);
				return convertView;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					startActivityForResult(new Intent(ct, ShortVideoRecorderActivity.class), CODE_RECORD);
				} else {
					back(paths.get(position - 1), durations.get(position - 1));
				}
			}
		});
	}

	/**
	 * 拍摄结果只带媒体库的uri，由它查出文件路径
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful recording that came back with data is handled; a cancelled one leaves
		// this screen open for another choice.
		if (requestCode == CODE_RECORD && resultCode == RESULT_OK && data != null) {
			Uri uri = data.getParcelableExtra("uri");
			Cursor c = uri == null ? null : getContentResolver().query(uri,
					new String[] { MediaStore.Video.Media.DATA }, null, null, null);
			if (c != null && c.moveToFirst()) {
				// The duration comes from the recorder's own "dur" extra and is 0 when that extra
				// is absent.
				back(c.getString(0), data.getLongExtra("dur", 0));
			}
			if (c != null) {
				c.close();
			}
		}
	}

	private void back(String path, long duration) {
		Intent data = new Intent();
		data.putExtra("path", path);
		data.putExtra("dur", duration);
		setResult(RESULT_OK, data);
		finish();
	}
}
