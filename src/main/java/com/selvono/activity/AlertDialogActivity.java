/*
 * Turns an incoming intent into a dialog chosen by its "uri" extra, then finishes itself once the
 * dialog has done its job. Upgrade uris are handed to Util.showUpdateDialog, a few uris close at
 * once, account-clearing uris show an uncancellable notice and broadcast CLEAR_LOGIN_PWD, and
 * anything else becomes a plain push-message dialog. For "isCustom", OK runs initUseId, whose
 * response drives initData, whose response opens ChatActivity. The static isDialogShowIng flag,
 * guarded by the per-instance ownsCustomDialog, keeps a second customer-service prompt from
 * stacking on the first.
 */
package com.selvono.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.selvono.RequestConfig;
import com.selvono.entity.CustomerServiceEntity;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.entity.IMMessage;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.AppManager;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.xsimple.hc.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 弹出窗口
 * 
 */
@SuppressLint("NewApi")
public class AlertDialogActivity extends BaseActivity {
	private Context mContext;
	/**
	 * Static, so it is shared by every instance. It is set only after a customer-service dialog
	 * has been shown and cleared by either of its buttons or when the screen that showed it is
	 * destroyed. While it is true, a second "isCustom" launch only finishes.
	 */
	private static boolean isDialogShowIng = false;// 对话框是否是打开的
	/**
	 * Public and static; both buttons of the customer-service prompt set it to true, and nothing
	 * in this class resets it.
	 */
	public static boolean isShowCustomer = false;
	/**
	 * Copied from the "isCustomer" extra and passed to ChatActivity as "isCustomerService"; it
	 * stays null on every other path.
	 */
	private Boolean isCustomer;
	/**
	 * Sender of the customer-service message; initUseId matches it against each service entry's
	 * userId, and initData passes it to the chat screen as "id".
	 */
	private String senderId ;
	/**
	 * True only on the instance whose show() succeeded, so onDestroy of an instance that merely
	 * finished early cannot clear the flag another screen still relies on.
	 */
	private boolean ownsCustomDialog = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		final String uri = getIntent().getStringExtra("uri");
		String title = getIntent().getStringExtra("title");
		String message = getIntent().getStringExtra("message");
		final String value = getIntent().getStringExtra("value");
		Boolean isMqttLogout = getIntent().getBooleanExtra("mqtt_logout", false);
		// These two uris return without finishing; the update dialog shown by Util decides what
		// happens next.
		if ("upgrade_0".equals(uri)) {
			// 普通升级-软件版本升级
			Util.showUpdateDialog(mContext, message, title, uri, 0, true);
			return;
		}
		// These uris need no prompt, so the activity closes without showing anything.
		if ("datum".equals(uri) || "inovance_option".equals(uri) || "boke_answer".equals(uri)
				|| "alarm_option".equals(uri) || "ins_option".equals(uri)) {
			finish();
			return;
		}
		if ("upgrade_1".equals(uri)) {
			// 强制升级-软件版本升级
			Util.showUpdateDialog(mContext, message, title, uri, 1, true);
			return;
		}
		if ("dwline".equals(uri) || "clearClient".equals(uri)
				|| "clearDevice".equals(uri)) {
			// Uncancellable notice whose only button closes the screen; for "clearDevice" the
			// press also calls AppExit with true. The login-password broadcast below is sent as
			// soon as the dialog is shown, not when the user confirms.
			com.selvono.utils.AlertDialogEx.Builder builder = new com.selvono.utils.AlertDialogEx.Builder(this);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
							if ("clearDevice".equalsIgnoreCase(uri)) {
								AppManager.getAppManager().AppExit(
										mContext, true);
							}
						}
					});
			com.selvono.utils.AlertDialogEx alertDialog = builder.create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setCancelable(false);
			alertDialog.show();
			// 修改登录，账号信息需要清除缓存数据。
			sendBroadcast(new Intent(PubConstant.CLEAR_LOGIN_PWD));
			if(isMqttLogout)
			  sendBroadcast(new Intent(PubConstant.CLEAR_LOGIN_PWD));
		} else  if("isCustom".equals(uri) &&  !isDialogShowIng){

			// The "impublic" extra must be present on this path, because its senderId is read
			// before any dialog is built.
			IMMessage message2 = (IMMessage)getIntent().getParcelableExtra("impublic");
			isCustomer = getIntent().getBooleanExtra("isCustomer", false);
			senderId = message2.senderId;
			
            // Both buttons clear isDialogShowIng and set isShowCustomer; OK leaves the screen open
            // while the two requests run, and Cancel finishes it. Back and outside touch are
            // disabled, so one button must be pressed.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);  
            builder.setTitle(mContext.getString(R.string.exit_prompt_title));  
            builder.setMessage("您有一条客服消息");  
            builder.setPositiveButton(mContext.getString(android.R.string.ok),  
                    new DialogInterface.OnClickListener() {  
                           
                        public void onClick(DialogInterface dialog, int which) {   
                        	
                        	initUseId();
                        	isDialogShowIng = false;
                        	isShowCustomer = true;
                        }  
                    });  
            builder.setNegativeButton(mContext.getString(android.R.string.cancel),  
                    new DialogInterface.OnClickListener() {  
                        public void onClick(DialogInterface dialog, int which) {      
                        	isDialogShowIng = false;
                        	 isShowCustomer = true;
                            finish(); 
                        }  
                    });  
            
            try {
                    
                AlertDialog mdialog =  builder.create();
                mdialog.setCanceledOnTouchOutside(false);
                mdialog.setCancelable(false);
                mdialog.show();
                // Set only after show() returns; if creating or showing throws, the flag stays
                // false and a later launch can try again.
                isDialogShowIng = true;
                ownsCustomDialog = true;
                
            } catch (Exception e) {
                e.printStackTrace();
            }  
			
		}	else if("isCustom".equals(uri) && isDialogShowIng){
			// A prompt is already up, so this duplicate launch closes without a second dialog.
			finish();
		}else{
			// 普通推送信息提示框
			if ("".equals(title) && "".equals(message)) {
				// 如果为空，不提示。
			} else {
				// Plain push message: when uri is "URL" (any case), OK opens the unzipped
				// pushMsg/index.html in WebViewActivity with the "value" extra, but only if that
				// file exists. Every OK press ends in finish().
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {// 推送的URL,跳转到URL中。
								if ("URL".equalsIgnoreCase(uri)) {
									String path = FilePathUtils
											.getDefaultUnzipFile()
											+ "/pushMsg/index.html";
									File file = new File(path);
									if (file.exists()) {
										Intent intent = new Intent(ct,
												WebViewActivity.class);
										intent.putExtra("htmlPath", "file://"
												+ path);
										intent.putExtra("type", "pushMsg");
										intent.putExtra("value", value);
										ct.startActivity(intent);
										finish();
									}
								}
								finish();
							}
						});
				AlertDialog alertDialog = builder.create();
				// Unlike the other dialogs here, this one can be dismissed by back or outside
				// touch.
				alertDialog.setCancelable(true);
				alertDialog.show();

				builder.setNegativeButton(mContext.getString(android.R.string.cancel),  
						new DialogInterface.OnClickListener() {  
							public void onClick(DialogInterface dialog, int which) {      
								finish();  
							}  
						}); 
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Only the instance that showed the prompt resets the shared flag.
		if (ownsCustomDialog) {
			isDialogShowIng = false;
		}
		super.onDestroy();
	}

	/**
	 * Back finishes the screen. Returning true for every key consumes all key presses, so none
	 * reach the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return true;
	}
	
	
	/**
	 * 获取客服id,跳转客服
	 */
	private void initUseId() {

		// Fetches the service list and, for each entry whose userId printed as a decimal string
		// equals senderId, calls initData with that entry's id. For example, senderId "42" matches
		// userId 42, while a missing userId reads as 0 and matches only "0". Several matches start
		// several record requests. A missing "list" skips the loop, and a failed request is
		// ignored, so the screen stays open.
		RequestConfig.GetServiceType getServiceType = new RequestConfig.GetServiceType();

		new RequestTask(mContext, new RequestTask.RequestListener() {

			@Override
			public void responseResult(JSONObject jo) {

				JSONArray array = jo.optJSONArray("list");

				for (int i = 0; array != null && i < array.length(); i++) {

					JSONObject o = array.optJSONObject(i);

					CustomerServiceEntity cus = new CustomerServiceEntity();

					int id = o.optInt("id");
					String serviceName = o.optString("serviceName");
					int userId = o.optInt("userId");

					if(senderId.equals(userId+"")){
						initData(id);
					}

				}

			}

			@Override
			public void responseException(String err) {

			}

		}).execute(getServiceType);

	}
	
	
	private void initData(int id){
		
		// Saves a service record for the matched id. On a true "status" it opens ChatActivity with
		// CLEAR_TOP, passing serviceRecordId from the response (0 when absent), and finishes.
		// Otherwise it toasts the server's errorMessage or the request error, and the screen stays
		// open.
		RequestConfig.SaveServiceRecord requestPost =new RequestConfig.SaveServiceRecord(); 
		requestPost.param.put("id", id+"");
		new RequestTask(ct, new RequestTask.RequestListener() {
			@Override
			public void responseResult(JSONObject jo) {
				if(jo.optBoolean("status")){
					int serviceRecordId = jo.optInt("serviceRecordId");
					Intent it = new Intent(mContext, ChatActivity.class);
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					it.putExtra("id", senderId);
					it.putExtra("type", 0);
					it.putExtra("feedBack", "");
					it.putExtra("isCustomerService", isCustomer);
					it.putExtra("serviceRecordId", serviceRecordId);
					
					AppManager.getAppManager().startActivity(mContext, it);

					finish();
				}else{
					ToastUtil.showToast(mContext, jo.optString("errorMessage"));
				}
			}
		
			@Override
			public void responseException(String err) {
				ToastUtil.showToast(mContext, err);
			}
		}).execute(requestPost);
	}
}
