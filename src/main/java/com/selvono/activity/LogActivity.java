/*
 * Shows stored log entries in a list, filtered by a minimum level and a tag substring, both kept
 * in preferences and read when the activity is created. Whenever either setting changes, refresh
 * reloads the list from LogDao. A receiver registered through Util.registerLocalReceiver appends
 * live entries that pass the same level and tag test. Tapping a row shows its message, formatted
 * as JSON, in an overlay text view, which the back key or the left action-bar button hides before
 * the activity can finish. Upload copies the log database to a named file and sends that copy;
 * clear empties both the store and the list.
 */
package com.selvono.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.adapter.LogAdapter;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.LogDao;
import com.selvono.data.db.LogDao.LogItem;
import com.selvono.network.manager.UploadUtil;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.JsonFormatUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.widget.ActionBar;
import com.selvono.widget.SystemBarTintManager;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogActivity extends BaseActivity {
	private ListView lv;
	private LogAdapter adapter;
	private List<LogItem> datas;
	private int level;
	private ActionBar bar;
	private String filter;
	/**
	 * Adds a live entry only if its level is at least the current level and its tag contains the
	 * filter. With an empty filter every tag passes, since contains("") is true. For example, at
	 * level Log.WARN an intent carrying Log.INFO is dropped. A missing time falls back to the
	 * current time.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PubConstant.ACTION_NEW_LOG.equals(action)) {
				int l = intent.getIntExtra("level", Log.VERBOSE);
				String tag = intent.getStringExtra("tag");
				if (l >= level && tag.contains(filter)) {
					long dt = intent.getLongExtra("time", new Date().getTime());
					String msg = intent.getStringExtra("msg");
					datas.add(new LogItem(l, dt, tag, msg));
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);
		// Both fields must be set before initActionbar, which builds the title from filter, and
		// before initView, whose refresh uses both.
		level = PreferenceUtils.getInstance().getInt("log_level", Log.VERBOSE);
		filter = PreferenceUtils.getInstance().getString("log_filter", "");
		initActionbar();
		initView();
		setTintBar();

		// This local variable shadows the filter field, so the saved text filter stays unchanged.
		IntentFilter filter = new IntentFilter();
		filter.addAction(PubConstant.ACTION_NEW_LOG);
		Util.registerLocalReceiver(this, receiver, filter);
	}
	
	@SuppressLint("NewApi")
	private void initActionbar(){
		bar = (ActionBar) findViewById(R.id.actionbar);
		bar.setLeftListenner(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		if(!filter.isEmpty()){
			bar.setTitle("日志("+filter+")");
		}else{
			bar.setTitle("日志");
		}
		
		bar.setRightImage(R.drawable.ic_navbar_side);
		bar.setRightListenner(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showLevelDlg();
			}
		});
		
		// Tapping the title edits the filter. OK trims the text, retitles the bar, saves it under
		// log_filter and reloads. Cancel only hides the keyboard.
		findViewById(R.id.actionbar_title).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final EditText edt = new EditText(ct);
				edt.setText(filter);
				new AlertDialog.Builder(ct).setTitle("过滤器").setView(edt).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
						filter = edt.getText().toString().trim();
						if(!filter.isEmpty()){
							bar.setTitle("日志("+filter+")");
						}else{
							bar.setTitle("日志");
						}
						PreferenceUtils.getInstance().putString("log_filter", filter);
						refresh();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
					}
				}).show();
			}
		});
	}
	
	/**
	 * Turns the stored level into the preselected dialog index. Log.VERBOSE, or any unmatched
	 * value, stays at 0. For example, Log.WARN gives 3, so "w" is checked. A pick applies the
	 * level, saves it and reloads at once.
	 */
	private void showLevelDlg(){
		int l = 0;
		switch (level) {
		case Log.DEBUG:
			l = 1;
			break;
		case Log.INFO:
			l = 2;
			break;
		case Log.WARN:
			l = 3;
			break;
		case Log.ERROR:
			l = 4;
			break;
		}
		new AlertDialog.Builder(ct).setTitle("选择日志级别").setSingleChoiceItems(
				new String[] { "v", "d", "i", "w", "e" }, l, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							level = Log.VERBOSE;
							break;
						case 1:
							level = Log.DEBUG;
							break;
						case 2:
							level = Log.INFO;
							break;
						case 3:
							level = Log.WARN;
							break;
						case 4:
							level = Log.ERROR;
							break;
						}
						PreferenceUtils.getInstance().putInt("log_level", level);
						refresh();
					}
				}).show();
	}
	
	private void initView() {
		lv = (ListView) findViewById(R.id.lv_log);
		datas = new ArrayList<LogItem>();
		adapter = new LogAdapter(ct, datas);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// tv is assigned just below, before any row can be tapped. The position indexes
				// datas directly because the adapter shows that same list.
				tv.setVisibility(View.VISIBLE);
				tv.setText(JsonFormatUtil.formatJson(datas.get(arg2).msg));
				tv.scrollTo(0, 0);
			}
		});
		tv = (TextView) findViewById(R.id.tv_log);
		tv.setMovementMethod(new ScrollingMovementMethod());

		findViewById(R.id.tv_upload).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(ct).setTitle("提示").setMessage("日志将上传到服务器").setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						uploadLog();
					}
				}).setNegativeButton("取消", null).show();
			}
		});

		findViewById(R.id.tv_clear).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(ct).setTitle("提示").setMessage("日志将清空").setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						clear();
					}
				}).setNegativeButton("取消", null).show();
			}
		});
		refresh();
	}
	
	/**
	 * Replaces the contents of datas in place rather than building a new list, because the adapter
	 * holds this exact instance from initView.
	 */
	private void refresh(){
		datas.clear();
		datas.addAll(new LogDao(ct).load(level, filter));
		adapter.notifyDataSetChanged();
		// The jump to the last row is posted 100 ms later, so it runs after the change
		// notification has been handled.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// scroll to the last entry
				lv.setSelection(lv.getCount() - 1);
			}
		}, 100);
	}

	/**
	 * Uploads a copy of log.db, not the live database file. The log_upload_key preference, when
	 * set, replaces the default address. Only a server response is shown, as a toast; errors and
	 * progress reports are ignored.
	 */
	private void uploadLog() {
		String filePath = ct.getDatabasePath("log.db").getPath();
		filePath = copy(filePath);
		String RequestURL = PreferenceUtils.getInstance().getString("log_upload_key", "http://upload.example/cloud/client/mobileFileManager");
		UploadUtil.getInstance(ct).uploadFileByForm(filePath, RequestURL, null, new UploadUtil.NetUploadListenner() {
			
			@Override
			public void responseResult(String json) {
				ToastUtil.showToast(ct, json);
			}
			
			@Override
			public void responseException(String errorMsg) {
			}
			
			@Override
			public void progress(String filePath, int progress) {
			}
			
			@Override
			public void begin(String filePath, int allSize) {
				
			}
		}, true, "正在上传");
	}

	private void clear() {
		// Deletes the stored rows first, then empties the in-memory list so the screen matches.
		new LogDao(ct).clear();
		datas.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Copies the file at filePath to the default file path, naming it package-save_name-device
	 * id.log.db. Any old copy is deleted first, so the append-mode stream starts from an empty
	 * file and the result equals an overwrite. The copy runs in 400 KB chunks. Exceptions are only
	 * logged, and the target path is returned even if the copy failed.
	 */
	private String copy(String filePath) {
		File temp = new File(filePath);
		if (!temp.exists()) {
			temp.mkdirs();
		}
		String fileName = ct.getPackageName() + "-" + PreferenceUtils.getInstance().getString("save_name", "") + "-" + Util.getDevId(ct) + ".log.db";
		String localFilePath = FilePathUtils.getDefaultFilePath() + "/" + fileName;
		File file = new File(localFilePath);
		if (file.exists()) {
			file.delete();
		}
		InputStream is = null;
		FileOutputStream os = null;
		try {
			file.createNewFile();
			is = new FileInputStream(new File(filePath));
			os = new FileOutputStream(file, true);
			int count = 0;
			byte[] buffer = new byte[1024 * 400];
			while ((count = is.read(buffer)) > 0) {
				os.write(buffer, 0, count);
			}
			os.close();
			is.close();
		} catch (Exception e) {
			Log.w("Exception", "", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
		return localFilePath;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Overlay that shows one full message; its visibility decides what back does.
	 */
	private TextView tv;

	/**
	 * When the overlay is open, back only closes it; otherwise it finishes the activity.
	 */
	private void goBack() {
		if (tv.getVisibility() == View.VISIBLE) {
			tv.setVisibility(View.GONE);
		} else {
			finish();
		}
	}

	/**
	 * The back key is always consumed here, so it never reaches the default handling; other keys
	 * pass through.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			consume = true;
		} else {
			consume = super.onKeyDown(keyCode, event);
		}
		return consume;
	}
	
	/**
	 * Makes the status and navigation bars translucent, then tints both with the action-bar color.
	 */
	private void setTintBar() {
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);// 透明状态栏
		window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);// 透明导航栏
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setTintColor(ct.getResources().getColor(R.color.activity_actionbar));
	}
}
