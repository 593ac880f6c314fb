/*
 * Checks how the app handles pushes that are not chat, the hidden debug log, encrypted transport
 * and usage records. Some tests go through the UI after a login, others call PushMsgReceiver,
 * EncryptCenter and the databases directly. Pushes go out through the server's push method on a
 * topic, and the test then waits for a badge, a notification or a finishing activity. Transport
 * checks read the HttpMsg lines captured by ShadowLog, so ShadowLog.clear() separates one login's
 * posts from the next. EncryptCenter is a single shared instance whose hosts and server version
 * persist between calls, so encryptionSwitch sets both before its checks.
 */
package com.selvono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.selvono.access.js.KndFunc;
import com.selvono.activity.AlertDialogActivity;
import com.selvono.activity.LogActivity;
import com.selvono.activity.LoginActivity;
import com.selvono.activity.MainFragmentActivity;
import com.selvono.activity.WebViewActivity;
import com.selvono.data.db.LogDao;
import com.selvono.msgsync.DbOpenHelper;
import com.selvono.msgsync.EncryptCenter;
import com.selvono.receiver.PushMsgReceiver;
import com.selvono.standin.StandInServer;
import com.selvono.utils.AppManager;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.LogUtil;
import com.selvono.utils.LoginUtil;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Non-chat pushes, the debug log, encrypted transport and usage records, and the rules they rest on. */
public class PushLogCryptoTest extends StandInTest {

	/**
	 * The Robolectric application, used for system services and as the Context of direct calls.
	 */
	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A notice raises the home badge; a URL notice notifies, its dialog opens the pushMsg page; the device topic logs out. */
	@Test
	public void pushesBadgeNotifyOpenPageAndDeviceLogout() throws Exception {
		// The device id is set before login; later the test waits for a subscription on imei-p13
		// and pushes to that topic.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei-p13");
		MainFragmentActivity main = loginFromStart("zhangsan", "123456");
		// Waits for the device subscription and for the unpacked pushMsg page, which the dialog of
		// the URL notice opens later.
		waitFor(() -> server().subscribed("imei-p13") && new File(FilePathUtils.getDefaultUnzipFile(), "pushMsg/index.html").isFile());

		// A notice on u/1001 only shows the home count view and sets PushMsgReceiver.isShow.
		server().push("u/1001", new JSONObject().put("type", "notice").put("title", "公告").put("message", "新公告").toString());
		waitFor(() -> main.findViewById(R.id.main_contact_tv_count).getVisibility() == View.VISIBLE);
		assertTrue(PushMsgReceiver.isShow);

		server().push("u/1001", new JSONObject().put("type", "URL").put("title", "待办").put("message", "您有新的待办").put("url", "db_oa").toString());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// URL notices are posted under notification id 252.
		waitFor(() -> shadowOf(nm).getNotification(252) != null);
		Notification n = shadowOf(nm).getNotification(252);
		assertEquals("待办", shadowOf(n).getContentTitle().toString());
		// The notification's pending intent is unwrapped and the dialog activity is built from it,
		// as tapping the notification would do.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		AlertDialogActivity alert = Robolectric.buildActivity(AlertDialogActivity.class, open).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您有新的待办", shadowOf(dialog).getMessage().toString());
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		WebViewActivity page = next(alert, WebViewActivity.class);
		assertEquals("pushMsg", page.getIntent().getStringExtra("type"));
		// The page loads the local pushMsg index with the push's url as the value query parameter.
		assertTrue(shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl().endsWith("/pushMsg/index.html?value=db_oa"));

		// Any push on the device topic, whatever its type, finishes the main screen and starts the
		// dialog activity with uri dwline.
		server().push("imei-p13", new JSONObject().put("type", "any").toString());
		waitFor(() -> main.isFinishing());
		Intent logout = shadowOf(main).getNextStartedActivity();
		assertEquals(AlertDialogActivity.class.getName(), logout.getComponent().getClassName());
		assertEquals("dwline", logout.getStringExtra("uri"));
	}

