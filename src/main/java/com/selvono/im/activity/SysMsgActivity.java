/*
 * Shows the stored messages whose target id is kingnode and keeps the list live. initView loads
 * them into listData, the same list the adapter displays, and the local receiver inserts each
 * newly arrived kingnode message at the top of it. The action bar's right text acts as a clear
 * button, shown only while there are messages. Confirming a clear empties the list, deletes the
 * stored messages and broadcasts the deletion.
 */
package com.selvono.im.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.selvono.activity.BaseActivity;
import com.selvono.im.adapter.SysMsgAdapter;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.User;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.util.IMPubConstant;
import com.selvono.utils.Util;
import com.selvono.widget.ActionBar;
import com.selvono.xsimple.hc.R;

import java.util.List;

/**
 * 系统消息界面
 */
public class SysMsgActivity extends BaseActivity implements View.OnClickListener {

    private ListView mListView;
    private List<IMMessage> listData;
    private SysMsgAdapter mAdapter;
    private ActionBar bar;

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only new-message broadcasts are handled; the batch arrives as a parcelable list
            // under immessage.key.
            if (IMPubConstant.ACTION_NEW_MESSAGE.equals(action)) {
                List<IMMessage> messages = null;
                messages = intent.getParcelableArrayListExtra("immessage.key");
                if (null != messages && !messages.isEmpty()) {
                    for (IMMessage msg : messages) {
                        if (msg == null) {
                            continue;
                        }
                        // Messages for other targets are skipped; each kept one goes to the top of
                        // the list and re-enables the clear text.
                        if(msg == null || !msg.targetId.equals("kingnode")){
                            continue;
                        }

                        bar.setRightTxt("清空");
                        listData.add(0,msg);
                        IMMsgCenter.noticeList(ct, 0, 0, new User("kingnode", "系统消息", -1, "").type,msg);
                    }
                    // One refresh after the loop covers the whole batch.
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kim_activity_sys_msg);
        initView();
        initReceiver();
    }

    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(IMPubConstant.ACTION_NEW_MESSAGE);
        Util.registerLocalReceiver(this, receiver, filter);
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.im_sys_msg_listview);
        // Because the adapter holds this same list, adding to it or clearing it shows on screen
        // after notifyDataSetChanged.
        listData = MessageManager.getInstance(ct).getMessageListById("kingnode", Long.MAX_VALUE, 20, 0);
        mAdapter = new SysMsgAdapter(ct, listData);
        mListView.setAdapter(mAdapter);

        bar = (ActionBar)findViewById(R.id.im_actionbar);
        bar.setTitle("系统消息");
        // The clear text only appears when there is something to clear.
        if(listData.size() > 0){
            bar.setRightTxt("清空");
        }else{
            bar.setRightTxt("");
        }
        bar.setRightListenner(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Clearing happens only after the user confirms; the cancel button does nothing.
                new AlertDialog.Builder(ct).setTitle("温馨提示").setMessage("你确定要清空所有系统消息吗？").setNegativeButton("取消",null).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0,
                                        int arg1) {
                        bar.setRightTxt("");
                        listData.clear();
                        mAdapter.notifyDataSetChanged();
                        MessageManager.getInstance(ct).delMessageById("kingnode", 0);
                        // Tells other screens that the kingnode history was deleted, with id
                        // kingnode and type -1.
                        Intent intent = new Intent(IMPubConstant.ACTION_DELETE_HISTORY_MESSAGE);
                        intent.putExtra("id", "kingnode");
                        intent.putExtra("type", -1);
                        sendBroadcast(intent);
                    }
                }).show();

            }
        });
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
}
