/*
 * Shows one ongoing status-bar notification per file download and keeps it in step with the
 * DownloadFileManager callbacks. startNotiUpdateTask gives each request a new notification id.
 * startDownload posts the notification at 0% and registers a listener. Its downloadBegin records
 * the total size that later progress updates need. Redraws are throttled to about one per 500 ms.
 * Finishing cancels the notification and opens the saved file, while an error cancels it and shows
 * a toast.
 */
package com.selvono.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.selvono.AppContext;
import com.selvono.access.AccessInstance;
import com.selvono.network.manager.DownloadFileManager;
import com.selvono.xsimple.hc.R;

import java.io.File;

/**
 * 本类为桌面通知框，下载通知进度
 */
public class KndDownLoadManager {
    private static KndDownLoadManager mInstance;
    private NotificationManager mNotificationManager;// 通知管理器
    /**
     * Next notification id; each request takes the current value, so concurrent downloads get
     * separate notifications (0, 1, 2 ...).
     */
    private int mId = 0;

    private String mTitle;
    private String mMessage;

    /**
     * Reads the notification service and both prompt strings once from AppContext; mMessage
     * becomes the prefix of every progress line.
     */
    private KndDownLoadManager() {
        mNotificationManager = (NotificationManager) AppContext.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mTitle = AppContext.getInstance().getString(R.string.download_start_prompt);
        mMessage = AppContext.getInstance().getString(R.string.download_starting_prompt);
    }

    /**
     * 单例
     */
    public static KndDownLoadManager getInstance() {
        // The outer check skips locking once the instance exists; the inner one stops two threads
        // that both saw null from each building an instance.
        if(mInstance == null) {
            synchronized (KndDownLoadManager.class) {
                if(mInstance == null) {
                    mInstance = new KndDownLoadManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 启动通知更新任务
     * 
     * @param context 应用程序上下文
     * @param url 文件路径
     * @param name 通知标题
     */
    public void startNotiUpdateTask(Context context, String url,String name) {
        // Post-increment: the first call gets id 0 and leaves mId at 1. An id is used up even when
        // startDownload then refuses the url as already running.
        final int id = mId ++;
        startDownload(context, url, name,id);
    }

    private void startDownload(final Context context, String url,String name, final int id) {
        // A url that DownloadFileManager still reports as running is refused with a toast, so no
        // second notification or download starts for it.
        if(DownloadFileManager.isRunTask(url)) {
            Toast.makeText(context, "当前已经存在该任务下载!", Toast.LENGTH_SHORT).show();
            return;
        }
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        // Starts as an ongoing, determinate bar at 0 of 100; setOngoing(true) keeps the user from
        // swiping it away before finish or error cancels it.
        mBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle(name).setWhen(System.currentTimeMillis())
        .setContentText(mMessage)
        .setOngoing(true)
        .setTicker(name)
        .setProgress(100, 0, false);
        mNotificationManager.notify(id, mBuilder.build());
        
        DownloadFileManager.downloadFile(context, url, new DownloadFileManager.DownloadListenner() {
            // Total length from downloadBegin; while it is 0 or less no progress is drawn, since
            // the bar's maximum is not known yet.
            private int mAllSize = 0;
            private long lastClickTime;
            
            @Override
            public void downloadProgress(String url, int curSize) {
                if(mAllSize <= 0) {
                    return;
                }
                long time = System.currentTimeMillis();
                // Drops updates that come less than 500 ms after the last drawn one: last 1000,
                // now 1300 is skipped, now 1600 is drawn. A gap of 0, or a negative gap when the
                // clock moves back, is not skipped.
                if (0 < (time - lastClickTime) && (time - lastClickTime) < 500) {
                    return;
                }
                lastClickTime = time;
                
                String prog = Util.getProgressPercent(mAllSize, curSize);
                // The bar uses raw byte counts as max and progress, so no scaling to 100 is
                // needed; the text adds the percentage from Util and the received size.
                mBuilder.setProgress(mAllSize, curSize, false);
                mBuilder.setContentText(mMessage + prog + " 已接收" + Util.formatFileLen(curSize));
                mNotificationManager.notify(id, mBuilder.build());
            }
            
            @Override
            public void downloadFinish(String url, File saveFile) {
                // The ongoing notification is removed before the file is handed to AccessInstance
                // to open.
                mNotificationManager.cancel(id);
                AccessInstance.getInstance(context).openFile(saveFile);
            }

            @Override
            public void downloadError(String url) {
                mNotificationManager.cancel(id);
                Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void downloadBegin(String url, int fileLen) {
                mAllSize = fileLen;
            }
        });
    }
}
