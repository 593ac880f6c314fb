/*
 * Shows the three latest incoming messages over the lock screen and turns the screen on. Both
 * onCreate and onNewIntent pass the intent to refresh, which appends the "immessage.key" message,
 * drops the oldest entries, and redraws the list. Tapping a row starts a 500 ms window. A second
 * tap within it opens ChatMsgNotifyJumperActivity for the tapped row and closes this screen. If no
 * second tap comes, a delayed handler message shows a hint toast.
 */
package com.selvono.im.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.selvono.activity.BaseActivity;
import com.selvono.im.adapter.KeyguardAdapter;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.util.IMPubUtil;
import com.selvono.xsimple.hc.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class KeyguardActivity extends BaseActivity {

	private List<IMMessage> msgs;
	private KeyguardAdapter adapter;
	private ListView lvMsg;
	private Context ct;
	/**
	 * Time of the last tap that did not open a chat; it starts at 0, so the first tap never counts
	 * as a double tap.
	 */
	private long lastClick;
	
	private Handler hToast; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ct = this;

		getWindow(). addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		setContentView(R.layout.kim_activity_keyguard);

		msgs = new ArrayList<IMMessage>();

		adapter = new KeyguardAdapter(ct, msgs);

		lvMsg = (ListView) findViewById(R.id.lv_msg);

		lvMsg.setAdapter(adapter);

		lvMsg.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Cancel any pending hint, so a second tap inside the window suppresses the toast.
				hToast.removeMessages(0);
				// With taps at t=1000 and t=1400, the gap is 400 ms, which is within 500, so the
				// chat opens. A second tap at t=1600 instead finds the toast already shown at 1500
				// and starts a new window. Rows are not compared, so the second tap opens
				// whichever row it hits.
				if (System.currentTimeMillis() - lastClick <= 500){
					IMMessage msg = msgs.get(position);
					JSONObject jsonContent = msg.content;
					Intent intent = new Intent(ct, ChatMsgNotifyJumperActivity.class);
					
					intent.putExtra("keyguard", true);
					intent.putExtra("isCustomerService", jsonContent.optBoolean("isCustomerService", false));
					intent.putExtra("id", msg.targetId);
					intent.putExtra("senderId", msg.senderId);
					// 2 when GroupManager knows targetId as a group, otherwise 0.
					intent.putExtra("type", GroupManager.getInstance(ct).getGroup(msg.targetId) !=null ? 2 : 0);
					intent.putExtra("type_", jsonContent.optString("type",""));
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}else{
					lastClick = System.currentTimeMillis();
					hToast.sendEmptyMessageDelayed(0, 500);
				}
			}
		});

		// dispatchMessage is overridden, so any message posted here shows the hint; taps can only
		// arrive after onCreate returns, by which point this field is set.
		hToast = new Handler(){
			@Override
			public void dispatchMessage(Message msg) {
				Toast.makeText(ct, "双击进行聊天", Toast.LENGTH_SHORT).show();
			}
		};
		
		refresh(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		refresh(intent);
	    super.onNewIntent(intent);
	}

	
	private void refresh(Intent intent){
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Acquiring and releasing at once, with ACQUIRE_CAUSES_WAKEUP, wakes the screen for each
		// new message without holding it on.
		PowerManager.WakeLock wl =  pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, "louck");
		wl.acquire();
		wl.release();
		
		IMMessage msg = intent.getParcelableExtra("immessage.key");
		
		msgs.add(msg);

		// Keeps the newest three; with four entries, index 0 (the oldest) is removed.
		while(msgs.size() > 3){
			msgs.remove(0);
		}
		
		adapter.notifyDataSetChanged();
		
		IMPubUtil.setListViewHeightBasedOnChildren(lvMsg);
	}
	
	
}
