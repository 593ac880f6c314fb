/*
 * Lets the user browse storage folders, tick up to a set number of files and send their paths back
 * to the caller. Tapping a folder pushes the current path, the tapped row index and that row's
 * offset onto listPos, then shows the folder through a new FileAdapter. Back, from the toolbar or
 * the key, pops that entry to return to the parent folder at the same scroll position. Tapping a
 * file toggles it in listSelect, keeps totalSize as the sum of the selected files' lengths, and
 * shows the bottom bar only while something is selected.
 */
package com.selvono.im.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.activity.BaseActivity;
import com.selvono.im.util.FilePathUtils;
import com.selvono.im.util.Util;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 选取本机文件Activity
 * 
 * @ClassName: FileChooserActivity
 */
public class FileChooserActivity extends BaseActivity {

	private ListView lvFile;
	private FileAdapter adapter;
	private ActionBar bar;
	/**
	 * Folder being shown; when it equals DEFAULT_PATH the list holds the storage paths from
	 * FilePathUtils instead of a directory listing.
	 */
	private String curPath;
	/**
	 * Stack of parent folders, newest at index 0, with one entry per folder entered since the root
	 * list.
	 */
	private List<ItemPos> listPos;
	public static final String DEFAULT_PATH = "/storage";
	private TextView tvSize;
	private Button btnSend;
	/**
	 * Paths of ticked files in tap order, returned to the caller under the "files" extra with
	 * RESULT_OK.
	 */
	private ArrayList<String> listSelect;
	private long totalSize;
	/**
	 * Selection limit from the "max" intent extra, 5 if absent.
	 */
	private int max;
	public Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_file_chooser);
		mContext = FileChooserActivity.this;

		listPos = new ArrayList<ItemPos>();
		max = getIntent().getIntExtra("max", 5);
		listSelect = new ArrayList<String>();
		bar = (ActionBar) findViewById(R.id.im_actionbar);
		bar.setTitle(getResources().getString(R.string.txt_sd_card));
		// The root list has no parent, so the left back button stays hidden until a folder is
		// entered.
		bar.setLeftGongOrVisibility(View.GONE);
		bar.setLeftListenner(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		bar.setRightTxt("取消");
		
		bar.setRightListenner(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The bottom bar with size and send stays hidden until the first file is ticked.
		findViewById(R.id.rlayout_bottom).setVisibility(View.GONE);
		tvSize = (TextView) findViewById(R.id.tv_size);
		btnSend = (Button) findViewById(R.id.btn_send);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.putExtra("files", listSelect);
				setResult(RESULT_OK, it);
				finish();
			}
		});

		curPath = DEFAULT_PATH;
		lvFile = (ListView) findViewById(R.id.list_file);
		adapter = new FileAdapter(curPath);
		lvFile.setAdapter(adapter);
		lvFile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				FileAdapter.FileItem item = (FileAdapter.FileItem) adapter.getItem(pos);
				if (item != null) {
					String path = item.path;
					File f = new File(path);
					if (f.isDirectory()) {
						bar.setLeftGongOrVisibility(View.VISIBLE);
						bar.setTitle(f.getName());
						ItemPos ip = new ItemPos();
						ip.path = curPath;
						ip.pos = pos;
						// Top offset of the tapped row, used by setSelectionFromTop in goBack; for
						// example, entering row 7 at y 120 and coming back shows row 7 again 120
						// px from the top.
						ip.y = view.getY();
						// Inserting at 0 makes goBack remove the most recently entered parent
						// first.
						listPos.add(0, ip);
						curPath = item.path;
						adapter = new FileAdapter(curPath);
						lvFile.setAdapter(adapter);
					} else {
						if (listSelect.contains(item.path)) {
							listSelect.remove(item.path);
							totalSize -= f.length();
						} else {
							// The limit is checked only when adding, so unticking always works;
							// with max 5 and five ticked, a sixth tap shows a toast and changes
							// nothing.
							if (listSelect.size() >= max) {
								ToastUtil.showToast(ct, "最多选择" + max + "个文件");
								return;
							}
							listSelect.add(item.path);
							totalSize += f.length();
						}
						// Redraws the rows so the check icons match listSelect.
						adapter.notifyDataSetChanged();
						tvSize.setText(getResources().getString(
								R.string.txt_select)
								+ Util.formatFileLen(totalSize));
						if(listSelect.size()>0){
							findViewById(R.id.rlayout_bottom).setVisibility(View.VISIBLE);
							
						}else{
							findViewById(R.id.rlayout_bottom).setVisibility(View.GONE);
						}
						
						
					}
				}
			}
		});
	}

	/**
	 * An empty stack means the root list is showing, so back closes the activity without setting a
	 * result.
	 */
	private void goBack() {
		if (listPos.size() == 0) {
			finish();
		} else {
			ItemPos ip = listPos.remove(0);
			File f = new File(ip.path);
			// Going back to the root restores its title and hides the left button again.
			if(DEFAULT_PATH.equals(f.getPath())){
				bar.setLeftGongOrVisibility(View.GONE);
				bar.setTitle(getResources().getString(R.string.txt_sd_card));
			}else{
			bar.setTitle(f.getName());
			}
			curPath = f.getPath();
			adapter = new FileAdapter(curPath);
			lvFile.setAdapter(adapter);
			lvFile.setSelectionFromTop(ip.pos, (int) ip.y);
		}
	}

	class ItemPos {
		String path;
		int pos;
		float y;
	}

	class FileAdapter extends BaseAdapter {

		/**
		 * Builds the whole list once; a null path leaves it empty, and a folder whose listFiles
		 * returns null also ends empty and skips the sort.
		 */
		public FileAdapter(String curPath) {
			if (curPath != null) {
				if (DEFAULT_PATH.equals(curPath)) {
					FilePathUtils.getIntance(ct);
					List<String> listPaths = FilePathUtils.getExtSDCardPaths();
					for (String path : listPaths) {
						FileItem item = new FileItem();
						item.path = path;
						listFiles.add(item);
					}
				} else {
					File f = new File(curPath);
					File[] files = f.listFiles();
					if (files == null) {
						return;
					}
					for (File file : files) {
						FileItem item = new FileItem();
						item.path = file.getPath();
						listFiles.add(item);
					}
				}
				Collections.sort(listFiles);
			}
		}

		@Override
		public int getCount() {
			return listFiles.size();
		}

		@Override
		public Object getItem(int arg0) {
			return listFiles.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.kim_item_file_chooser, null);
				holder = new Holder();
				convertView.setTag(holder);
				holder.ivIcon = (ImageView) convertView
						.findViewById(R.id.file_icon);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.file_name);
				holder.ivFlag = (ImageView) convertView
						.findViewById(R.id.file_flag_icon);
				holder.vTop = convertView.findViewById(R.id.top_div);
				holder.vBottom = convertView.findViewById(R.id.bottom_div);
			} else {
				holder = (Holder) convertView.getTag();
			}
			FileItem item = (FileItem) getItem(position);
			if (holder != null) {
				//头部
				if(position==0){
					holder.vTop.setVisibility(View.GONE);
				}else{
					holder.vTop.setVisibility(View.VISIBLE);
				}
				//分割线
				if(getCount()-1==position){
					holder.vBottom.setVisibility(View.VISIBLE);
				}else{
					holder.vBottom.setVisibility(View.GONE);	
				}
				if (item != null) {
					File file = new File(item.path);
					// Folders get a forward arrow; files get a checked or unchecked flag depending
					// on whether listSelect holds their path.
					if (file.isDirectory()) {
						holder.ivIcon.setImageResource(R.drawable.ic_list_file_type);
						holder.tvName.setText(file.getName());
						holder.ivFlag.setImageResource(R.drawable.ic_list_go);
					} else {
						String filePath = file.getName();
						holder.ivIcon.setImageResource(FilePathUtils.getFileIcon(filePath));
						holder.tvName.setText(file.getName());
						if (listSelect.contains(file.getAbsolutePath())) {
							holder.ivFlag
									.setImageResource(R.drawable.ic_list_checked);
						} else {
							holder.ivFlag
									.setImageResource(R.drawable.ic_list_unchecked);
						}
					}
				}
			}
			return convertView;
		}

		/**
		 * Orders folders before files and then by name with case-sensitive String.compareTo; for
		 * example, folder "b" sorts before file "a.txt", and "B" sorts before "a".
		 */
		class FileItem implements Comparable<FileItem> {

			@Override
			public int compareTo(FileItem another) {
				File fileCur = new File(path);
				File fileP = new File(another.path);
				if (fileCur.isDirectory()) {
					if (fileP.isFile()) {
						return -1;
					}
					return fileCur.getName().compareTo(fileP.getName());
				} else {
					if (fileP.isDirectory()) {
						return 1;
					}
					return fileCur.getName().compareTo(fileP.getName());
				}
			}

			String path;
		}

		class Holder {
			ImageView ivIcon;
			TextView tvName;
			ImageView ivFlag;
			View vTop;
			View vBottom;
		}

		/**
		 * Filled only in the constructor; changing folders replaces the adapter instead of
		 * changing this list.
		 */
		List<FileItem> listFiles = new ArrayList<FileItem>();
	}

	/**
	 * Sends the back key to goBack so it climbs one folder level instead of leaving at once; other
	 * keys keep the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goBack();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

}
