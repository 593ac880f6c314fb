/*
 * OK handler for the "dodelete", "account" and "isdelete" dialogs. It broadcasts CLEAR_LOGIN_PWD
 * first and only then calls AppExit with false, on the context it was built with.
 */
package com.selvono.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.selvono.utils.AppManager;
import com.selvono.utils.PubConstant;

class LogoutOnClickListener implements  DialogInterface.OnClickListener{
    private final Context context;
    final DeviceStatusListener owner;
    LogoutOnClickListener(DeviceStatusListener deviceSelfStatusListener, Context context) {
                this.owner=deviceSelfStatusListener;
                this.context=context;
    }

     public void onClick(DialogInterface dialog, int which) {
         context.sendBroadcast(new Intent(PubConstant.CLEAR_LOGIN_PWD));
         AppManager.getAppManager().AppExit(context, false);
     }
}
