/*
 * Lists the entry names inside the zip archive given by the "path" extra, titled with the
 * archive's file name. Names are collected while the archive is open and the adapter is set
 * afterwards. An unreadable archive therefore shows an empty list alongside the failure toast.
 */
package com.selvono.access.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selvono.activity.BaseActivity;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * ZIP查看：列出path压缩包内的文件
 */
public class AccessLookZipActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_access_look_zip);
		File file = new File(getIntent().getStringExtra("path"));
		((ActionBar) findViewById(R.id.actionbar)).setTitle(file.getName());
		List<String> names = new ArrayList<String>();
		try {
			ZipFile zipFile = new ZipFile(file);
			try {
				for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
					// Directory entries are listed too, with names exactly as stored in the
					// archive, so a folder appears as its path ending in a slash.
					names.add(entries.nextElement().getName());
				}
			} finally {
				zipFile.close();
			}
		} catch (IOException e) {
			LogUtil.exception(e);
			ToastUtil.showToast(this, R.string.access_open_fail);
		}
		((ListView) findViewById(R.id.access_list)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}
}
