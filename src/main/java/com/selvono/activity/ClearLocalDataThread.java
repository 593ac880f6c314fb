/*
 * Wipes local data off the main thread, in this order: the database, stored preferences, then
 * cache files. The "clear_client" flag is written last, after preferences are cleared, so it is
 * the one stored value that survives the wipe.
 */
package com.selvono.activity;

import android.content.Context;

import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.DbOpenHelper;
import com.selvono.utils.FilePathUtils;

/**
* 独立线程，清理本地数据
*/
class ClearLocalDataThread extends Thread{
    private final Context context;
    final  DeviceStatusListener owner;
    ClearLocalDataThread(DeviceStatusListener deviceSelfStatusListener, Context context) {
        this.owner=deviceSelfStatusListener;
        this.context=context;
    }

    @Override
    public void run() {
        /**清空数据库*/
        DbOpenHelper.getInstance(context).removeDB();
        /**清除手机上保存的配置*/
        PreferenceUtils.getInstance().clear();
        /**清除缓存*/
        FilePathUtils.deleteAllCacel();
        /**标记客户端数据已清除*/
        PreferenceUtils.getInstance().putBoolen("clear_client", true);

    }

}
