/*
 * Drives the login screen: it restores the saved user name and password from preferences, sends
 * the entered credentials through LoginUtil, and on success stores the account in UserDao and
 * preferences before opening the main screen. A dropdown of saved accounts is loaded from UserDao
 * on a background thread and shown by attaching an inflated view under the name field, with isShow
 * tracking whether it is attached. A local broadcast receiver clears or refills the password and
 * handles a language switch by restarting the activity. onCreate must run initView before initData
 * and initPopuWindow, because both rely on mContext and the views that initView sets.
 */
package com.selvono.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.adapter.SelAdapter;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.AccountDao;
import com.selvono.data.db.UserDao;
import com.selvono.entity.UASel;
import com.selvono.msgsync.ServiceManager;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.AppManager;
import com.selvono.utils.CommonUtils;
import com.selvono.utils.LogUtil;
import com.selvono.utils.LoginUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.widget.ProgressDialog;
import com.selvono.widget.SystemBarTintManager;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener{


	/**
	 * Two entries, a fixed host followed by a localized manual-input label; the label is read
	 * through AppContext when the class is first loaded.
	 */
	private final static String[] LOGIN_HOSTS = {
			"test.server.example:9004",
			AppContext.getInstance().getResources().getString(R.string.txt_manual_input)};

	private RequestTask mRequestTask = null;
	private ProgressDialog mProgressDialog = null;

	private Context mContext;
	private UserDao mUserDao = null;
	private EditText mPwdEt;
	private Button mLoginBT;
	private CheckBox mSavePwdBox; 
	private EditText mNameEt;
	private TextView forgetPwd;	
	private TextView regest;
	private TextView tvCancel;
	private LinearLayout mNameLayout;

	private PopupWindow mPopupWindow = null;
	private LinearLayout mNameparentLayout;
	private SelAdapter mSelAdapter = null;

	/**
	 * Backing list for mSelAdapter; selectAccount refills it on the UI thread and then notifies
	 * the adapter.
	 */
	private List<UASel> mUASels = new ArrayList<UASel>();
	private String mUserName;
	private String mUserPwd;
	private Thread mThread = null;
	/**
	 * True while the account dropdown view v is attached to mNameparentLayout; every add and
	 * remove of v updates it.
	 */
	private boolean isShow = false;

	private ListView listView;
	/**
	 * Inflated account dropdown layout, attached to and detached from mNameparentLayout rather
	 * than shown in a popup.
	 */
	private View v;
	private AccountDao mAccountDao = null;
	/**
	 * Mirrors the save-password checkbox; read by login to decide whether the password is stored.
	 */
	public boolean isSavePwd;
	/**
	 * Intent extra; when non-null the cancel text is relabeled and opens WelcomeActivity instead
	 * of finishing.
	 */
	String islogin ;
	/**
	 * Time of the previous logo tap in milliseconds, used with clickCount for the debug-logging
	 * gesture.
	 */
	private long lastClickTitle=0;

	private int clickCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Locks the screen to portrait.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);



		setContentView(R.layout.activity_login);
		initView();
		setTintBar();
		initPopuWindow();
		initData();
		initReceiver();
	}

	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(PubConstant.CLEAR_LOGIN_PWD);
		filter.addAction(PubConstant.REFRESH_LOGIN_PWD);
		filter.addAction("chanage_language");
		// Registered through Util's local broadcast helper, so only broadcasts sent the same way
		// reach this receiver.
		Util.registerLocalReceiver(this, receiver, filter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Clears the password field, unchecks saving, drops both saved-login preferences and
			// clears the stored password for mUserName in the database.
			if (PubConstant.CLEAR_LOGIN_PWD.equals(action)) {
				mPwdEt.setText("");
				mSavePwdBox.setChecked(false);
				PreferenceUtils.getInstance().remove("is_save_account");
				PreferenceUtils.getInstance().remove("save_pwd");
				mUserDao.clearPwd(mUserName);
			} else if (PubConstant.REFRESH_LOGIN_PWD.equals(action)) {
				mPwdEt.setText(intent.getStringExtra("newPwd"));
			}else if("chanage_language".equals(action)) {
				// A missing id reads as 0, which switchLanguage treats as follow-the-system.
				int id=intent.getIntExtra("id",0);
				switchLanguage(id);
				// Restarts this activity so the layout is inflated again under the new locale.
				refresh();

			}
		}
	};

	private void initData() {
		mUserDao = new UserDao(mContext);
		mAccountDao = new AccountDao(mContext);
		islogin = getIntent().getStringExtra("islogin");
		// Stores the extra even when null; a successful login removes this key again.
		PreferenceUtils.getInstance().putString("isOut",islogin);
		if(islogin!=null){
			tvCancel.setText("游客登录");
		}
	}


	private void initView() {
		mContext = this;

		AppManager.getAppManager().addActivity(this);
		mNameLayout = (LinearLayout) findViewById(R.id.login_text_area);
		mNameparentLayout = (LinearLayout) findViewById(R.id.editnamelayout);
		mNameEt = (EditText) findViewById(R.id.text_user);
		mPwdEt = (EditText) findViewById(R.id.text_pwd);
		forgetPwd = (TextView) findViewById(R.id.is_forget_pwd);
		regest = (TextView) findViewById(R.id.login_register);
		tvCancel = (TextView)findViewById(R.id.login_cancel);
		mSavePwdBox = (CheckBox) findViewById(R.id.is_save_pwd);
		// mRequestTask is still null here, so the dialog is created without a task.
		mProgressDialog = ProgressDialog.createDialog(mContext, mRequestTask, false);

		mSavePwdBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				isSavePwd = isChecked;
			}
		});

		mNameEt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (isShow) {
					mNameparentLayout.removeView(v);
					isShow = false;
				}

			}
		});

		mNameEt.addTextChangedListener(new TextWatcher() {

			private CharSequence temp;


			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

				// Kept so afterTextChanged can see the new text; onTextChanged always runs before
				// afterTextChanged.
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Emptying the user name also empties the password, so a saved password never
				// stays beside a blank name.
				if(temp.length()==0){
					mPwdEt.setText("");
				}


			}
		});
		findViewById(R.id.lay_top).setOnClickListener(this);
		findViewById(R.id.uaccount_select).setOnClickListener(this);

		mLoginBT = (Button) findViewById(R.id.login_btn);
		mLoginBT.setOnClickListener(this);

		tvCancel.setOnClickListener(this);
		forgetPwd.setOnClickListener(this);
		regest.setOnClickListener(this);
		// A pending client-clear flag shows a non-cancelable dialog whose OK closes this screen.
		if (PreferenceUtils.getInstance().getBoolean("clear_client", false)) {
			showDeviceStateDialog(getString(R.string.clearDevice_message), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}


		isSavePwd = PreferenceUtils.getInstance().getBoolean("is_save_account", false);
		mSavePwdBox.setChecked(isSavePwd);
		mNameEt.setText(PreferenceUtils.getInstance().getString("save_name", ""));
		mPwdEt.setText(PreferenceUtils.getInstance().getString("save_pwd", ""));
		// The saved password is restored only when saving was enabled; otherwise the field is
		// blanked after being filled.
		if (!isSavePwd)
			mPwdEt.setText("");

		// five quick taps on the logo switch on debug logging
		findViewById(R.id.welconme_iv).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if (LogUtil.debug) {
					mContext.startActivity(new Intent(mContext, LogActivity.class));
				} else {
					// Trace: the first tap after a pause of 500 ms or more only resets clickCount
					// to 0; each later tap within 500 ms adds one, so clickCount reaches 5 on the
					// sixth quick tap.
					long cur = System.currentTimeMillis();
					if (cur - lastClickTitle < 500) {
						clickCount += 1;
						if (clickCount >= 5) {
							LogUtil.startLog();
							ToastUtil.showToast(mContext, "调试模式启动");
						}
					} else {
						clickCount = 0;
					}
					lastClickTitle = cur;
				}
			}
		});
	}

	private void initPopuWindow() {
		v = this.getLayoutInflater().inflate(
				R.layout.activity_select_account, null);

		listView= (ListView) v.findViewById(R.id.login_account_list);
		// When the removed account is the one in the name field, the fields, checkbox and all
		// three saved-login preferences are cleared as well.
		mSelAdapter = new SelAdapter(this, mUASels, new SelAdapter.SelectUserCallback() {
			@Override
			public void removeUser(String userName) {
				mUserName = mNameEt.getText().toString();
				if (userName.equals(mUserName)) {
					if (mPopupWindow != null && mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					}
					mNameEt.setText("");
					mPwdEt.setText("");
					mSavePwdBox.setChecked(false);
					PreferenceUtils.getInstance().remove("is_save_account");
					PreferenceUtils.getInstance().remove("save_name");
					PreferenceUtils.getInstance().remove("save_pwd");
				}
			}
		});
		listView.setAdapter(mSelAdapter);
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		int count =listAdapter.getCount();
		// At most five rows are measured, so the height computed below covers only five rows of
		// content.
		if(count > 5){
			count = 5;
		}
		for (int i = 0; i < count; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		if(listAdapter.getCount() > 0){
			// Dividers use the full item count; with 8 items the height is the sum of five
			// measured rows plus seven divider heights.
			params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		}
		listView.setLayoutParams(params);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Choosing a saved account fills both fields, moves the cursor to the end of the
				// password, restores its save flag and detaches the dropdown.
				UASel uaSel = (UASel) parent.getItemAtPosition(position);
				mNameEt.setText(uaSel.getLoginName());
				mPwdEt.setText(uaSel.getLoginPwd());
				mPwdEt.setSelection(mPwdEt.getText().toString().length());
				mSavePwdBox.setChecked(uaSel.isSavePwd());
				if (isShow) {
					mNameparentLayout.removeView(v);
					isShow = false;
				}

			}
		});
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.login_btn:
				login();
				break;
			case R.id.uaccount_select:
				selectAccount();
				break;
			case R.id.is_forget_pwd:
				startActivity(new Intent(this, ForgetPassWordActivity.class));
				break;
			case R.id.lay_top:
				if("test".equals(PubConstant.BUILD_VERSION_TYPE)){
				}
				break;
			case R.id.login_register:
				startActivity(new Intent(this, RegisterActivity.class));
				break;
			case R.id.login_cancel:
				// Without the islogin extra the screen simply closes; with it, WelcomeActivity is
				// started and receives the value as "login".
				if(islogin==null){
					finish();
				}else if (islogin!=null){
					Intent intent = new Intent(this, WelcomeActivity.class);
					intent.putExtra("login",islogin);
					startActivity(intent);
				}

				break;
		}
	}

	public void login() {
		// Ignores taps that come too close together, so a double tap cannot start two logins.
		if (!CommonUtils.isFastDoubleClick()) {
			final LoginUtil loginUtil = new LoginUtil(mContext);
			mUserName = mNameEt.getText().toString();

			mUserPwd = mPwdEt.getText().toString();
			mProgressDialog.setMessage(getString(R.string.txt_is_login));
			mProgressDialog.show();
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog also cancels the login request in progress.
					loginUtil.cancel();
				}});
			loginUtil.login(mUserName, mUserPwd, new LoginUtil.LoginResult() {
				@Override
				public void success() {
					// The password is written to the database only when saving is on; otherwise an
					// empty password is stored with the flag false.
					mUserDao.insertOrUpdateUA(new UASel(mUserName,
							isSavePwd ? mUserPwd : "", isSavePwd));
					PreferenceUtils.getInstance().putBoolen(
							"is_save_account", isSavePwd);
					PreferenceUtils.getInstance().putString("save_name",
							mUserName);
					// Clears the key that initData set from the islogin extra.
					PreferenceUtils.getInstance().remove("isOut");

					if (isSavePwd) {
						PreferenceUtils.getInstance().putString("save_pwd", mUserPwd);
					}else {
						PreferenceUtils.getInstance().remove("save_pwd");
					}

					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}

					AppManager.getAppManager()
							.startActivity(mContext, new Intent(mContext, MainFragmentActivity.class));
				}

				@Override
				public void fail(final String errCode, final String msg) {
					// LoginUtil reports a device state from its pool thread; the dialog needs the UI thread
					runOnUiThread(new Runnable() { public void run() {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					if (!"".equals(errCode)) {
						// Only these four codes show the dialog; any other code, or an empty one,
						// just dismisses the progress dialog.
						if (errCode.equals("device") || errCode.equals("dodelete") || errCode.equals("account") || errCode.equals("isdelete")) {
							showDeviceStateDialog(mContext.getString(R.string.clearDevice_message), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The exit flag passed to AppExit is true only for the
									// "device" code.
									AppManager.getAppManager().AppExit(mContext, errCode.equals("device") ? true : false);
								}
							});
						}
					}
					}});
				}
			});

		}
	}

	private void selectAccount() {
		if (!CommonUtils.isFastDoubleClick()) {
			// The database read runs off the UI thread; the list and the dropdown view are touched
			// only inside runOnUiThread.
			mThread = new Thread() {
				@Override
				public void run() {
					final List<UASel> found = new ArrayList<UASel>();
					try {
						found.addAll(mUserDao.findAllUA());
					} catch (Exception e) {
						// A failed read leaves found empty, so the dropdown is not opened.
						LogUtil.exception(e);
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mUASels.clear();
							mUASels.addAll(found);
							mSelAdapter.notifyDataSetChanged();
							// Toggles the dropdown: it opens only when there is at least one saved
							// account, and a second tap closes it.
							if (!isShow) {
								if (mUASels.size() != 0) {
									mNameparentLayout.addView(v);
									isShow = true;
								}
							} else {
								mNameparentLayout.removeView(v);
								isShow = false;
							}

						}
					});

				}
			};
			mThread.start();

		}
	}

	/**
	 * Reads errorMessage and errorCode from a JSON error body; under a Chinese locale the message
	 * is swapped for a fixed text chosen by code.
	 */
	private String parseErr(String errorMessage) {
		String loc=mContext.getResources().getConfiguration().locale.getLanguage();
		try {
			JSONObject jsonObject = new JSONObject(errorMessage);
			errorMessage = jsonObject.getString("errorMessage");
			String errorType = jsonObject.getString("errorCode");
			if("zh".equals(loc)){
				if("unknown".equals(errorType)){
					errorMessage="用户不存在";
				}else if("disabled".equals(errorType)){
					errorMessage="用户已被禁用";
				}else{
					errorMessage="用户或密码错误";
				}
			}

		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		return errorMessage;
	}

	private void showTitleDialog(String msg, boolean isCancel, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener Cancel)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, ok);
		// The Cancel button is added only when isCancel is true.
		if(isCancel)
			builder.setNegativeButton(android.R.string.cancel, Cancel);
		builder.create().show();
	}

	private void showDeviceStateDialog(String message, DialogInterface.OnClickListener listener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getString(R.string.clear_title));
		builder.setMessage(message);
		// 添加确定按钮
		builder.setPositiveButton(android.R.string.ok, listener);
		// 添加取消按钮
		builder.setNegativeButton(android.R.string.cancel, null);
		AlertDialog dialog = builder.create();
		// The dialog cannot be dismissed by Back or an outside touch, so the user must press one
		// of its two buttons; Cancel has no listener and just closes it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The sync service is stopped whenever the login screen comes to the front.
		ServiceManager mSm = new ServiceManager(LoginActivity.this);
		mSm.stopService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);

		}
		if (mProgressDialog != null) {

			mProgressDialog.hide();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that no child view consumes reach here, so tapping empty space hides the
		// keyboard.
		hindInput();
		return super.onTouchEvent(event);
	}

	public void hindInput() {
		// getCurrentFocus can return null when nothing has focus; the resulting exception is
		// caught and logged below.
		try {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			LogUtil.exception(e);
		}
	}
	public void switchLanguage(int language) {
		// The chosen value is persisted first, so it is stored even though AppExit runs below.
		Util.putSPValue(this, getString(R.string.spkey_file_config), Context.MODE_PRIVATE, getString(R.string.spkey_value_language), language);
		Resources resources = this.getResources();//获得res资源对象
		Configuration config = resources.getConfiguration();//获得设置对象
		switch (language) {
			case 0:
				// Value 0 picks simplified Chinese when Util reports that the system language
				// matches, and English otherwise.
				if (Util.IsSystemLanguage(mContext)) {
					config.locale = Locale.SIMPLIFIED_CHINESE;
					// Every branch calls AppExit with false before the new configuration is
					// applied below.
					AppManager.getAppManager().AppExit(mContext,false);
				} else {
					config.locale = Locale.ENGLISH;
					AppManager.getAppManager().AppExit(mContext,false);
				}
				break;
			case 1:
				config.locale = Locale.SIMPLIFIED_CHINESE;
				AppManager.getAppManager().AppExit(mContext,false);
				break;
			case 2:
				config.locale = Locale.ENGLISH;
				AppManager.getAppManager().AppExit(mContext,false);
				break;
			default:
				config.locale = Locale.getDefault();
				AppManager.getAppManager().AppExit(mContext,false);
		}
		DisplayMetrics dm = resources.getDisplayMetrics();//获得屏幕参数：主要是分辨率，像素等。
		// Applies the chosen locale to this app's resources together with the current display
		// metrics.
		resources.updateConfiguration(config, dm);
	}

	private void refresh() {
		finish();
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);

	}
	//复制文件
	public   void copyFile(String oldPath, String newPath) {
		try {
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			File newfile = new File(newPath);
			// The destination is always recreated empty, so it stays empty when the source file
			// does not exist.
			if(!newfile.exists()){
				newfile.createNewFile();
			}else{
				newfile.delete();
				newfile.createNewFile();
			}
			if (oldfile.exists()) { //文件存在时
				InputStream inStream = new FileInputStream(oldPath); //读入原文件
				FileOutputStream fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1444];
				// Copies in fixed-size chunks until read returns -1; bytesum accumulates the total
				// number of bytes copied.
				while ( (byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread; //字节数 文件大小
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
			}
		}
		catch (Exception e) {
			// Any I/O failure is logged and swallowed, so callers get no signal that the copy
			// failed.
			Log.e("tag", e.getMessage());
			e.printStackTrace();

		}

	}
	private void setTintBar() {
		Window window = getWindow();
		// Makes the status and navigation bars translucent so that SystemBarTintManager can draw
		// its tint behind them.
		window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setNavigationBarTintEnabled(true);
		tintManager.setTintColor(Color.parseColor("#0081cd"));
	}
}
