/*
 * Drives instant messaging between user 1001, logged in through the app, and user 1002. User 1002
 * receives through a bare MQTT client and sends through server().imAs. Everything the app sends to
 * 1002 lands in toLisi, which tests read by arrival index with lisiGot. The view helpers read
 * conversation and chat rows only from laid-out children, which is why the tall-screen qualifier
 * matters. The tests cover lock-screen pushes, splitting, resending, groups, mentions, forwarding,
 * withdrawal, the conversation list, media, and the text-encoding and unread-count rules.
 */
package com.selvono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.*;
import android.support.v4.view.ViewPager;
import android.text.*;
import android.text.style.ImageSpan;
import android.view.*;
import android.widget.*;

import com.photoselector.ui.PhotoSelectorActivity;
import com.selvono.activity.ChooseMembersActivity;
import com.selvono.activity.MainFragmentActivity;
import com.selvono.im.activity.*;
import com.selvono.im.entity.*;
import com.selvono.im.manager.*;
import com.selvono.im.util.ExpressionUtil;
import com.selvono.im.util.FilePathUtils;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.*;
import org.junit.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Chat: zhangsan uses the app; lisi is the other side, through the stand-in's IM host and broker.
 * A tall screen, so a chat's rows all stay laid out whatever earlier tests left on the server for the group.
 */
@Config(qualifiers = "+h2000dp")
public class ChatJobsTest extends StandInTest {
	/**
	 * Every message pushed to 1002, in arrival order. It is copy-on-write because the MQTT
	 * callback thread adds while the test thread reads.
	 */
	private final List<JSONObject> toLisi = new CopyOnWriteArrayList<>();
	private MqttClient lisi;

	@After
	public void lisiHangsUp() throws Exception {
		// lisi is null when a test never called messageTab.
		if (lisi != null) lisi.disconnect();
	}

	/** lisi's phone listens to what is pushed to lisi; zhangsan logs in and opens the message tab. */
	private MainFragmentActivity messageTab() throws Exception {
		// A nanoTime suffix gives every connection its own client id.
		lisi = new MqttClient("tcp://127.0.0.1:" + server().mqttPort(), "lisi-" + System.nanoTime(), new MemoryPersistence());
		lisi.connect();
		// Subscribes to 1002's push topic; each payload is parsed as JSON as it arrives.
		lisi.subscribe("/push/YOUR_APP_KEY/u/1002", (t, m) -> toLisi.add(new JSONObject(new String(m.getPayload(), "UTF-8"))));
		MainFragmentActivity main = loginFromStart("zhangsan", "123456");
		// Waits until the app has subscribed to its own topic, so a message sent right afterwards
		// is not published before anyone listens.
		waitFor(() -> server().subscribed("u/1001"));
		click(main.findViewById(R.id.main_im_bt));
		return main;
	}

	private static JSONObject txt(String text) throws Exception {
		return new JSONObject().put("type", "IM_txt").put("content", IMMsgCenter.string2Unicode(text));
	}

	/** lisi's app sends to zhangsan (1001) or group 501 as IMMsgCenter.sendChatMsg does; returns the msgID. */
	private static String lisiSends(String to, JSONObject c) throws Exception {
		// 501 is the only group id used; any other target is treated as a direct chat.
		boolean group = to.equals("501");
		c.put("mk", group ? "group" : "chat").put("rids", to).put("senderName", "李四");
		JSONObject req = new JSONObject().put("sender", "1002").put("msgContent", group ? c.put("groupName", "研发讨论组") : c);
		// A group message names group_id, while a chat names a one-element receivers array. The
		// reply's virtualMsgId is the id the app stores the message under, as the
		// getMessageByLocalId(id) check in textGoesBothWaysByMqtt shows.
		return new JSONObject(server().imAs("1002", "/mchl/sendMsg", (group ? req.put("group_id", to)
				: req.put("receivers", new JSONArray().put(to))).toString())).getString("virtualMsgId");
	}

	private JSONObject lisiGot(int i) throws Exception {
		// Blocks until push number i has arrived. Indexes follow arrival, so callers read 0, 1, 2
		// in send order.
		waitFor(() -> toLisi.size() > i);
		return toLisi.get(i).getJSONObject("msgContent");
	}

