/*
 * Lists the files in the download folder, each with a thumbnail or a generic icon, its name and a
 * formatted size, and opens a tapped file through AccessInstance. files and infos are filled in
 * the same loop in the same order, so one list position indexes both.
 */
package com.selvono.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvono.access.AccessInstance;
import com.selvono.adapter.FileAdapter;
import com.selvono.entity.FileInfo;
import com.selvono.network.utils.FilePathUtils;
import com.selvono.utils.Util;
import com.selvono.widget.ActionBar;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的下载：列出当前用户下载目录中的文件，点击打开
 */
public class DownLoadActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("我的下载");

		// 下载目录按登录用户区分；未下载完的".cache"文件不列出
		final List<File> files = new ArrayList<File>();
		List<FileInfo> infos = new ArrayList<FileInfo>();
		Bitmap fileIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_list_file_type);
		// listFiles gives null when the folder is missing, and the loop condition treats that as
		// an empty folder.
		File[] all = new File(FilePathUtils.getDefaultFilePath(ct)).listFiles();
		for (int i = 0; all != null && i < all.length; i++) {
			File file = all[i];
			if (file.isFile() && !file.getName().endsWith(".cache")) {
				// 图片显示缩略图，其他文件显示文件图标
				Bitmap bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(file.getPath()), 96, 96);
				files.add(file);
				// A non-image decodes to null, and extractThumbnail then returns null, so the
				// generic icon is used. Images are decoded in full on the main thread before being
				// cut to 96×96.
				infos.add(new FileInfo(bitmap != null ? bitmap : fileIcon, file.getName(), Util.formatFileLen(file.length())));
			}
		}
		ListView listView = (ListView) findViewById(R.id.download_list);
		listView.setAdapter(new FileAdapter(ct, infos));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AccessInstance.getInstance(ct).openFile(files.get(position));
			}
		});
	}
}
