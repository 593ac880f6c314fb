/*
 * Robolectric tests that drive the app through its screens against the server provided by
 * StandInTest. Helpers turn the rendered module list into a "title:tile,tile|" string, find and
 * tap tiles, read and press the latest AlertDialog, and send requests through the app's own
 * RequestTask and session. The tests cover the workbench (favourites, edit mode, unsubscribing),
 * the service tab's guest-to-login path, package download and a fresh download after a changed
 * zver, a native APK download with its notification, and AccountDao's module merging and sorting
 * called directly. Every helper that reads views first idles the main looper so posted adapter
 * updates have run.
 */
package com.selvono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvono.RequestConfig;
import com.selvono.access.js.KndFunc;
import com.selvono.activity.CustomerServiceActivity;
import com.selvono.activity.DownLoadActivity;
import com.selvono.activity.LoginActivity;
import com.selvono.activity.MainFragmentActivity;
import com.selvono.activity.WebViewActivity;
import com.selvono.activity.fragment.HomeFragment;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.AccountDao;
import com.selvono.data.db.DbOpenHelper;
import com.selvono.entity.Module;
import com.selvono.entity.ModuleFunc;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.manager.UserManager;
import com.selvono.network.entity.PubURL;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.FilePathUtils;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ModuleJobsTest extends StandInTest {
	/** The module titles and their tiles as shown, e.g. "我的应用:通知公告,请假申请|". */
	private static String shown(ListView list) {
		// Pending layout and posted list updates must run before children are read; only laid-out
		// children are counted.
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each list row is one module: its title, then the comma-joined texts of the tiles in
			// its grid.
			b.append(((TextView) list.getChildAt(i).findViewById(R.id.item_module_title)).getText()).append(":");
			GridView g = list.getChildAt(i).findViewById(R.id.item_module_grid);
			for (int j = 0; j < g.getChildCount(); j++) {
				b.append(j > 0 ? "," : "").append(((TextView) g.getChildAt(j).findViewById(R.id.text)).getText());
			}
			b.append("|");
		}
		return b.toString();
	}

	private static View tile(ListView list, String title) {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			GridView g = list.getChildAt(i).findViewById(R.id.item_module_grid);
			for (int j = 0; j < g.getChildCount(); j++) {
				if (title.equals(((TextView) g.getChildAt(j).findViewById(R.id.text)).getText().toString())) {
					return g.getChildAt(j);
				}
			}
		}
		// The failure message includes everything that was shown, to make a missing tile easy to
		// diagnose.
		throw new AssertionError("no tile " + title + " in " + shown(list));
	}

	/** A user's tap on a tile (past the app's double-tap guard). */
	private static void tap(View tile) throws InterruptedException {
		GridView g = (GridView) tile.getParent();
		Thread.sleep(600);
		// The tile's index among the grid's children is passed as its position.
		g.performItemClick(tile, g.indexOfChild(tile), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialogMessage() {
		// Only the most recent dialog is seen; an older one still open is ignored.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** zhangsan logs in on the login screen the app has shown; returns the main screen then shown. */
	private MainFragmentActivity logIn(LoginActivity login) throws Exception {
		((EditText) login.findViewById(R.id.text_user)).setText("zhangsan");
		((EditText) login.findViewById(R.id.text_pwd)).setText("123456");
		// click and next come from the base class; next waits for the named screen to be started
		// from login.
		click(login.findViewById(R.id.login_btn));
		return next(login, MainFragmentActivity.class);
	}

	/** Asks the stand-in with the app's own request task and session; returns the reply. */
	private static JSONObject ask(Context ctx, PubURL url) throws Exception {
		// The one-element array lets the anonymous listener hand the reply out of its callback;
		// waitFor polls until it is set.
		final JSONObject[] out = new JSONObject[1];
		new RequestTask(ctx, new RequestTask.RequestListener() {
			public void responseResult(JSONObject json) {
				out[0] = json;
			}

			public void responseException(String error) {
				// An error reply fails the test from inside the listener.
				throw new AssertionError(error);
			}
		}).execute(url);
		waitFor(() -> out[0] != null);
		return out[0];
	}

	@Test
	public void workbenchShowsModulesFavouritesOpensTileAndUnsubscribes() throws Exception {
		MainFragmentActivity main = loginFromStart("zhangsan", "123456");
		click(main.findViewById(R.id.main_word_bt));
		ListView list = main.findViewById(R.id.main_tab_work_list);
		assertEquals("我的应用:通知公告,请假申请,示例应用|", shown(list));
		final File leave = new File(FilePathUtils.getDefaultUnzipFile(), "leave/index.html");
		// The preference keyed by the zip path marks a package still to be fetched, so waiting for
		// it to go as well as for the file means unpacking has finished.
		waitFor(() -> leave.exists() && !PreferenceUtils.getInstance().isContains("/zip/f12_leave.zip"));

		tap(tile(list, "请假申请"));
		WebViewActivity page = next(main, WebViewActivity.class);
		// The page gets the unpacked index.html as a file URL.
		assertEquals("file://" + leave.getPath(), page.getIntent().getStringExtra("htmlPath"));

		// a page (the app centre) makes it a favourite through the JS bridge; back on the workbench it shows first
		View barButton = main.findViewById(R.id.work_actionbar).findViewById(R.id.actionbar_right_btn);
		click(barButton);
		WebViewActivity center = next(main, WebViewActivity.class);
		assertEquals("file://" + FilePathUtils.getDefaultUnzipFile() + "/appCenter/index.html", center.getIntent().getStringExtra("htmlPath"));
		KndFunc centerBridge = (KndFunc) shadowOf((WebView) center.findViewById(R.id.web_view)).getJavascriptInterface("kndfunc");
		// The JSON the bridge takes: the function's fid, the "workspace" target and the "add"
		// operation.
		centerBridge.setFavoriteFunction("{\"fid\":\"f12\",\"type\":\"workspace\",\"operation\":\"add\"}");
		// Pause and resume make the workbench rebuild its list from the stored favourites.
		new Instrumentation().callActivityOnPause(main);
		new Instrumentation().callActivityOnResume(main);
		assertEquals("常用应用:请假申请|我的应用:通知公告,示例应用|", shown(list));
		// A favourite is stored under "fid" as fid_TYPE and under "commonId" as the bare fid.
		assertEquals(Arrays.asList("f12_HYBRID"), PreferenceUtils.getInstance().getList("fid"));
		assertEquals(Arrays.asList("f12"), PreferenceUtils.getInstance().getList("commonId"));

		// long-press: edit mode; a FIX function has no delete mark and can't be removed
		GridView grid = (GridView) tile(list, "通知公告").getParent();
		// A long press enters edit mode, and the action bar's right text becomes "完成".
		grid.getOnItemLongClickListener().onItemLongClick(grid, tile(list, "通知公告"), 0, 0);
		assertEquals("完成", HomeFragment.getActionBarRightTxt());
		// The notice function has FIX status, so it gets no delete mark.
		assertEquals(View.GONE, tile(list, "通知公告").findViewById(R.id.del_image).getVisibility());
		assertEquals(View.VISIBLE, tile(list, "请假申请").findViewById(R.id.del_image).getVisibility());
		// In edit mode a tap asks about unsubscribing instead of opening the function.
		tap(tile(list, "通知公告"));
		assertEquals("固定功能包不能取消订阅", dialogMessage());
		tap(tile(list, "请假申请"));
		assertEquals("是否取消订阅？", dialogMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> ShadowToast.showedToast("取消订阅成功"));
		// Unsubscribing also drops the function from both favourite lists.
		assertTrue(PreferenceUtils.getInstance().getList("fid").isEmpty());
		assertTrue(PreferenceUtils.getInstance().getList("commonId").isEmpty());
		// Pressing the bar button again leaves edit mode and clears its text.
		click(barButton);
		assertEquals("", HomeFragment.getActionBarRightTxt());
		assertEquals("我的应用:通知公告,示例应用|", shown(list));

		// gone at the stand-in too; then subscribed again, as the seed has it
		RequestConfig.GetWorkFuncsInfo all = new RequestConfig.GetWorkFuncsInfo();
		// An empty modules list asks for every function, so f12 must be missing from the whole
		// reply.
		all.param.put("modules", "[]");
		assertFalse(ask(main, all).toString().contains("\"f12\""));
		// The subscription is restored so the server's data is as it was at the start.
		RequestConfig.SubscribeInfo again = new RequestConfig.SubscribeInfo();
		again.param.put("appId", "f12");
		again.param.put("action", "add");
		assertTrue(ask(main, again).optBoolean("status"));

		// a function of another module, subscribed on a page that then asks for a refresh, shows under its module
		RequestConfig.SubscribeInfo approval = new RequestConfig.SubscribeInfo();
		approval.param.put("appId", "f31");
		approval.param.put("action", "add");
		assertTrue(ask(main, approval).optBoolean("status"));
		// A refresh asked for by a page reloads the list; f31 belongs to the approval module,
		// which is listed last.
		centerBridge.refresh("{}");
		waitFor(() -> shown(list).endsWith("审批:报销申请|"));
		// Unsubscribed again so the server's data is as before.
		approval.param.put("action", "delete");
		assertTrue(ask(main, approval).optBoolean("status"));
	}

	@Test
	public void serviceTabAsksGuestsToLogInThenRepairAndCustomerService() throws Exception {
		// Starting without a saved account leads straight to the main screen as a guest.
		MainFragmentActivity guest = next(start(), MainFragmentActivity.class);
		click(guest.findViewById(R.id.main_service_bt));
		ListView list = guest.findViewById(R.id.service_tab_work_list);
		// The service tab shows its modules to guests too.
		assertEquals("我的应用:在线客服,返修服务,资料库|", shown(list));
		final File datum = new File(FilePathUtils.getDefaultUnzipFile(), "datum/index.html");
		waitFor(() -> datum.exists() && !PreferenceUtils.getInstance().isContains("/zip/f23_datum.zip"));
		tap(tile(list, "资料库"));
		assertEquals("file://" + datum.getPath(), next(guest, WebViewActivity.class).getIntent().getStringExtra("htmlPath"));
		// Customer service needs a login, so a guest tap opens the login screen.
		tap(tile(list, "在线客服"));
		MainFragmentActivity main = logIn(next(guest, LoginActivity.class));
		click(main.findViewById(R.id.main_service_bt));
		list = main.findViewById(R.id.service_tab_work_list);

		tap(tile(list, "返修服务"));
		WebViewActivity repair = next(main, WebViewActivity.class);
		// The repair tile opens a page on the app host, not an unpacked package, and marks it with
		// the "repair" extra.
		assertEquals("repair", repair.getIntent().getStringExtra("repair"));
		assertEquals(AppContext.getInstance().getAppHost() + "/web/repair/index.html", repair.getIntent().getStringExtra("htmlPath"));

		tap(tile(list, "在线客服"));
		CustomerServiceActivity cs = next(main, CustomerServiceActivity.class);
		final ListView types = cs.findViewById(R.id.service_type_list);
		// The service types load in the background, so the test waits for the single row.
		waitFor(() -> types.getChildCount() == 1);
		assertEquals("在线客服", ((TextView) types.getChildAt(0)).getText().toString());
		types.performItemClick(types.getChildAt(0), 0, 0);
		Intent chat = next(cs, ChatActivity.class).getIntent();
		// The chat opens with the customer-service user's id, the customer-service flag and its
		// greeting.
		assertEquals("1009", chat.getStringExtra("id"));
		assertTrue(chat.getBooleanExtra("isCustomerService", false));
		assertEquals("您好，请问有什么可以帮您？", chat.getStringExtra("feedBack"));
		// Opening the chat has stored that user, so it can be looked up by id.
		assertEquals("在线客服", UserManager.getInstance(cs).getUserById("1009").getName());
	}

	@Test
	public void packagesDownloadWithProgressUnpackAndUpdateOnNewZver() throws Exception {
		MainFragmentActivity guest = next(start(), MainFragmentActivity.class);
		final File unzip = new File(FilePathUtils.getDefaultUnzipFile()), home = new File(unzip, "home/index.html");
		waitFor(() -> new File(unzip, "appCenter/index.html").exists() && new File(unzip, "pushMsg/index.html").exists()
				&& home.exists() && !PreferenceUtils.getInstance().isContains("/zip/f1_home.zip"));
		// The downloaded zip is deleted once it is unpacked.
		assertFalse(new File(FilePathUtils.getDefaultFilePath(), "f1_home.zip").exists());

		// the app holds an older home package: the sync at login reports a new zver and the workbench fetches it again
		final String served = new String(Files.readAllBytes(home.toPath()), "UTF-8");
		// Overwriting home and setting its stored zver to "0" makes the server's version differ
		// from the local one.
		Files.write(home.toPath(), "old".getBytes());
		ContentValues old = new ContentValues();
		old.put("zver", "0");
		DbOpenHelper.getInstance(guest).getWritableDatabase().update("fdatas", old, "fid=?", new String[] { "f1_HYBRID" });
		click(guest.findViewById(R.id.main_me_bt));
		click(guest.findViewById(R.id.mine_information));
		MainFragmentActivity main = logIn(next(guest, LoginActivity.class));
		// The sync at login marks the home zip to be fetched again.
		assertTrue(PreferenceUtils.getInstance().isContains("/zip/f1_home.zip"));
		click(main.findViewById(R.id.main_word_bt));
		// Opening the workbench fetches and unpacks it, bringing the served content back.
		waitFor(() -> served.equals(new String(Files.readAllBytes(home.toPath()), "UTF-8")));

		// a function package newly subscribed: its tile shows the download's progress until it is unpacked
		final View leave = tile((ListView) main.findViewById(R.id.main_tab_work_list), "请假申请");
		// The progress overlay is hidden once the package is unpacked.
		waitFor(() -> leave.findViewById(R.id.fun_item_progress_rlayout).getVisibility() == View.GONE);
		assertTrue(new File(unzip, "leave/index.html").exists());
		ProgressBar progress = leave.findViewById(R.id.func_item_progressbar);
		assertTrue(progress.getMax() > 0);
		// A finished download leaves the bar full.
		assertEquals(progress.getMax(), progress.getProgress());
	}

	/** The next screen the app asks Android to show, e.g. a VIEW of a file. */
	private static Intent nextStarted() throws Exception {
		final Intent[] out = new Intent[1];
		// The assignment inside the condition keeps the intent once one appears;
		// getNextStartedActivity removes it from the queue.
		waitFor(() -> (out[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return out[0];
	}

	@Test
	public void nativeAppDownloadsWithNotificationThenOpensAndShowsInMyDownloads() throws Exception {
		MainFragmentActivity main = loginFromStart("zhangsan", "123456");
		click(main.findViewById(R.id.main_word_bt));
		tap(tile((ListView) main.findViewById(R.id.main_tab_work_list), "示例应用"));
		assertTrue(dialogMessage(), dialogMessage().matches("该功能未下载，下载该功能需要.+，是否确定下载？"));
		// task by task, so the notification is seen before the download's end removes it
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Tasks run one at a time until the start toast, so the ongoing notification is read
		// before the download's end removes it.
		while (!ShadowToast.showedToast("开始下载应用")) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		final NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The notification is titled with the APK file name and cannot be swiped away while
		// downloading.
		assertEquals("f13_nativeapp.apk", shadowOf(n).getContentTitle());
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		final File apk = new File(com.selvono.network.utils.FilePathUtils.getDefaultFilePath(main), "f13_nativeapp.apk");
		// The notification is removed when the download ends.
		waitFor(() -> apk.exists() && shadowOf(nm).size() == 0);
		Intent install = nextStarted();
		// The app then asks Android to install the APK by its MIME type.
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());

		click(main.findViewById(R.id.main_me_bt));
		click(main.findViewById(R.id.my_download));
		DownLoadActivity downloads = next(main, DownLoadActivity.class);
		ListView files = downloads.findViewById(R.id.download_list);
		shadowOf(Looper.getMainLooper()).idle();
		View row = null;
		for (int i = 0; i < files.getChildCount(); i++) {
			// Rows are matched by file name; if none matches, row stays null and the click below
			// fails.
			if ("f13_nativeapp.apk".equals(((TextView) files.getChildAt(i).findViewById(R.id.product_manuals)).getText().toString())) {
				row = files.getChildAt(i);
			}
		}
		files.performItemClick(row, files.indexOfChild(row), 0);
		assertEquals(Uri.fromFile(apk), nextStarted().getData());
	}

	/** "title:func,func|" per module of a DataCache list. */
	@SuppressWarnings("unchecked")
	private static String cached(String key) {
		StringBuilder b = new StringBuilder();
		for (Module m : (List<Module>) DataCache.getInstance().get(key)) {
			b.append(m.getModuleTitle()).append(":");
			for (ModuleFunc f : m.getModuleFuncs()) {
				// The comma is left out after the last function, found by identity with the list's
				// last element.
				b.append(f.getFtitle()).append(f == m.getModuleFuncs().get(m.getModuleFuncs().size() - 1) ? "" : ",");
			}
			b.append("|");
		}
		return b.toString();
	}

	@Test
	public void accountDaoAppliesModuleAddUpdateDelAndSorts() throws Exception {
		AccountDao dao = new AccountDao(RuntimeEnvironment.getApplication());
		PreferenceUtils prefs = PreferenceUtils.getInstance();
		// Called before any module exists; after the adds, the same call returns each stored
		// function's fid, type, zver and ver, with "" where a field was missing.
		dao.findOldData("newType");
		dao.addModule(new JSONObject("{mid:a,msid:2,mtitle:A,funcs:[{fid:1,type:HYBRID,fsid:1,title:one,zip:'/zip/1_one.zip',zver:v1,ver:1,status:USABLE},"
				+ "{fid:2,type:HYBRID,fsid:0,title:two,zip:'/zip/2_two.zip',zver:v1,ver:1,status:PUBLICPACKAGE}]}"));
		dao.addModule(new JSONObject("{mid:b,msid:1,mtitle:B,funcs:[{fid:3,type:NATIVE,fsid:0,title:three,ver:1,status:FIX},"
				+ "{fid:4,type:HYBRID,fsid:1,title:four,status:DISABLED}]}"));
		assertEquals("[{\"mid\":\"a\",\"funcs\":[{\"fid\":\"1\",\"type\":\"HYBRID\",\"zver\":\"v1\",\"ver\":\"1\"},"
				+ "{\"fid\":\"2\",\"type\":\"HYBRID\",\"zver\":\"v1\",\"ver\":\"1\"}]},{\"mid\":\"b\",\"funcs\":[{\"fid\":\"3\","
				+ "\"type\":\"NATIVE\",\"zver\":\"\",\"ver\":\"1\"},{\"fid\":\"4\",\"type\":\"HYBRID\",\"zver\":\"\",\"ver\":\"\"}]}]",
				dao.findOldData("newType").toString());
		// Adding a module marks each of its zip paths to be fetched.
		assertTrue(prefs.isContains("/zip/1_one.zip") && prefs.isContains("/zip/2_two.zip"));
		dao.findWorkModule();
		// Modules sort by msid, so B (1) comes before A (2); the DISABLED function is left out and
		// the PUBLICPACKAGE one goes to the public list.
		assertEquals("B:three|A:one|", cached("function_key"));
		assertEquals("B:|A:two|", cached("public_function_key"));
		// Functions are looked up by fid_TYPE.
		assertEquals("NATIVE", dao.getModuleFunc("3_NATIVE").getType());

		// an update flags a zip only when its zver changed; k2 add and del change the rows; then the new order
		prefs.remove("/zip/1_one.zip");
		prefs.remove("/zip/2_two.zip");
		dao.updateModule(new JSONObject("{mid:a,msid:2,mtitle:A2,funcs:[{fid:1,type:HYBRID,k2:update,fsid:1,title:one,zip:'/zip/1_one.zip',zver:v2,status:USABLE},"
				+ "{fid:2,type:HYBRID,k2:update,fsid:0,title:two,zip:'/zip/2_two.zip',zver:v1,status:PUBLICPACKAGE},"
				+ "{fid:5,type:HYBRID,k2:add,fsid:0,title:five,zip:'/zip/5_five.zip',zver:v1,status:ENABLE}]}"));
		dao.updateModule(new JSONObject("{mid:b,msid:1,mtitle:B,funcs:[{fid:3,type:NATIVE,k2:del}]}"));
		// The zver of one changed from v1 to v2 and five is new, so both are marked; two kept v1,
		// so it is not.
		assertTrue(prefs.isContains("/zip/1_one.zip") && prefs.isContains("/zip/5_five.zip"));
		assertFalse(prefs.isContains("/zip/2_two.zip"));
		// The new sort puts A (msid 0) first, with one at fsid 0 and five at fsid 1.
		dao.initSort(new JSONArray("[{mid:a,msid:0,funcs:[{fid:1,type:HYBRID,fsid:0},{fid:5,type:HYBRID,fsid:1}]},{mid:b,msid:1}]"));
		dao.findWorkModule();
		// A's title is now A2, three was deleted, five (ENABLE) shows, two stays public, and B's
		// only other function is disabled, so B is empty.
		assertEquals("A2:one,five|B:|", cached("function_key"));

		dao.deleteModule(new JSONObject("{mid:a}"));
		dao.findWorkModule();
		assertEquals("B:|", cached("function_key"));
		// After the module is deleted, the lookup still returns an object, but with a null fid.
		assertNull(dao.getModuleFunc("1_HYBRID").getFid());
	}
}
