/*
 * OK handler for the offline dialog: it broadcasts CLEAR_LOGIN_PWD, empties GroupManager's shared
 * mapCache, then calls AppExit with false. It differs from LogoutOnClickListener only by the cache
 * clear.
 */
package com.selvono.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.selvono.im.manager.GroupManager;
import com.selvono.utils.AppManager;
import com.selvono.utils.PubConstant;

class LogoutClearGroupOnClickListener implements  DialogInterface.OnClickListener{
    private final Context context;
    final DeviceStatusListener owner;
    LogoutClearGroupOnClickListener(DeviceStatusListener deviceSelfStatusListener, Context context) {
                this.owner=deviceSelfStatusListener;
                this.context=context;
    }

     public void onClick(DialogInterface dialog, int which) {
         context.sendBroadcast(new Intent(PubConstant.CLEAR_LOGIN_PWD));
         GroupManager.mapCache.clear();
         AppManager.getAppManager().AppExit(context, false);
     }
}
