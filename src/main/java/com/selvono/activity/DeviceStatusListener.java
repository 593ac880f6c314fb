/*
 * Handles the device-status response by its "deviceType". "device" starts ClearLocalDataThread and
 * offers an app exit; "dodelete", "account" and "isdelete" offer a logout; "OFFLINE" builds a
 * message from lastTime and deviceName and offers a logout that also clears the group cache. Any
 * other value, including a missing one, shows nothing. A non-empty "newUrl" then broadcasts
 * SHOW_UPDATA_SOFT, and BaseActivity.tag is reset on both result and error.
 */
package com.selvono.activity;

import android.content.Context;
import android.content.Intent;

import com.selvono.network.manager.RequestTask;
import com.selvono.utils.LogUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.Util;
import com.selvono.xsimple.hc.R;

import org.json.JSONObject;

class DeviceStatusListener implements RequestTask.RequestListener {
        private final Context context;
       
        DeviceStatusListener(Context context) {
        	this.context=context;
        }

        @Override
        public void responseResult(JSONObject result) {
            try {
                String deviceType = result.optString("deviceType");
                if(deviceType.equals("device")){
                	 // Clearing starts before the dialog and does not wait for an answer, so data
                	 // is wiped even if the user presses cancel or no host can show the dialog.
                	 new ClearLocalDataThread(this,context).start();
                    BaseActivity.showDeviceStateDialog(context.getString(R.string.clearDevice_message), new ExitAppOnClickListener(this,context));
                } else if(deviceType.equals("dodelete") || deviceType.equals("account") || deviceType.equals("isdelete")){
                	BaseActivity.showDeviceStateDialog(context.getString(R.string.clearDevice_message), new LogoutOnClickListener(this,context));
                }else if(deviceType.equals("OFFLINE")){
                    String lastTime = result.optString("lastTime");
                    String deviceName = result.optString("deviceName");
                    String s = context.getResources().getString(R.string.txt_mdm_offline, lastTime, deviceName);
                    BaseActivity.showDeviceStateDialog(s, new LogoutClearGroupOnClickListener(this,context));
                }
                
            } catch (Exception e) {
                // A failure while handling the type is only logged; the newUrl check and the tag
                // reset still run.
                LogUtil.exception(e);
            }
            
            if(!Util.isNull(result.optString("newUrl"))){
        		context.sendBroadcast(new Intent(PubConstant.SHOW_UPDATA_SOFT));
        	}
            BaseActivity.tag = false;
        }

        

		@Override
		public void responseException(String err) {
            BaseActivity.tag = false;
		}
    }