	/** Rule: only dwline, clearClient and clearDevice end the session, in the foreground and in the background. */
	@Test
	public void pushTypesThatEndTheSession() throws Exception {
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		for (int importance : new int[] { ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND,
				ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND }) {
			// The only running process is the app's own, with the chosen importance, so the
			// receiver sees the app in the foreground and then in the background.
			ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), 1, null);
			p.importance = importance;
			List<ActivityManager.RunningAppProcessInfo> ps = new ArrayList<>();
			ps.add(p);
			shadowOf(am).setProcesses(ps);
			for (String type : new String[] { "dwline", "clearClient", "clearDevice", "notice", "systemmes", "upgrade_0", "" }) {
				// A fresh activity registered with AppManager for each type shows whether that
				// push finished the app's activities.
				Activity a = Robolectric.buildActivity(Activity.class).create().get();
				AppManager.getAppManager().addActivity(a);
				// Calls the receiver's static method directly, with a null third argument and no
				// server involved.
				PushMsgReceiver.mxmPush(app(), new JSONObject().put("type", type).put("title", "t").put("message", "m"), null);
				// The message names the importance and the type, for example "100 notice", so a
				// failure shows which case broke.
				assertEquals(importance + " " + type, type.matches("dwline|clearClient|clearDevice"), a.isFinishing());
			}
		}
		// In the background the clearDevice notice opens the logout dialog, whose OK ends the process.
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// After the loop the last importance set is background, and the clearDevice push then
		// posts notification 200.
		PushMsgReceiver.mxmPush(app(), new JSONObject().put("type", "clearDevice").put("title", "t").put("message", "清除设备"), null);
		Intent open = shadowOf(shadowOf(nm).getNotification(200).contentIntent).getSavedIntent();
		Robolectric.buildActivity(AlertDialogActivity.class, open).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog cannot be cancelled, and its OK button kills the process, which
		// ShadowProcess.wasKilled shows.
		assertFalse(shadowOf(dialog).isCancelable());
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/** Six quick taps on the login logo turn logging on, LogActivity lists entries as they come and uploads the log to the stand-in. */
	@Test
	public void hiddenSwitchTurnsOnDebugLog() throws Exception {
		MainFragmentActivity guest = next(start(), MainFragmentActivity.class);
		click(guest.findViewById(R.id.main_me_bt));
		click(guest.findViewById(R.id.mine_information));
		LoginActivity login = next(guest, LoginActivity.class);
		View logo = login.findViewById(R.id.welconme_iv);
		for (int i = 0; i < 5; i++) {
			logo.performClick();
		}
		// Five taps leave debug off and the sixth turns it on.
		assertFalse(LogUtil.debug);
		logo.performClick();
		assertTrue(LogUtil.debug);
		assertEquals("调试模式启动", ShadowToast.getTextOfLatestToast());
		// With debug on, a tap on the logo opens LogActivity.
		click(logo);
		LogActivity log = next(login, LogActivity.class);
		ListView list = log.findViewById(R.id.lv_log);
		// Entries are counted before the login so that only the new ones are examined.
		int before = list.getAdapter().getCount();
		((EditText) login.findViewById(R.id.text_user)).setText("nobody");
		((EditText) login.findViewById(R.id.text_pwd)).setText("123456");
		// A login with an unknown user still sends requests, and logging them adds entries.
		click(login.findViewById(R.id.login_btn));
		waitFor(() -> list.getAdapter().getCount() > before);
		LogDao.LogItem first = (LogDao.LogItem) list.getAdapter().getItem(before);
		// The first new entry is the request to /server/info.
		assertTrue(first.tag + ": " + first.msg, first.msg.contains("/server/info"));

		// the upload goes to the stand-in (log_upload_key); its reply is the toast
		click(log.findViewById(R.id.tv_upload));
		// Upload asks for confirmation, and OK sends the log file.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// The reply is shown raw as a toast and is recognised by its leading brace.
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("{"));
		JSONObject reply = new JSONObject(ShadowToast.getTextOfLatestToast());
		byte[] sent = Files.readAllBytes(new File(FilePathUtils.getDefaultFilePath(), reply.getString("name")).toPath());
		// The uploaded file is the SQLite log database, checked by its 15-byte header text.
		assertEquals("SQLite format 3", new String(sent, 0, 15));
		// Reading the returned path from the server over https gives back the same bytes.
		try (InputStream held = new URL("https://127.0.0.1:" + server().httpsPort() + "/mxm" + reply.getString("url")).openStream()) {
			assertArrayEquals(sent, held.readAllBytes());
		}
	}

	/** With EM "" the whole login goes plain; the app's own silent login with EM "AEM" encrypts to both hosts. */
	@Test
	public void transportPlainOrEncryptedAsServerSays() throws Exception {
		MainFragmentActivity main;
		// EM is empty only for this login and is restored in finally, so a failure cannot leave
		// other tests on plain transport.
		try {
			StandInServer.setEm("");
			main = loginFromStart("lisi", "123456");
		} finally {
			StandInServer.setEm("AEM");
		}
		// With EM empty the stored version is "" and both login posts go plain.
		assertEquals("", EncryptCenter.getInstance().getCurrentServerVersion());
		assertEquals("[/mchl/jsse plain, /mxm plain]", posts());
		// Clears the captured lines so posts() sees only the next login.
		ShadowLog.clear();
		final boolean[] done = new boolean[1];
		// A direct LoginUtil login with the server back on AEM; fail does nothing, so only success
		// ends the wait.
		new LoginUtil(main).login("lisi", "123456", new LoginUtil.LoginResult() {
			public void success() {
				done[0] = true;
			}

			public void fail(String errCode, String msg) {
			}
		});
		waitFor(() -> done[0]);
		assertEquals("AEM", EncryptCenter.getInstance().getCurrentServerVersion());
		assertEquals("[/mchl/jsse AEM, /mxm AEM]", posts());
	}

	/** The login posts the app's Http sent to each host, "AEM" or "plain" by the X-xSimple-EM header they carried. */
	private static String posts() {
		Set<String> seen = new TreeSet<>();
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("HttpMsg")) {
			// Only post lines to a login path count; a message containing /mchl/jsse/ is the IM
			// host and anything else /mxm, and the TreeSet sorts and drops repeats, so two AEM
			// posts to each host give "[/mchl/jsse AEM, /mxm AEM]".
			if (l.msg.startsWith("post>>>") && l.msg.matches("[^,]*/(api|mchl)/login,.*")) {
				seen.add((l.msg.contains("/mchl/jsse/") ? "/mchl/jsse" : "/mxm") + (l.msg.contains("X-xSimple-EM=AEM") ? " AEM" : " plain"));
			}
		}
		return seen.toString();
	}

	/** Rule: only bodies to the app and IM hosts are encrypted, only while the server version is AEM, and they decrypt back. */
	@Test
	public void encryptionSwitch() throws Exception {
		EncryptCenter ec = EncryptCenter.getInstance();
		ec.setAppHost("https://h:1/mxm");
		ec.setMchlHost("https://h:1/mchl/jsse");
		// The hosts are set so that app and im match the app and IM hosts by prefix, while other
		// matches neither.
		String app = "https://h:1/mxm/api/login", im = "https://h:1/mchl/jsse/mchl/login", other = "https://o:2/x";
		String body = "{\"loginName\":\"张三\"}";
		Map<String, String> form = new HashMap<>();
		form.put("user", "张三");
		// With version "" JSON passes through unchanged and a form becomes "", even for a host
		// that would otherwise be encrypted.
		ec.setCurrentServerVersionn("");
		assertEquals(body, ec.encryptJson(app, body));
		assertEquals("", ec.encryptForm(im, form));
		ec.setCurrentServerVersionn("AEM");
		// With AEM but an unrelated host, JSON is unchanged and the form is "" again.
		assertEquals(body, ec.encryptJson(other, body));
		assertEquals("", ec.encryptForm(other, form));
		// A body encrypted for the IM host changes, and decrypting it through the app host's URL
		// still returns the original.
		String enc = ec.encryptJson(im, body);
		assertNotEquals(body, enc);
		assertEquals(body, ec.decryptXsimple(app, enc));
		// A form encrypted for the app host decrypts to its URL-encoded text, the name's UTF-8
		// bytes percent-encoded.
		assertEquals("user=%E5%BC%A0%E4%B8%89", ec.decryptXsimple(im, ec.encryptForm(app, form)));
	}

	/** From the first start, enable, network, login, menu and native events are kept in user_collection. */
	@Test
	public void usageRecordsKept() throws Exception {
		// wangwu logs in and opens the workbench, and tapping the first tile of the first module
		// records a menu event.
		MainFragmentActivity main = loginFromStart("wangwu", "123456");
		click(main.findViewById(R.id.main_word_bt));
		ListView modules = main.findViewById(R.id.main_tab_work_list);
		waitFor(() -> modules.getChildCount() > 0);
		GridView tiles = modules.getChildAt(0).findViewById(R.id.item_module_grid);
		shadowOf(tiles).performItemClick(0);
		KndFunc k = (KndFunc) shadowOf(
				(WebView) main.findViewById(R.id.home_webview)).getJavascriptInterface("kndfunc");
		// checkNetwork through the home web view's JS bridge records a network event with the user
		// id.
		k.checkNetwork("{\"sCallback\":\"net\",\"type\":\"all\"}");
		Set<String> actions = new HashSet<>();
		Cursor c = DbOpenHelper.getInstance(app()).getReadableDatabase().rawQuery("select json from user_collection", null);
		while (c.moveToNext()) {
			JSONObject row = new JSONObject(c.getString(0));
			// Rows whose uid is 1003 get "+uid", so the set tells events recorded with and without
			// a user apart.
			actions.add(row.getString("action") + ("1003".equals(row.optString("uid")) ? "+uid" : ""));
		}
		c.close();
		// enable and network without a uid date from before the login, and containsAll lets other
		// actions exist alongside.
		assertTrue(actions.toString(), actions.containsAll(Arrays.asList("enable", "network", "login+uid", "network+uid", "menu+uid", "native+uid")));
	}
}
