/*
 * Helpers that size a ListView to show every row at once, read an audio file's length, and hand a
 * number or address to the SMS, phone or email app. The methods share no state and can be called
 * in any order; each intent method needs a Context that can start activities.
 */
package com.selvono.im.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selvono.utils.LogUtil;
import com.selvono.xsimple.hc.R;

/**
 * 功能说明：基本工具类，媒体类，跳转类等
 */
public class IMPubUtil {

    /**
     * 方法描述：重新设置listview的高度
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        // Each row is measured with both specs set to 0 (UNSPECIFIED), so it reports its natural
        // height. For example, 3 rows of 50 px with a 2 px divider give 150 + 2 × 2 = 154. With no
        // rows, the height becomes minus one divider height. Call this after the adapter is set,
        // and again whenever the data changes.
        int totalHeight = 0;
        int len = listAdapter.getCount();
        for (int i = 0; i < len; i++) { // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

    /**
     * 方法描述：计算语音的时间
     */
    public static int getVoiceTime(String path) {
        // Returns MediaPlayer's duration in milliseconds. It returns 0 for a null or empty path,
        // and 0 when any step throws (the exception is logged). prepare() is synchronous, so this
        // blocks the calling thread while the file is opened.
        int lengtehStr = 0;
        try {
            if (null != path && !"".equals(path)) {
                MediaPlayer media = new MediaPlayer();
                try {
                    media.setDataSource(path);
                    media.prepare();
                    lengtehStr = media.getDuration();
                } finally {
                    // Released in finally so the native player is freed even when setDataSource or
                    // prepare throws.
                    media.release();
                }
            }
        } catch (Exception e) {
            LogUtil.exception(e);
        }
        return lengtehStr;
    }


    /**
     * 方法描述：处理短信
     *
     * @param sms 号码
     */
    public static void opneMsg(Context ct, String sms) {
        // The smsto: scheme with an empty sms_body opens a messaging app addressed to the number.
        // startActivity throws ActivityNotFoundException if no app handles it.
        Uri smsToUri = Uri.parse("smsto:" + sms);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        intent.putExtra("sms_body", "");
        ct.startActivity(intent);
    }

    /**
     * 方法描述：处理电话
     *
     * @param phoneNum 号码
     */
    public static void callPhone(Context ct, String phoneNum) {
        final String[] telNumber;
        // Only the full-width comma "，" splits the string. ASCII commas stay inside one entry, so
        // "123,456" is shown as a single choice.
        if (phoneNum.contains("，")) {
            telNumber = phoneNum.split("，");
        } else {
            telNumber = new String[]{phoneNum};
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ct);
        builder.setTitle(ct.getResources().getString(R.string.txt_please_select_phone))
                .setItems(telNumber, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's index, so it indexes telNumber directly.
                        // ACTION_CALL dials without user confirmation and needs the CALL_PHONE
                        // permission.
                        Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telNumber[which]));
                        ct.startActivity(phoneIntent);
                    }
                });
        Dialog dialogs = builder.create();
        dialogs.setCancelable(true);
        dialogs.setCanceledOnTouchOutside(true);
        dialogs.show();
    }

    /**
     * 方法描述：电子邮件处理
     *
     * @param recemail     收件人邮箱地址
     * @param emailtitle   邮件标题
     * @param emailcontent 邮件正文
     */
    public static void openEmail(Context ct, String recemail, String emailtitle, String emailcontent) {
        Uri uri = Uri.parse("mailto:" + recemail);
        Intent senTobox = new Intent(Intent.ACTION_SENDTO, uri);// 启动邮件发送端窗口
        senTobox.putExtra(Intent.EXTRA_SUBJECT, emailtitle);
        senTobox.putExtra(Intent.EXTRA_TEXT, emailcontent);
        // createChooser shows the app picker on every call instead of using a default mail app.
        ct.startActivity(Intent.createChooser(senTobox, ct.getString(R.string.select_mail_app)));
    }
}