	/** "text mk rids" of what lisi got. */
	private String lisiRead(int i) throws Exception {
		JSONObject c = lisiGot(i);
		return IMMsgCenter.unicode2String(c.getString("content")) + " " + c.getString("mk") + " " + c.getString("rids");
	}

	/** The conversation rows as "title:preview:bubble|". */
	static String kim(ListView list) {
		// Reads only laid-out children. The badge part is empty when the unread bubble is hidden,
		// so a row with two unread messages reads as name:preview:2|.
		String s = "";
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i), bubble = r.findViewById(R.id.paopao);
			s += ((TextView) r.findViewById(R.id.new_title)).getText() + ":" + ((TextView) r.findViewById(R.id.new_content)).getText()
					+ ":" + (bubble.getVisibility() == View.VISIBLE ? ((TextView) bubble).getText() : "") + "|";
		}
		return s;
	}

	/** The shown half of the chat row (chatL received, chatR sent) or system line whose text holds text, or null. */
	static View row(ListView chat, String text) {
		for (int i = 0; i < chat.getChildCount(); i++) {
			// Each row holds a received half, a sent half and a notice, and only the visible one
			// counts. Halves match on their message text and notices on their own text. contains
			// is used rather than equals, so a mention prefix or surrounding wording still
			// matches.
			for (int id : new int[] { R.id.chatL, R.id.chatR, R.id.notice }) {
				View v = chat.getChildAt(i).findViewById(id);
				if (v != null && v.getVisibility() == View.VISIBLE && ((TextView) (id == R.id.notice ? v
						: v.findViewById(R.id.message_chat_text))).getText().toString().contains(text)) return v;
			}
		}
		return null;
	}

	/** The shown half on that side whose content view of that kind is shown, or null. */
	static View media(ListView chat, int side, int kind) {
		for (int i = 0; i < chat.getChildCount(); i++) {
			View v = chat.getChildAt(i).findViewById(side);
			if (v != null && v.getVisibility() == View.VISIBLE && v.findViewById(kind).getVisibility() == View.VISIBLE) return v;
		}
		return null;
	}

	/** Sent: neither the sending progress nor the error mark shows (a group message may still show its unread state). */
	static boolean sent(View half) {
		// isShown also requires every ancestor to be visible, and a null half counts as not sent,
		// so callers can wait on it.
		return half != null && !half.findViewById(R.id.message_chat_status_pgb).isShown() && !half.findViewById(R.id.message_chat_status_err).isShown();
	}

	/** child, started by parent for a result, has finished: the result reaches parent. */
	static void back(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// Idling the main looper runs whatever handling the result posted before the test
		// continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pick(AdapterView<?> list, int pos) {
		// Uses the laid-out child at pos, so the position must be on screen. It works for ListView
		// and GridView alike.
		list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the row of list showing text, and taps it. */
	static void pick(AdapterView<?> list, String text) throws Exception {
		// The row is looked up again after the wait, since the list may have rebuilt its children
		// in between.
		waitFor(() -> child(list, text) != null);
		pick(list, list.indexOfChild(child(list, text)));
	}

	/** The child of list that shows text in one of its views, or null. */
	static View child(ViewGroup list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
		return null;
	}

	static boolean shows(View v, String text) {
		// Searches depth-first through view groups; only a TextView with exactly this text
		// matches.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return v instanceof TextView && ((TextView) v).getText().toString().equals(text);
	}

	static void send(ChatActivity chat, CharSequence text) throws Exception {
		((EditText) chat.findViewById(R.id.base_chat_et_msg)).setText(text);
		click(chat.findViewById(R.id.base_chat_btn_send));
	}

	/** Taps an item of the chat's "more" panel: 1 album, 2 file, 3 video. */
	static void more(ChatActivity chat, int item) throws Exception {
		click(chat.findViewById(R.id.base_chat_ic_more));
		// Grid positions 1 to 3 are album, file and video.
		pick((GridView) chat.findViewById(R.id.base_chat_more_item_grid), item);
	}

	@Test
	public void textGoesBothWaysByMqtt() throws Exception {
		MainFragmentActivity main = messageTab();
		ListView kim = main.findViewById(R.id.communicate_listview);
		KeyguardManager lock = (KeyguardManager) main.getSystemService(Context.KEYGUARD_SERVICE);
		// Reports the screen as locked, so the incoming push takes the lock path: a notification
		// plus KeyguardActivity.
		shadowOf(lock).setinRestrictedInputMode(true);
		String id = lisiSends("1001", txt("你好，张三"));
		// pushed to zhangsan while the screen is locked: stored, counted, notified, popped up
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		KeyguardActivity popup = next(main, KeyguardActivity.class);
		waitFor(() -> kim(kim).contains("李四:你好，张三:1|"));
		assertEquals("你好，张三", MessageManager.getInstance(main).getMessageByLocalId(id).content.getString("content"));
		// The notification's saved intent targets ChatMsgNotifyJumperActivity and carries sender
		// id 1002.
		Intent jump = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("李四 你好，张三 1002", shadowOf(n).getContentTitle() + " " + shadowOf(n).getContentText() + " " + jump.getStringExtra("id"));
		assertEquals(ChatMsgNotifyJumperActivity.class.getName(), jump.getComponent().getClassName());
		ListView pl = popup.findViewById(R.id.lv_msg);
		waitFor(() -> pl.getChildCount() == 1);
		pick(pl, 0);
		// A real sleep plus advancing the looper clock by 600 ms lets the single tap stand alone,
		// which shows the double-tap hint.
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("双击进行聊天", ShadowToast.getTextOfLatestToast());
		// Two taps in a row count as a double tap and open the chat through the jumper activity.
		pick(pl, 0);
		pick(pl, 0);
		shadowOf(lock).setinRestrictedInputMode(false);
		ChatActivity chat = next(next(popup, ChatMsgNotifyJumperActivity.class), ChatActivity.class);
		ListView msgs = chat.findViewById(R.id.single_chat_listview);
		assertNotNull(row(msgs, "你好，张三"));
		// opening it clears the count; the read status reaches the stand-in
		waitFor(() -> kim(kim).contains("李四:你好，张三:|"));
		// The server's read list for the message gains 1001 once the chat is opened.
		waitFor(() -> new JSONObject(server().message(id)).getJSONArray("read").toString().equals("[\"1001\"]"));
		// empty refused; text with an expression from the face panel
		send(chat, "  ");
		// Text that is only spaces is refused with a toast.
		assertEquals("不能发送空消息", ShadowToast.getTextOfLatestToast());
		EditText input = chat.findViewById(R.id.base_chat_et_msg);
		input.setText("你好");
		// The cursor sits at the end, so the face is inserted after 你好.
		input.setSelection(2);
		click(chat.findViewById(R.id.base_chat_add_face));
		// Face item 1 on the first page becomes an image span in the input, but it goes out as its
		// code text, k_n_d_f001.
		pick((GridView) ((ViewPager) chat.findViewById(R.id.base_chat_face_viewpager)).getChildAt(0), 1);
		assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
		click(chat.findViewById(R.id.base_chat_btn_send));
		assertEquals("你好k_n_d_f001 chat 1002", lisiRead(0));
		assertTrue(lisiGot(0).getString("content").startsWith("\\u4f60\\u597d") && lisiGot(0).getString("senderName").equals("张三"));
		// over 200 characters go out in pieces, in order
		String text = "";
		// 450 letters cycling a to z. The app splits at 200, so 1002 receives 200, 200 and 50
		// characters, in order.
		for (int i = 0; i < 450; i++) text += (char) ('a' + i % 26);
		send(chat, text);
		assertEquals("发送消息内容超长，已分条发送。", ShadowToast.getTextOfLatestToast());
		assertEquals(text.substring(0, 200) + " chat 1002", lisiRead(1));
		assertEquals(text.substring(200, 400) + " chat 1002", lisiRead(2));
		assertEquals(text.substring(400) + " chat 1002", lisiRead(3));
		// a failed send shows the error mark and goes out when tapped
		SharedPreferences sp = chat.getSharedPreferences("msgSyncCenter", 0);
		String host = sp.getString("HTTP_HOST", "");
		// Pointing HTTP_HOST in the msgSyncCenter preferences at a host that does not exist makes
		// the send fail. The original value is restored before the resend.
		sp.edit().putString("HTTP_HOST", host + "-down").commit();
		send(chat, "网络断了");
		waitFor(() -> row(msgs, "网络断了").findViewById(R.id.message_chat_status_err).getVisibility() == View.VISIBLE);
		sp.edit().putString("HTTP_HOST", host).commit();
		// Tapping the status area around the error mark resends the message, which then reaches
		// 1002 as push 4.
		click(row(msgs, "网络断了").findViewById(R.id.message_chat_status));
		assertEquals("网络断了 chat 1002", lisiRead(4));
		waitFor(() -> sent(row(msgs, "网络断了")));
	}

	@Test
	public void groupMentionForwardAndWithdraw() throws Exception {
		MainFragmentActivity main = messageTab();
		ListView kim = main.findViewById(R.id.communicate_listview);
		click(main.findViewById(R.id.im_contact_discussion_group));
		DiscussionGroupListActivity groups = next(main, DiscussionGroupListActivity.class);
		pick((ListView) groups.findViewById(R.id.im_discussion_group_listview), "研发讨论组");
		ChatActivity chat = next(groups, ChatActivity.class);
		ListView msgs = chat.findViewById(R.id.single_chat_listview);
		EditText input = chat.findViewById(R.id.base_chat_et_msg);
		// "@" offers the members
		input.setText("@");
		// Typing @ with the cursor after it opens member choice. The chosen name is inserted as
		// @李四 ahead of the text appended next.
		input.setSelection(1);
		ChooseMembersActivity who = next(chat, ChooseMembersActivity.class);
		pick((ListView) who.findViewById(R.id.choose_members_lv_user), "李四");
		click(who.findViewById(R.id.actionbar_right_btn));
		back(chat, who);
		input.append("看一下");
		click(chat.findViewById(R.id.base_chat_btn_send));
		assertEquals("@李四 看一下 group 501", lisiRead(0));
		// lisi's message shows in the open chat
		String hers = lisiSends("501", txt("收到"));
		waitFor(() -> row(msgs, "收到") != null);
		// withdraw mine; lisi is told
		waitFor(() -> sent(row(msgs, "看一下")));
		// In the long-press menu, item 3 withdraws the message and item 1 forwards it.
		row(msgs, "看一下").findViewById(R.id.message_chat_text).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("撤回", shadowOf(menu).getItems()[3]);
		shadowOf(menu).clickOnItem(3);
		JSONObject c = lisiGot(1);
		// The withdrawal notice carries the msgID of the first message 1002 received, the mention
		// sent above.
		assertEquals("MESSAGE_WITHDRAWAL_GROUP_CHAT " + toLisi.get(0).getString("msgID"), c.getString("type") + " " + c.getString("msgId"));
		// The withdrawn message is replaced by a system line in the open chat.
		waitFor(() -> row(msgs, "你撤回了一条消息") != null && row(msgs, "看一下") == null);
		// forward hers, to a group
		row(msgs, "收到").findViewById(R.id.message_chat_text).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TranspondActivity tr = next(chat, TranspondActivity.class);
		// Row 1 of the forward targets leads to the group list.
		pick((ListView) tr.findViewById(R.id.person_or_group), 1);
		SelectGroupActivity sg = next(tr, SelectGroupActivity.class);
		pick((ListView) sg.findViewById(R.id.select_group_listview), "研发讨论组");
		back(tr, sg);
		// Results travel back innermost first: group picker to forward screen, then forward screen
		// to chat.
		back(chat, tr);
		assertEquals("收到 group 501", lisiRead(2));
		// lisi withdraws hers; zhangsan's list shows it
		server().imAs("1002", "/api/msgWithdraw", new JSONObject().put("msgId", hers).toString());
		// The group's preview becomes the sender's withdrawal line.
		waitFor(() -> kim(kim).matches(".*研发讨论组:[^|]*李四撤回了一条消息:.*"));
	}

	@Test
	public void conversationList() throws Exception {
		MainFragmentActivity main = messageTab();
		ListView kim = main.findViewById(R.id.communicate_listview);
		lisiSends("1001", txt("周报写好了吗"));
		// pushes are handled on a pool of threads: the next one waits, so it is the later one
		waitFor(() -> kim(kim).contains("李四:周报写好了吗:1|"));
		String late = lisiSends("1001", txt("今天下班前给我"));
		lisiSends("501", txt("开会了"));
		waitFor(() -> kim(kim).contains("李四:今天下班前给我:2|") && kim(kim).contains("研发讨论组:李四:开会了:1|"));
		// withdrawn while no chat is open (once stored)
		waitFor(() -> MessageManager.getInstance(main).getMessageListById("1002", Long.MAX_VALUE, 20, 0).size() == 2);
		server().imAs("1002", "/api/msgWithdraw", new JSONObject().put("msgId", late).toString());
		// The unread count stays at 2 while the preview changes to the withdrawal line.
		waitFor(() -> kim(kim).contains("李四:李四撤回了一条消息:2|"));
		// search, then the history from the tables
		EditText search = main.findViewById(R.id.im_contact_filter_edit);
		search.setText("周报");
		// Row 0 of the search results opens that chat; clearing the search afterwards restores the
		// normal list.
		pick((ListView) main.findViewById(R.id.msg_lv_search_result), 0);
		search.setText("");
		ChatActivity chat = next(main, ChatActivity.class);
		ListView msgs = chat.findViewById(R.id.single_chat_listview);
		assertNotNull(row(msgs, "周报写好了吗"));
		assertNotNull(row(msgs, "李四撤回了一条消息"));
		// pin
		click(chat.findViewById(R.id.actionbar_right_btn));
		click(next(chat, GroupInfoActivity.class).findViewById(R.id.switch_chat_top_btn));
		waitFor(() -> kim(kim).startsWith("李四:"));
		// A pinned conversation moves to the top and is tinted 0xFFEEFFEE.
		assertEquals(0xFFEEFFEE, ((ColorDrawable) kim.getChildAt(0).findViewById(R.id.recent_chat_layout).getBackground()).getColor());
		// draft
		((EditText) chat.findViewById(R.id.base_chat_et_msg)).setText("草稿内容");
		chat.finish();
		// finish alone does not run destroy under Robolectric, so performDestroy is called to let
		// the draft reach the list.
		ReflectionHelpers.callInstanceMethod(chat, "performDestroy");
		waitFor(() -> kim(kim).startsWith("李四:草稿内容:|"));
		assertEquals(View.VISIBLE, kim.getChildAt(0).findViewById(R.id.tv_draft).getVisibility());
		// delete: swipe left, then the button
		View group = child(kim, "研发讨论组").findViewById(R.id.recent_chat_layout);
		// A leftward drag of 100 px, from x 200 to 100, reveals the delete button. Idling 500 ms
		// lets the slide settle before the tap.
		group.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 10, 0));
		group.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		click(child(kim, "研发讨论组").findViewById(R.id.recent_chat_item_delete));
		assertFalse(kim(kim).contains("研发讨论组"));
		// The notice for group 501, target type 2, is removed along with the row.
		assertNull(NoticeManager.getInstance(main).getNotice("501", 2));
	}

	@Test
	public void imagesFilesVoiceAndVideo() throws Exception {
		// Marking storage as mounted lets the app read the files written below under external
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sd = Environment.getExternalStorageDirectory();
		// The files hold placeholder bytes. The registered media provider answers every album and
		// video query with these two paths.
		gallery(write(new File(sd, "DCIM/p1.jpg"), "jpeg"), write(new File(sd, "DCIM/v1.mp4"), "mp4data"));
		write(new File(sd, "Documents/报告.txt"), "季度报告");
		MainFragmentActivity main = messageTab();
		ListView kim = main.findViewById(R.id.communicate_listview);
		lisiSends("1001", txt("发些东西给我"));
		waitFor(() -> child(kim, "李四") != null);
		click(child(kim, "李四").findViewById(R.id.recent_chat_layout));
		ChatActivity chat = next(main, ChatActivity.class);
		ListView msgs = chat.findViewById(R.id.single_chat_listview);
		// a picture from the album, uploaded, then sent
		more(chat, 1);
		PhotoSelectorActivity album = next(chat, PhotoSelectorActivity.class);
		pick((GridView) album.findViewById(com.photoselector.R.id.photoselector_grid), 0);
		click(album.findViewById(com.photoselector.R.id.photoselector_ok));
		back(chat, album);
		JSONObject img = lisiGot(0);
		// a file from the chooser
		more(chat, 2);
		FileChooserActivity files = next(chat, FileChooserActivity.class);
		ListView fl = files.findViewById(R.id.list_file);
		pick(fl, 0);
		pick(fl, 1);
		pick(fl, 0);
		click(files.findViewById(R.id.btn_send));
		back(chat, files);
		JSONObject doc = lisiGot(1).getJSONObject("fileInfo");
		// The size is 12 because the four Chinese characters of 季度报告 take three UTF-8 bytes each.
		assertEquals("报告.txt 12", doc.getString("name") + " " + doc.getInt("size"));
		// a video from the grid, then opened
		more(chat, 3);
		VideoGridActivity videos = next(chat, VideoGridActivity.class);
		pick((GridView) videos.findViewById(R.id.gridview), 1);
		back(chat, videos);
		JSONObject video = lisiGot(2);
		// The duration of 4000 comes from the provider's row, and the app sends a compressed copy
		// named v1_Compress.mp4.
		assertEquals("IM_video 4000 v1_Compress.mp4", video.getString("type") + " " + video.getString("time") + " "
				+ video.getJSONObject("fileInfo").getString("name"));
		waitFor(() -> sent(media(msgs, R.id.chatR, R.id.message_chat_video)));
		click(media(msgs, R.id.chatR, R.id.message_chat_video).findViewById(R.id.message_chat_video));
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Opening the video starts a chooser whose wrapped intent has type video/mp4.
		assertEquals("video/mp4", ((Intent) open.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		// voice, held two seconds near the bottom of the screen (the phone's mic writes the files)
		click(chat.findViewById(R.id.base_chat_ic_mic));
		// Robolectric has no microphone, so the recordings are written by hand: one in the record
		// folder, and one at fileSavePath once the press has set it.
		write(new File(FilePathUtils.getIntance(chat).getDefaultRecordPath(), "test.amr"), "#!AMR");
		View talk = chat.findViewById(R.id.base_chat_input_amr);
		int y = chat.getResources().getDisplayMetrics().heightPixels - 10;
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		String amr = ReflectionHelpers.getField(chat, "fileSavePath");
		write(new File(amr), "#!AMR voice");
		// Waiting for the timer to read 00:02 keeps the press long enough before it is released.
		waitFor(() -> "00:02".equals(((TextView) chat.findViewById(R.id.voice_timer)).getText().toString()));
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
		JSONObject voice = lisiGot(3);
		waitFor(() -> sent(media(msgs, R.id.chatR, R.id.message_chat_record)));
		View mine = media(msgs, R.id.chatR, R.id.message_chat_record);
		// The shown length is the sent time followed by a quote mark.
		assertEquals(voice.getString("time") + "\"", ((TextView) mine.findViewById(R.id.message_chat_record_time)).getText().toString());
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		// Registering media info for the recording's path lets the shadow player prepare and start
		// it. The tap must create exactly one player.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(amr), new ShadowMediaPlayer.MediaInfo(2000, 0));
		click(mine.findViewById(R.id.message_chat_content));
		waitFor(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		// lisi sends the picture back; it is downloaded from its fileInfo and opens in the viewer
		lisiSends("1001", new JSONObject().put("type", "IM_img").put("content", "[图片]").put("fileInfo", img.getJSONObject("fileInfo")));
		waitFor(() -> sent(media(msgs, R.id.chatL, R.id.message_chat_image)));
		click(media(msgs, R.id.chatL, R.id.message_chat_image).findViewById(R.id.message_chat_content));
		List<String> paths = next(chat, ImageViewPagerActivity.class).getIntent().getStringArrayListExtra("path");
		assertEquals(2, paths.size());
		// The viewer receives both pictures, the sent one and the received one, and their bytes
		// are identical.
		assertArrayEquals(Files.readAllBytes(new File(paths.get(0)).toPath()), Files.readAllBytes(new File(paths.get(1)).toPath()));
	}

	/** The phone's media store: one picture and one video of 4 s. */
	private static void gallery(File picture, File video) {
		ContentProvider media = new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(new String[] { "_data", "duration" });
				// Every query returns one row: the video's path for a URI containing video,
				// otherwise the picture's path, both with duration 4000.
				c.addRow(new Object[] { (uri.toString().contains("video") ? video : picture).getPath(), 4000L });
				return c;
			}
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues v) { return null; }
			public int delete(Uri uri, String s, String[] a) { return 0; }
			public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		};
		ShadowContentResolver.registerProviderInternal("media", media);
	}

	private static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		// Creates the parent folders first and returns the written file.
		return Files.write(f.toPath(), text.getBytes("UTF-8")).toFile();
	}

	@Test
	public void rulesOfTextCountsWithdrawAndExpressions() throws Exception {
		Context ct = RuntimeEnvironment.getApplication();
		// text travels as \\u + hex per char, unpadded; only text starting with \\u is decoded
		String s = "Hi 你好😀\\";
		assertEquals("\\u48\\u69\\u20\\u4f60\\u597d\\ud83d\\ude00\\u5c", IMMsgCenter.string2Unicode(s));
		assertEquals(s, IMMsgCenter.unicode2String(IMMsgCenter.string2Unicode(s)));
		assertEquals("a\\u4f60", IMMsgCenter.unicode2String("a\\u4f60"));
		// unread counts add up, opening sets -1, the next one counts from 0; an older message keeps the preview
		NoticeManager notices = NoticeManager.getInstance(ct);
		// Two unread messages from 1002 add up to a count of 2. The older message, at time 1000,
		// leaves the newer preview in place.
		IMMsgCenter.noticeList(ct, 1, 1, 0, msg("a", "1002", 2000, "晚上好"));
		IMMsgCenter.noticeList(ct, 1, 1, 0, msg("b", "1002", 1000, "早上好"));
		assertEquals("2 晚上好", notices.getNotice("1002", 0).msgCount + " " + new JSONObject(notices.getNotice("1002", 0).content).get("content"));
		// Opening the chat passes -1, which is stored as -1; the next message then counts from 0
		// up to 1.
		IMMsgCenter.noticeList(ct, 0, -1, 0, msg("a", "1002", 2000, "晚上好"));
		assertEquals(-1, notices.getNotice("1002", 0).msgCount);
		IMMsgCenter.noticeList(ct, 1, 1, 0, msg("c", "1002", 3000, "晚安"));
		assertEquals(1, notices.getNotice("1002", 0).msgCount);
		// a group withdraw in the background: the message becomes a system line, the group's preview tells it, not lisi's chat
		IMMessage g = msg("g1", "501", 4000, "开会了");
		// The group message is recorded in the notice list and stored, so the background
		// withdrawal can find both.
		IMMsgCenter.noticeList(ct, 1, 1, 2, g);
		MessageManager.getInstance(ct).saveIMMessage(g);
		waitFor(() -> notices.getNotices().size() == 2 && MessageManager.getInstance(ct).exist("g1"));
		IMMsgCenter.handleGroupWithdraw(ct, new JSONObject().put("msgContent", new JSONObject().put("msgId", "g1")
				.put("senderId", "1002").put("groupId", "501").put("type", "MESSAGE_WITHDRAWAL_GROUP_CHAT")));
		assertEquals("sys", MessageManager.getInstance(ct).getMessageByLocalId("g1").content.getString("type"));
		// Only the group's notice, 501, mentions the withdrawal; the direct chat with 1002 does
		// not.
		for (Notice n : notices.getNotices()) assertEquals(n.id, n.id.equals("501"), n.content.contains("撤回了一条消息"));
		// expression codes k_n_d_f000-107 turn into image spans over just their text
		SpannableString faces = ExpressionUtil.txtToFace(ct, "好k_n_d_f000和k_n_d_f107k_n_d_f108", "k_n_d_f0[0-9]{2}|k_n_d_f10[0-7]", 16, 16);
		String at = "";
		for (ImageSpan span : faces.getSpans(0, faces.length(), ImageSpan.class)) at += faces.getSpanStart(span) + "-" + faces.getSpanEnd(span) + " ";
		assertEquals("1-11 12-22 ", at);
		// isFaceImg checks the code that ends at index 11 against the same 000 to 107 range.
		assertTrue(BaseChatActivity.isFaceImg("好k_n_d_f107", 11));
		assertFalse(BaseChatActivity.isFaceImg("好k_n_d_f108", 11));
	}

	/** A text from lisi to target 1002 (a chat) or 501 (a group). */
	private static IMMessage msg(String id, String target, long time, String text) throws Exception {
		IMMessage m = new IMMessage(id, time, target, false, "1002", time, new JSONObject().put("type", "IM_txt").put("content", text), 1);
		// targetType 2 marks group 501, and 0 marks a direct chat.
		m.targetType = target.equals("501") ? 2 : 0;
		return m;
	}
}
