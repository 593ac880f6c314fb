/*
 * Displays a text file read whole into memory and decoded as UTF-8, under the title from the
 * "title" extra. Bytes are copied in 4 KB chunks into a buffer and decoded only at the end, so a
 * multi-byte character split across two reads still decodes correctly. Any read failure is logged
 * and shown as a toast, leaving the content view empty.
 */
package com.selvono.access.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.selvono.activity.BaseActivity;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.selvono.xsimple.hc.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * TXT阅读器：标题为title，显示path文件的文字（UTF-8）
 */
public class AccessLookTXTActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_access_look_txt);
		((ActionBar) findViewById(R.id.actionbar)).setTitle(getIntent().getStringExtra("title"));
		try {
			FileInputStream in = new FileInputStream(getIntent().getStringExtra("path"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				for (int len; (len = in.read(buffer)) != -1;) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			((TextView) findViewById(R.id.access_content)).setText(out.toString("UTF-8"));
		} catch (IOException e) {
			LogUtil.exception(e);
			ToastUtil.showToast(this, R.string.access_open_fail);
		}
	}
}
