/*
 * OK handler for the "device" status dialog; it calls AppManager's AppExit with true on the
 * context it was built with. The owner is kept alongside the context, but onClick reads only the
 * context.
 */
package com.selvono.activity;

import android.content.Context;
import android.content.DialogInterface;

import com.selvono.utils.AppManager;

class ExitAppOnClickListener implements  DialogInterface.OnClickListener{
    private final Context context;
    final DeviceStatusListener owner;
    ExitAppOnClickListener(DeviceStatusListener deviceSelfStatusListener, Context context) {
                this.owner=deviceSelfStatusListener;
                this.context=context;
    }

     public void onClick(DialogInterface dialog, int which) {
         AppManager.getAppManager().AppExit(context, true);
     }
}
