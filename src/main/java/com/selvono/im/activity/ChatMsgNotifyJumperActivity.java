/*
 * Routes a tapped message notification. After a 100 ms delay it reads the launch intent's extras.
 * An "IM_" type either goes straight to ChatActivity or, for customer-service messages, asks first
 * in a dialog, and any other type just finishes. Confirming starts two requests in a chain:
 * GetServiceType finds the service entries whose userId equals senderId, and SaveServiceRecord for
 * each match returns a serviceRecordId that is added to the intent before ChatActivity starts.
 */
package com.selvono.im.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.selvono.RequestConfig;
import com.selvono.activity.BaseActivity;
import com.selvono.entity.CustomerServiceEntity;
import com.selvono.network.entity.PubURL;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.ToastUtil;
import com.selvono.xsimple.hc.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 此类作为一轻量级的中转站，此Activity启动后：
 * 1.如果是普通的会话消息，则跳转至ChatActivity；如果是客服消息，先弹框确认再跳转
 * 2.如果是其他非IM文件类型的话，直接进行finish，一般而言，非IM类型的消息不应该通知至该页面
 * @描述:消息跳转
 */
public class ChatMsgNotifyJumperActivity extends BaseActivity {
	
	private Boolean isCustomerService;
	private String senderId;
	/**
	 * Static, so it is shared by every instance. While a dialog is up, a second customer-service
	 * notification skips the dialog and goes straight to ChatActivity.
	 */
	public static boolean isDialogShowIng=false;
	private AlertDialog customerServiceDialog;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.kim_in_out_static, R.anim.kim_in_out_static);
		
		// Lets the window dismiss a non-secure keyguard, so a notification tap can open over the
		// lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// The same launch intent is later retargeted at ChatActivity, so its extras (id,
				// type_, senderId, isCustomerService) pass through unchanged.
				Intent it=getIntent();
				String id=getIntent().getStringExtra("id");
				String type_=getIntent().getStringExtra("type_");
				isCustomerService=getIntent().getBooleanExtra("isCustomerService", false);
				senderId=getIntent().getStringExtra("senderId");
				if(type_.startsWith("IM_")){
					// For example, isCustomerService true with no dialog open shows the prompt,
					// while isCustomerService false forwards at once.
					if(isCustomerService && !isDialogShowIng){
						showLogOutDialog(ct);
					}else{
						
						it.setClass(ChatMsgNotifyJumperActivity.this, ChatActivity.class);
						it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//存在相同目标则直接跳转，防止二次回车导致系统进行二次启动目标
						startActivity(it);
						finish();
					}
				}else{
					finish();
				}	
			}
		}, 100);
		
	}
	/**
	 * Each way the dialog closes clears the static flag. Cancel also finishes the activity, but OK
	 * does not, leaving it open while the requests run.
	 */
	public void showLogOutDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.exit_prompt_title));
		builder.setMessage("您有一条客服消息");
		builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				initUseId();
				isDialogShowIng=false;
			}
		});
		builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isDialogShowIng=false;
				finish();
			}
		});
		// Set before show() so that a second notification handled in the meantime sees the dialog
		// as open.
		isDialogShowIng=true;
		AlertDialog dia=builder.create();
		dia.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				isDialogShowIng=false;
			}
		});
		customerServiceDialog=dia;
		dia.show();
	}
	@Override
	protected void onDestroy() {
		// Dismissed before super.onDestroy so the dialog does not outlive the activity's window.
		if (customerServiceDialog != null && customerServiceDialog.isShowing()) {
			customerServiceDialog.dismiss();
		}
		super.onDestroy();
	}
	private void initUseId() {
		// 获取客服列表，找出发送者对应的服务id
		RequestConfig.GetServiceType pubUrl = new RequestConfig.GetServiceType();
		RequestTask task = new RequestTask(ct, new RequestTask.RequestListener() {
			@Override
			public void responseResult(JSONObject jsonObject) {
				JSONArray array = jsonObject.optJSONArray("list");
				if (array == null) {
					return;
				}
				// Every entry whose userId matches senderId starts its own initData request.
				for (int i = 0; i < array.length(); i++) {
					JSONObject object=array.optJSONObject(i);
					CustomerServiceEntity entity=new CustomerServiceEntity();
					int id=object.optInt("id");
					String serviceName=object.optString("serviceName");
					int userId=object.optInt("userId");
					// userId is turned into a string to compare with senderId, so userId 42
					// matches senderId "42". No match leaves the activity open with nothing
					// forwarded.
					if(senderId.equals(userId+"")){
						initData(id);
					}
				}
			}

			@Override
			public void responseException(String errorMessage) {
 			}
		});
		task.execute(new PubURL[]{pubUrl});
	}
	/**
	 * Sends the matched service id as a string parameter. Only a true "status" finishes the
	 * activity after forwarding; a false status or a request exception only shows a toast, and the
	 * activity stays open.
	 */
	private void initData(int id) {
		RequestConfig.SaveServiceRecord pubUrl = new RequestConfig.SaveServiceRecord();
		pubUrl.param.put("id", id+"");
		RequestTask task = new RequestTask(ct, new RequestTask.RequestListener() {
			@Override
			public void responseResult(JSONObject jsonObject) {
				if (jsonObject.optBoolean("status")) {
					int serviceRecordId=jsonObject.optInt("serviceRecordId");
					Intent it=getIntent();
					it.setClass(ChatMsgNotifyJumperActivity.this, ChatActivity.class);
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//存在相同目标则直接跳转，防止二次回车导致系统进行二次启动目标
					// Adds these extras to the ones already on the launch intent, so ChatActivity
					// receives both the original message data and the new serviceRecordId.
					it.putExtra("feedBack", "");
					it.putExtra("isCustomerService", isCustomerService);
					it.putExtra("serviceRecordId", serviceRecordId);
					startActivity(it);
					finish();
				} else {
					ToastUtil.showToast(ct, jsonObject.optString("errorMessage"));
				}
			}
			@Override
			public void responseException(String errorMessage) {
				ToastUtil.showToast(ct, errorMessage);
			}
		});
		task.execute(new PubURL[]{pubUrl});
	}

}
