/*
 * Resets a forgotten password through a phone verification code. The user fills in a phone number,
 * the new password twice, and the code. Tapping the code button runs the same checks as
 * submitting, then requests a code and starts a 60-second countdown on that button. Submitting
 * sends the phone number, code and password, and closes the screen on success. Both checks require
 * an 11-character phone number and two equal passwords of 6 to 20 characters after trimming.
 */
package com.selvono.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selvono.RequestConfig;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ProgressDialog;
import com.selvono.xsimple.hc.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPassWordActivity extends BaseActivity implements View.OnClickListener{
	
	
	private EditText  inputPwd;
	private EditText surePwd;
	private EditText inputVercation;
	private Button replacePwd;
	private ActionBar forgetActionBar;
	private Button tvGetCode;
	private ProgressDialog progressDialog;
	private EditText phongNumber;
	/**
	 * Created on the main thread during construction, so runnables posted to it run there.
	 */
	Handler handler = new Handler();
	private Boolean isSend;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		initView();
		initListener();
		initData();
		
	}


	private void initView(){
	    progressDialog = ProgressDialog.createDialog(ct);
		forgetActionBar = (ActionBar) findViewById(R.id.forget_password);
		inputPwd = (EditText) findViewById(R.id.input_pwd);
		surePwd = (EditText) findViewById(R.id.sure_new_pwd);
		inputVercation = (EditText) findViewById(R.id.input_verification);
		replacePwd = (Button) findViewById(R.id.replace_btn);
		phongNumber = (EditText) findViewById(R.id.phong_number);
		tvGetCode = (Button) findViewById(R.id.user_verification);
	}
	private void initListener(){
		tvGetCode.setOnClickListener(this);
		replacePwd.setOnClickListener(this);
	}
	private void initData(){
		forgetActionBar.setTitle(getString(R.string.reset_password));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_verification:
			 checkCode();
			break;
		case R.id.replace_btn:
			checkInfo();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Validates the passwords too, so a code can be requested only once both password fields pass.
	 * For example, an 11-character phone with password "abc" stops at the length check with a
	 * toast.
	 */
	private void checkCode(){
		if (phongNumber.getText().toString().trim().length() != 11){
			ToastUtil.showToast(ct, "请输入正确的手机号码");
			return;
		}
		
		if(inputPwd.getText().toString().trim().length() < 6||inputPwd.getText().toString().trim().length() > 20) {
			ToastUtil.showToast(ct, "请输入6-20位含数字和字母的密码");
			return;
		}
		
		if(surePwd.getText().toString().trim().length() < 6||surePwd.getText().toString().trim().length() > 20){
			ToastUtil.showToast(ct, "请输入6-20位含数字和字母的密码");
			return;
		}
		
		if (!inputPwd.getText().toString().trim().equals(surePwd.getText().toString().trim())) {
			Toast.makeText(ct, getResources().getString(R.string.change_pwd_not_match), Toast.LENGTH_SHORT).show();
			return;
		}
		getVerCode();
	}
	private void getVerCode(){
		progressDialog.show();
		RequestConfig.ResetCode pubURL = new RequestConfig.ResetCode();
		String url = pubURL.url;
		// The phone number is appended straight to this request's URL instead of going through the
		// param map.
		pubURL.url = url+"phoneNo="+phongNumber.getText().toString().trim();
		new RequestTask(ct, new RequestTask.RequestListener() {
			
			@Override
			public void responseResult(JSONObject jsonObject) {
				progressDialog.dismiss();
				timeCountdown();
				// Success also enables the submit button and sets its background to white.
				replacePwd.setEnabled(true);
				replacePwd.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}
			
			@Override
			public void responseException(String errorMessage) {
				progressDialog.dismiss();
				// The error text is parsed as JSON to pull out errorMessage; if it is not JSON,
				// only the stack trace is printed and no toast appears.
				try {
					String error = new JSONObject(errorMessage).optString("errorMessage");
					ToastUtil.showToast(ct, error);
				} catch (JSONException e) {
					progressDialog.dismiss();
					e.printStackTrace();
				}
			}
		},false,"","").execute(pubURL);
	}
	
	private void regestPassWord(){
		progressDialog.show();
		RequestConfig.ResetPassWord pubURL = new RequestConfig.ResetPassWord();
		pubURL.param.put("phoneNo", phongNumber.getText().toString().trim());
		pubURL.param.put("code", inputVercation.getText().toString().trim());
		// surePwd is sent, which checkInfo has already confirmed equals inputPwd.
		pubURL.param.put("password", surePwd.getText().toString().trim());
		new RequestTask(ct, new RequestTask.RequestListener() {
			
			@Override
			public void responseResult(JSONObject jsonObject) {
				progressDialog.dismiss();
				ToastUtil.showToast(ct, "重置密码成功");
				// Success closes the screen after the toast.
				finish();
			}
			
			@Override
			public void responseException(String errorMessage) {
				progressDialog.dismiss();
				try {
					String error = new JSONObject(errorMessage).optString("errorMessage");
					ToastUtil.showToast(ct, error);
				} catch (JSONException e) {
					progressDialog.dismiss();
					e.printStackTrace();
				}
			}
		},false,"重置密码","").execute(pubURL);
	}
	private void checkInfo(){
		if (phongNumber.getText().toString().trim().length() != 11){
			ToastUtil.showToast(ct, "请输入正确的手机号码");
			return;
		}
		
		if(inputPwd.getText().toString().trim().length() < 6||inputPwd.getText().toString().trim().length() > 20) {
			ToastUtil.showToast(ct, "请输入6-20位含数字和字母的密码");
			return;
		}
		
		if(surePwd.getText().toString().trim().length() < 6||surePwd.getText().toString().trim().length() > 20){
			ToastUtil.showToast(ct, "请输入6-20位含数字和字母的密码");
			return;
		}
		
		if (!inputPwd.getText().toString().trim().equals(surePwd.getText().toString().trim())) {
			Toast.makeText(ct, getResources().getString(R.string.change_pwd_not_match), Toast.LENGTH_SHORT).show();
			return;
		}
		regestPassWord();
	}
	
	
	/**
	 * Sets the button to "60秒" and makes it unclickable, so no new code can be requested until
	 * onFinish makes it clickable again with red 重新发送 text.
	 */
	private void timeCountdown() {

		isSend = false;
		tvGetCode.setTextColor(getResources().getColor(R.color.activity_actionbar));
		tvGetCode.setText(String.valueOf(60) + "秒");
		tvGetCode.setClickable(false);
		new CountDownTimer(60000, 1000) {
			// Counts its own ticks instead of using millisUntilFinished: each tick lowers time by
			// one, so after three ticks the label reads 57秒.
			int time = 60;

			@Override
			public void onTick(long millisUntilFinished) {

				time--;
				handler.post(new Runnable() {

					@Override
					public void run() {
						tvGetCode.setText(String.valueOf(time) + "秒");
					}
				});
			}

			@Override
			public void onFinish() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						isSend = true;
						tvGetCode.setTextColor(Color.RED);
						tvGetCode.setText("重新发送");
						tvGetCode.setClickable(true);
					}
				});
			}
		}.start();
	}
	
	@Override
	protected void onDestroy() {
		
		// Dismissing before super.onDestroy keeps a still-showing dialog from outliving the
		// activity's window.
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

}
