/*
 * Lets the user replace their phone number in two server round trips. Tapping the code button
 * checks that the typed number has 11 characters and asks the server to send a code of type
 * changePhone. Only a successful reply starts a 60-second countdown that keeps the button disabled
 * until it reads 重新发送. The title bar's right action checks the number and a non-empty code, then
 * sends both to the change endpoint. Both requests append query parameters to a newly built config
 * object's url, run through RequestTask, and share one progress dialog that each callback
 * dismisses.
 */
package com.selvono.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selvono.RequestConfig;
import com.selvono.network.entity.PubURL;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ProgressDialog;
import com.selvono.xsimple.hc.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改手机号码的activity
 */
public class ChanagePhoneNumberActivity extends BaseActivity implements View.OnClickListener{
	private ActionBar titleBar;
	// 获取验证码
	private Button tvGetCode;
	// 输入手机号码
	private EditText tvCall;
	// 输入验证码的文本框
	private EditText inPutCode;
	// 判断是否能发送验证码的布尔值 true为可以发送 fasle不能发送
	private Boolean isSend;
	/**
	 * Created once in initView and shared by the code request and the change request; onDestroy
	 * hides it if it is still showing.
	 */
	private ProgressDialog progressDialog;

	/**
	 * initView must run before initData, because initData uses the views that initView looks up.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chagnge_phone_number);
		initView();
		initData();
	}

	private void initView() {
		progressDialog = ProgressDialog.createDialog(ct);
		titleBar = (ActionBar) findViewById(R.id.tv_title);
		tvGetCode = (Button) findViewById(R.id.user_verification);
		tvCall = (EditText) findViewById(R.id.phong_number);
		inPutCode = (EditText) findViewById(R.id.input_verification);
		// Only the code button reports to this activity's onClick; the confirm action is wired
		// separately in initData through the title bar.
		tvGetCode.setOnClickListener(this);
	}

	private void initData() {
		titleBar.setTitle("修改手机号码");
		String num = tvCall.getText().toString().trim();
		titleBar.setRightTxt("确定");
		titleBar.setRightListenner(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String phoneNumber = tvCall.getText().toString().trim();
				// Only the length is checked, not the characters: 13800138000 passes, while the
				// 10-character 1380013800 gets the toast.
				if (phoneNumber.length() != 11) {
					ToastUtil.showToast(ct, "请输入正确的手机号码");
				}else 
				{
					String yanzheng = inPutCode.getText().toString().trim();
					if (yanzheng.length() <=0) {
						ToastUtil.showToast(ct, "请输入验证码");
					}
					else 
					{	
						//点击确定调用接口更改手机号码
						// The result is set and the activity closed once the server confirms the
						// change; the caller gets the trimmed number typed here.
						ChanaePhone();
					}
				}
			}
		});
	}
	/**
	 * 请求发送验证码
	 */
	private void getVerCode(){
		progressDialog.show();
		// The parameters are appended to the url of a newly created object, so the number
		// 13800138000 adds phoneNo=13800138000&mesType=changePhone to its base url.
		PubURL pubUrl = new RequestConfig.SendMessageCode();
		pubUrl.url += "phoneNo=" + tvCall.getText().toString().trim() + "&mesType=" + "changePhone" ;
		
		new RequestTask(ct, new RequestTask.RequestListener() {
			@Override
			public void responseResult(JSONObject result) {
				progressDialog.dismiss();
				// The countdown starts only after the server accepts the request, so after a
				// failure the button stays clickable for another try.
				timeCountdown();				
			}
			@Override
			public void responseException(String rsException) {
				progressDialog.dismiss();
				try {
					JSONObject jsObject = new JSONObject(rsException);
					// The error body is read as JSON and its errorMessage field is shown; a body
					// that is not JSON only prints the stack trace.
					String msg = jsObject.optString("errorMessage");
					ToastUtil.showToast(ct, msg);
				} catch (JSONException e) {
					progressDialog.dismiss();
					e.printStackTrace();
				}
			}
		}, false, "", "").execute(pubUrl);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_verification:
			checkCode();
			break;
		default:
			break;
		}
	}

	/**
	 * 点击获取验证码之后的判断
	 */
	private void checkCode() {
		String phoneNumber = tvCall.getText().toString().trim();

		if (phoneNumber.length() != 11) {
			ToastUtil.showToast(ct, "请输入正确的手机号码");
		}else 
		{
			getVerCode();
		}
	}
	/**
	 * 修改手机号码接口
	 */
	private void ChanaePhone() {
		progressDialog.show();
		PubURL pubURL = new RequestConfig.ChangeNumber();
		pubURL.url+="phoneNo=" + tvCall.getText().toString().trim() + "&code=" + inPutCode.getText().toString().trim();
		new RequestTask(ct, new RequestTask.RequestListener() {
			@Override
			public void responseResult(JSONObject result) {
				progressDialog.dismiss();
				ToastUtil.showToast(ct, "更换手机号码成功");
				Intent it = new Intent();
				it.putExtra("phoneNumber", tvCall.getText().toString().trim());
				ChanagePhoneNumberActivity.this.setResult(RESULT_OK, it);
				ChanagePhoneNumberActivity.this.finish();
			}

			@Override
			public void responseException(String rsException) {
				progressDialog.dismiss();
				// Unlike getVerCode, the raw error string is logged and shown as it is, without
				// extracting errorMessage.
				LogUtil.e("tag", rsException);
				ToastUtil.showToast(ct, rsException);
			}
		}, false, "", "").execute(pubURL);
	}
	/**
	 * A field-level Handler created with the activity; the timer callbacks post their view updates
	 * through it.
	 */
	Handler handler = new Handler();

	/**
	 * 60秒倒计时开始
	 */
	private void timeCountdown() {
		isSend = false;
		tvGetCode.setTextColor(getResources().getColor(R.color.activity_actionbar));
		tvGetCode.setText(String.valueOf(60) + "秒");
		// Turning off clicks stops a second code request while the countdown runs; onFinish turns
		// them back on.
		tvGetCode.setClickable(false);
		// The label is driven by its own counter rather than millisUntilFinished: time starts at
		// 60 and drops by one per tick, so the label shows 60秒, 59秒, and so on.
		new CountDownTimer(60000, 1000) {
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
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.hide();
		}
		super.onDestroy();
	}
}
