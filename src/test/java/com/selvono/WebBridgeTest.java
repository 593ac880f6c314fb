/*
 * Drives the kndfunc JavaScript bridge of the home tab and of WebViewActivity the way a page
 * would: JSON strings go into its methods, and results come back as the javascript:name(arg) URL
 * the bridge loads into the WebView. Each test first reaches the main screen through home. home
 * waits for the unzipped home/index.html to load and sets the host field to the test server's
 * HTTPS base. callback then polls the WebView's last loaded URL for the named page function.
 * Screens that the bridge asks for are read through started or next and are not brought up. Only
 * the last loaded URL is checked, so each call uses a fresh callback name that no earlier result
 * can match.
 */
package com.selvono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.access.activity.AccessLookTXTActivity;
import com.selvono.access.activity.AccessLookZipActivity;
import com.selvono.access.js.KndFunc;
import com.selvono.activity.CustomerServiceActivity;
import com.selvono.activity.MainFragmentActivity;
import com.selvono.activity.WebViewActivity;
import com.selvono.activity.fragment.HomeFragment;
import com.selvono.data.db.AccountDao;
import com.selvono.data.db.IMFileDao;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.activity.ImageViewPagerActivity;
import com.selvono.utils.FilePathUtils;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

/** The JS bridge "kndfunc" as the home tab and WebViewActivity register it, called with the JSON a page passes. */
public class WebBridgeTest extends StandInTest {
	/**
	 * Base of every request URL the tests pass to the bridge; home sets it, and getLoginInfo must
	 * report the same value as its host.
	 */
	private String host;

	/**
	 * Reads the object the activity registered under kndfunc from the shadow WebView, so calls go
	 * to the app's own bridge instance.
	 */
	private static KndFunc knd(WebView web) {
		return (KndFunc) shadowOf(web).getJavascriptInterface("kndfunc");
	}

	/** Waits for the page to get javascript:name(...) and returns the argument ("" for none); each call a new name. */
	private static String callback(final WebView web, String name) throws Exception {
		// For javascript:info({...}); this prefix is javascript:info( and the argument follows it.
		final String head = "javascript:" + name + "(";
		// String.valueOf turns a null last URL, before any load, into the text "null", so the
		// check does not throw while polling.
		waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(head));
		String url = shadowOf(web).getLastLoadedUrl();
		// Cuts the two closing characters, the parenthesis and semicolon: javascript:fav(); yields
		// "", which is what a no-argument callback is asserted to give.
		return url.substring(head.length(), url.length() - 2);
	}

	/** The main screen of a guest (null) or a user who logs in, once its home tab shows home/index.html of the public package. */
	private MainFragmentActivity home(String user) throws Exception {
		// A guest passes from the start screen straight to the main screen, while a named user
		// goes through the full login with the fixed password.
		MainFragmentActivity main = user == null ? next(start(), MainFragmentActivity.class) : loginFromStart(user, "123456");
		// The HTTPS port of the test server plus /mxm is the base path the app is expected to use
		// and report as its host.
		host = "https://127.0.0.1:" + server().httpsPort() + "/mxm";
		final WebView web = webOf(main, R.id.home_webview);
		// The page counts as shown only when that file URL under the unzip directory is the last
		// load, so later bridge calls run against the home page.
		waitFor(() -> ("file://" + FilePathUtils.getDefaultUnzipFile() + "/home/index.html").equals(shadowOf(web).getLastLoadedUrl()));
		return main;
	}

	/** The next screen the app asks for (another app's or its own), without bringing it up. */
	private static Intent started(final Activity from) throws Exception {
		// A one-element array carries the intent out of the lambda; the application is checked
		// before the activity because a bridge may start screens from either context.
		final Intent[] it = new Intent[1];
		waitFor(() -> (it[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				|| (it[0] = shadowOf(from).getNextStartedActivity()) != null);
		return it[0];
	}

	private static WebView webOf(Activity a, int id) {
		return (WebView) a.findViewById(id);
	}

	@Test
	public void homeTabPageAndBridge() throws Exception {
		MainFragmentActivity main = home("zhangsan");
		final WebView web = webOf(main, R.id.home_webview);
		assertTrue(new File(FilePathUtils.getDefaultUnzipFile(), "home/index.html").isFile());
		KndFunc k = knd(web);

		// Switches to another tab and back before the bridge is used; the bridge object read
		// earlier must still answer afterwards.
		click(main.findViewById(R.id.main_word_bt));
		click(main.findViewById(R.id.main_home_page));
		k.getLoginInfo("{\"sCallback\":\"info\"}");
		JSONObject info = new JSONObject(callback(web, "info"));
		assertEquals("zhangsan", info.getString("loginName"));
		assertEquals(host, info.getString("host"));
		// The token the page receives equals the device id that the shared test setup provides.
		assertEquals(deviceId(), info.getString("token"));

		k.checkNetwork("{\"sCallback\":\"net\",\"type\":\"all\"}");
		JSONObject net = new JSONObject(callback(web, "net"));
		assertTrue(net.getBoolean("state"));
		k.getDevId("{\"sCallback\":\"dev\"}");
		assertEquals(deviceId(), new JSONObject(callback(web, "dev")).getString("udid"));

		// Tab bar visibility changes are posted to the main thread, so the main looper is idled
		// before each visibility check.
		k.setTabBarStatus("{\"status\":\"hide\"}");
		shadowOf(main.getMainLooper()).idle();
		assertEquals(View.GONE, main.findViewById(R.id.main_tabwidget).getVisibility());
		k.setTabBarStatus("{\"status\":\"show\"}");
		shadowOf(main.getMainLooper()).idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_tabwidget).getVisibility());

		// Adding a favorite answers with an empty callback, puts the id into the static
		// HomeFragment.workFavoriteFuncs set, and later shows up in getLoginInfo under
		// favoriteFuncs.workspace.
		k.setFavoriteFunction("{\"fid\":\"f11\",\"type\":\"workspace\",\"operation\":\"add\",\"sCallback\":\"fav\"}");
		assertEquals("", callback(web, "fav"));
		assertTrue(HomeFragment.workFavoriteFuncs.contains("f11"));
		k.getLoginInfo("{\"sCallback\":\"info2\"}");
		assertEquals("f11", new JSONObject(callback(web, "info2")).getJSONObject("favoriteFuncs").getJSONArray("workspace").getString(0));

		// The news count is stored against the function id with the _HYBRID suffix: shortCode f11
		// with news "3" gives newmag 3 on f11_HYBRID.
		k.countNews("{\"shortCode\":\"f11\",\"news\":\"3\"}");
		assertEquals(3, new AccountDao(main).getModuleFunc("f11_HYBRID").getNewmag());
		assertEquals("f12_HYBRID", new AccountDao(main).getModuleFunc("f12_HYBRID").getFid());
		// Unsubscribes f12 through the request proxy; after refresh reloads the function list,
		// f12_HYBRID no longer exists in the local database.
		k.reqInterfaceProxy("{\"reqURL\":\"" + host + "/api/v1/myself/subscribe\",\"reqType\":\"post\",\"datas\":{\"appId\":\"f12\",\"action\":\"delete\"},\"sCallback\":\"ok\",\"fCallback\":\"no\"}");
		assertTrue(new JSONObject(callback(web, "ok")).getBoolean("status"));
		k.refresh("{\"type\":\"\"}");
		waitFor(() -> new AccountDao(main).getModuleFunc("f12_HYBRID").getFid() == null);
		// subscribed again, as the seed has it, for the other tests of this server
		k.reqInterfaceProxy("{\"reqURL\":\"" + host + "/api/v1/myself/subscribe\",\"reqType\":\"post\",\"datas\":{\"appId\":\"f12\",\"action\":\"add\"},\"sCallback\":\"again\",\"fCallback\":\"no\"}");
		assertTrue(new JSONObject(callback(web, "again")).getBoolean("status"));

		// A local URL drops its leading app/ and resolves under the unzip directory, so
		// app/leave/index.html loads leave/index.html.
		k.toUrl("{\"type\":\"local\",\"url\":\"app/leave/index.html\"}");
		WebViewActivity local = next(main, WebViewActivity.class);
		WebView lw = webOf(local, R.id.web_view);
		assertEquals("file://" + FilePathUtils.getDefaultUnzipFile() + "/leave/index.html", shadowOf(lw).getLastLoadedUrl());
		// The goBack key names a page function; pressing back then calls pageBack instead of
		// closing, and the bridge's own goBack is what finishes the screen.
		knd(lw).getLoginInfo("{\"sCallback\":\"info\",\"goBack\":\"pageBack\"}");
		callback(lw, "info");
		local.onBackPressed();
		assertEquals("", callback(lw, "pageBack"));
		knd(lw).goBack();
		assertTrue(local.isFinishing());

		// With backNative set to true, back finishes the online page directly without asking the
		// page.
		k.toUrl("{\"type\":\"online\",\"url\":\"" + host + "/web/leave/index.html\",\"backNative\":\"true\"}");
		WebViewActivity online = next(main, WebViewActivity.class);
		assertEquals(host + "/web/leave/index.html", shadowOf(webOf(online, R.id.web_view)).getLastLoadedUrl());
		online.onBackPressed();
		assertTrue(online.isFinishing());
	}

	@Test
	public void phoneSmsMailAndAlert() throws Exception {
		MainFragmentActivity main = home(null);
		WebView web = webOf(main, R.id.home_webview);
		KndFunc k = knd(web);
		// A single number dials at once with ACTION_CALL and a tel: URI.
		k.openPhone("{\"phoneNum\":\"13800000001\"}");
		Intent call = started(main);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000001", call.getDataString());
		// Several comma-separated numbers open a list dialog; tapping item 1 dials the second
		// number.
		k.openPhone("{\"phoneNum\":\"13800000001,13800000002\"}");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("tel:13800000002", started(main).getDataString());

		// Several recipients are joined with semicolons in one smsto: URI, and the text goes into
		// the sms_body extra.
		k.openMsg("{\"to\":\"13800000001,13800000002\",\"message\":\"完成工作\"}");
		Intent sms = started(main);
		assertEquals("smsto:13800000001;13800000002", sms.getDataString());
		assertEquals("完成工作", sms.getStringExtra("sms_body"));

		// The mail intent is wrapped in a chooser under EXTRA_INTENT; the Base64 attachment is
		// decoded into a file that the send intent points at.
		k.openEmail("{\"recemail\":\"lisi@example.com\",\"emailtitle\":\"周报\",\"emailcontent\":\"见附件\",\"attachmentName\":\"周报.txt\",\"attachmentBase64\":\""
				+ Base64.encodeToString("本周完成".getBytes("UTF-8"), Base64.NO_WRAP) + "\"}");
		Intent mail = started(main).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("lisi@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("周报", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		File attached = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("本周完成", new String(Files.readAllBytes(attached.toPath()), "UTF-8"));
		// An attachment name containing a parent-directory segment produces a mail with no
		// attachment stream.
		k.openEmail("{\"recemail\":\"lisi@example.com\",\"attachmentName\":\"../x.txt\",\"attachmentBase64\":\"eA==\"}");
		assertNull(((Intent) started(main).getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

		// Runs the same alert twice with a new dialog each time: the confirm button calls the
		// confirm function yes, and the cancel button calls no.
		for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			k.showAlert("{\"title\":\"确认操作\",\"content\":\"确定删除?\",\"cancelLab\":\"取消\",\"confirmLab\":\"确定\",\"confirm\":\"yes\",\"cancel\":\"no\"}");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("确定删除?", shadowOf(dialog).getMessage());
			dialog.getButton(button).performClick();
			assertEquals("", callback(web, button == DialogInterface.BUTTON_POSITIVE ? "yes" : "no"));
		}
	}

	@Test
	public void uploadDownloadAndFiles() throws Exception {
		MainFragmentActivity main = home("zhangsan");
		final WebView web = webOf(main, R.id.home_webview);
		final KndFunc k = knd(web);
		File note = new File(main.getFilesDir(), "note.txt");
		Files.write(note.toPath(), "会议纪要：周五发布".getBytes("UTF-8"));
		// Upload request template whose sCallback is filled in per call by String.format.
		String upload = "{\"url\":\"" + host + "/api/v1/file/upload\",\"filePath\":\"" + note + "\",\"sCallback\":\"%s\",\"fCallback\":\"upErr\"}";
		k.goUpload(String.format(upload, "up"));
		JSONObject kept = new JSONObject(callback(web, "up"));
		// Uploading the same file a second time must return the same uuid as the first upload.
		k.goUpload(String.format(upload, "up2"));
		assertEquals(kept.getString("uuid"), new JSONObject(callback(web, "up2")).getString("uuid"));

		File pic = new File(main.getFilesDir(), "pic.png");
		FileOutputStream out = new FileOutputStream(pic);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// NewUpload takes a businessMode; its reply carries a server-relative url, plus the size
		// and sha that browseImages uses later.
		k.NewUpload("{\"url\":\"" + host + "/api/v1/file/upload\",\"filePath\":\"" + pic + "\",\"businessMode\":\"notes\",\"sCallback\":\"up3\"}");
		JSONObject img = new JSONObject(callback(web, "up3"));
		String picUrl = host + img.getString("url");
		// a large photo is sent as a smaller copy; the user's own file stays as it was
		File photo = new File(main.getFilesDir(), "photo.jpg");
		// 1200x900 = 1,080,000 random opaque pixels; noise compresses poorly, so the JPEG at
		// quality 100 is larger than 1 MiB, as the next assertion checks.
		int[] noise = new int[1200 * 900];
		// Fixed seed, so the picture and its size are the same on every run.
		Random random = new Random(1);
		for (int i = 0; i < noise.length; i++) {
			noise[i] = 0xff000000 | random.nextInt();
		}
		out = new FileOutputStream(photo);
		Bitmap.createBitmap(noise, 1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		byte[] taken = Files.readAllBytes(photo.toPath());
		assertTrue(taken.length > 1024 * 1024);
		// Reuses the upload template with the note's path swapped for the photo's path.
		k.goUpload(String.format(upload.replace(note.toString(), photo.toString()), "up4"));
		// The size the server reports is smaller than the original photo, so a reduced copy was
		// sent; the next line checks that the file on disk is unchanged.
		assertTrue(new JSONObject(callback(web, "up4")).getLong("size") < taken.length);
		assertArrayEquals(taken, Files.readAllBytes(photo.toPath()));

		String noteUrl = host + kept.getString("url");
		// A TEXT download with endBack 2 opens the text viewer showing the file's content and
		// answers the success callback with {}.
		k.goDownload("{\"type\":\"TEXT\",\"endBack\":\"2\",\"sCallback\":\"dl\",\"fCallback\":\"dlErr\",\"file\":{\"url\":\"" + noteUrl
				+ "\",\"name\":\"note.txt\",\"datumVersion\":\"1.0\",\"datumCode\":\"c1\"}}");
		AccessLookTXTActivity txt = next(main, AccessLookTXTActivity.class);
		assertEquals("会议纪要：周五发布", ((TextView) txt.findViewById(R.id.access_content)).getText().toString());
		assertEquals("{}", callback(web, "dl"));
		// The download is recorded in IMFileDao under the file's URL and the id 1001, and that
		// entry points at an existing local file.
		assertTrue(new File(new IMFileDao(main).getDownloadInfo(noteUrl, "1001")).isFile());

		// A download with no type that points at a zip opens the zip viewer, whose first list
		// entry is the archive's home/index.html.
		k.goDownload("{\"endBack\":\"2\",\"sCallback\":\"dl2\",\"file\":{\"url\":\"" + host + "/zip/f1_home.zip\"}}");
		AccessLookZipActivity zip = next(main, AccessLookZipActivity.class);
		assertEquals("home/index.html", ((ListView) zip.findViewById(R.id.access_list)).getAdapter().getItem(0));
		String missing = host + "/api/v1/file/none/x.txt";
		// A file the server does not have calls the failure callback with the requested URL as its
		// argument.
		k.goDownload("{\"endBack\":\"2\",\"sCallback\":\"dl\",\"fCallback\":\"dlErr\",\"file\":{\"url\":\"" + missing + "\",\"datumVersion\":\"1\"}}");
		assertEquals(missing, callback(web, "dlErr"));

		// curIndex 2 arrives as cur 1 in the viewer intent; the first image is passed as its URL,
		// while the second, which carries name, size and sha, becomes a local file of the same
		// length as pic.
		k.browseImages("{\"curIndex\":\"2\",\"imgs\":[{\"url\":\"" + picUrl + "\"},{\"name\":\"pic.png\",\"size\":\""
				+ img.getString("size") + "\",\"url\":\"" + picUrl + "?v=1&sha=" + img.getString("sha") + "\"}]}");
		Intent viewer = started(main);
		assertEquals(ImageViewPagerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(1, viewer.getIntExtra("cur", 0));
		assertEquals(picUrl, viewer.getStringArrayListExtra("path").get(0));
		assertEquals(pic.length(), new File(viewer.getStringArrayListExtra("path").get(1)).length());

		// The download runs on a separate thread while this thread polls the WebView for the imgs
		// callback.
		new Thread(() -> k.getImagesDownload("{\"images\":[{\"flag\":\"a\",\"url\":\"" + picUrl + "\",\"name\":\"pic.png\"}],\"sCallback\":\"imgs\"}")).start();
		JSONObject got = new JSONObject(callback(web, "imgs")).getJSONArray("list").getJSONObject(0);
		assertEquals("a", got.getString("flag"));
		assertEquals(pic.length(), new File(got.getString("filePath")).length());
		assertEquals("file://" + got.getString("filePath"), got.getString("imgData"));
	}

	@Test
	public void otherAppsChatsAndNewMessages() throws Exception {
		// The device id is set before the app starts, and the push subscription checked later is
		// made under this id.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei-p10a");
		MainFragmentActivity main = home("zhangsan");
		WebView web = webOf(main, R.id.home_webview);
		KndFunc k = knd(web);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// While the APK downloads, a notification titled appname_version shows; when the download
		// ends, the installer intent follows and the notification is removed.
		k.otaApp("{\"appname\":\"示例应用\",\"url\":\"" + host + "/app/f13_nativeapp.apk\",\"version\":\"1.0\"}");
		assertEquals("示例应用_1.0", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle().toString());
		Intent install = started(main);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).isFile());
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		// an app not yet on the phone is downloaded from the stand-in (app_download_host_key) and handed to the installer
		k.openApp("{\"openPackage\":\"com.example.notice\",\"androidUrl\":\"app/f78_notice.apk\"}");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent fetched = started(main);
		assertEquals("application/vnd.android.package-archive", fetched.getType());
		assertEquals("f78_notice.apk", fetched.getData().getLastPathSegment());
		try (InputStream apk = new URL(host + "/app/f78_notice.apk").openStream()) {
			assertArrayEquals(apk.readAllBytes(), Files.readAllBytes(new File(fetched.getData().getPath()).toPath()));
		}

		// The package is not installed yet, so openApp offers the APK; the installer intent points
		// at the same file otaApp saved earlier.
		String openApp = "{\"openPackage\":\"com.example.demo\",\"androidUrl\":\"/app/f13_nativeapp.apk\"}";
		k.openApp(openApp);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent open = started(main).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(install.getData(), open.getData());
		// Registering the package and a launcher entry for it makes openApp start that launcher
		// activity directly, with no dialog.
		PackageInfo demo = new PackageInfo();
		demo.packageName = "com.example.demo";
		shadowOf(main.getPackageManager()).installPackage(demo);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.example.demo";
		launcher.activityInfo.name = "com.example.demo.Main";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.demo"), launcher);
		k.openApp(openApp);
		assertEquals("com.example.demo.Main", started(main).getComponent().getClassName());

		File video = new File(main.getFilesDir(), "v.mp4");
		Files.write(video.toPath(), new byte[] { 1 });
		// A local video opens in a viewer as video/mp4 with the file's file: URI.
		k.openVideo("{\"videoPath\":\"" + video + "\"}");
		Intent play = started(main);
		assertEquals("video/mp4", play.getType());
		assertEquals(Uri.fromFile(video), play.getData());

		k.openCustomService("{}");
		assertEquals(CustomerServiceActivity.class.getName(), started(main).getComponent().getClassName());
		// A single chat opens ChatActivity with the account as id and type 0.
		k.openSingleChat("{\"account\":\"1002\"}");
		Intent chat = started(main);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("1002", chat.getStringExtra("id"));
		assertEquals(0, chat.getIntExtra("type", -1));

		// With no message yet, loadNewMsg does not call its callback; the test waits only until
		// the push client has subscribed under the device id.
		k.loadNewMsg("{\"sCallback\":\"early\"}");
		waitFor(() -> server().subscribed("imei-p10a"));
		assertNotEquals("javascript:early();", shadowOf(web).getLastLoadedUrl());
		// A notice pushed to the topic of user 1001 makes the app call hasMsg() on the page;
		// loadNewMsg then answers with an empty callback.
		server().push("u/1001", new JSONObject().put("type", "notice").put("title", "公告").put("message", "新公告").toString());
		waitFor(() -> "javascript:hasMsg()".equals(shadowOf(web).getLastLoadedUrl()));
		k.loadNewMsg("{\"sCallback\":\"newMsg\"}");
		assertEquals("", callback(web, "newMsg"));
		// The message badge appears after the push, and opening the local message center page
		// hides it again.
		View badge = main.findViewById(R.id.main_contact_tv_count);
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		k.toUrl("{\"type\":\"local\",\"url\":\"app/messageCenter/index.html\"}");
		shadowOf(main.getMainLooper()).idle();
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void inputChecksAndErrorCallbacks() throws Exception {
		MainFragmentActivity main = home(null);
		WebView web = webOf(main, R.id.home_webview);
		KndFunc k = knd(web);
		// Each listed method is called by reflection with truncated JSON and must show the
		// parameter error toast; the toast is reset first, and the method name is the assertion
		// message so a failure names it.
		for (String m : new String[] { "getLoginInfo", "reqInterfaceProxy", "checkNetwork", "openPhone", "openMsg", "openEmail",
				"countNews", "goUpload", "NewUpload", "goDownload", "toUrl", "otaApp", "showAlert", "browseImages", "openVideo",
				"setFavoriteFunction", "setTabBarStatus" }) {
			ShadowToast.reset();
			KndFunc.class.getMethod(m, String.class).invoke(k, "{\"type\":");
			assertEquals(m, main.getString(R.string.js_parameter_error_txt), ShadowToast.getTextOfLatestToast());
		}
		// Missing reqURL ends the request with a toast and no callback.
		k.reqInterfaceProxy("{\"sCallback\":\"ok\"}");
		assertEquals("请求地址为空,请求中断!", ShadowToast.getTextOfLatestToast());
		// An unknown API path comes back through sCallback with errorCode -404, not through
		// fCallback.
		k.reqInterfaceProxy("{\"reqURL\":\"" + host + "/api/v1/none\",\"reqType\":\"get\",\"sCallback\":\"ok\",\"fCallback\":\"no\"}");
		assertEquals(-404, new JSONObject(callback(web, "ok")).getInt("errorCode"));
		k.openPhone("{\"phoneNum\":\"\"}");
		assertEquals("电话号码为空", ShadowToast.getTextOfLatestToast());
		k.openApp("{\"openPackage\":\"com.example.demo\"}");
		assertEquals("该应用缺少必要的下载路径，请联系管理员解决", ShadowToast.getTextOfLatestToast());

		File note = new File(main.getFilesDir(), "n.txt");
		String upload = "{\"url\":\"" + host + "/api/v1/none\",\"filePath\":\"" + note + "\",\"sCallback\":\"up\",\"fCallback\":\"upErr\"}";
		// The first upload runs before the file exists and is stopped with a toast; once one byte
		// is written, the same request reaches the server and its 404 goes to upErr.
		k.goUpload(upload);
		assertEquals("上传文件不存在,上传中断!", ShadowToast.getTextOfLatestToast());
		Files.write(note.toPath(), new byte[] { 1 });
		k.goUpload(upload);
		assertTrue(callback(web, "upErr").contains("404"));

		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE));
		// With no active network, the netstate check reports state false and the request proxy
		// shows the network toast instead of sending.
		cm.setActiveNetworkInfo(null);
		k.checkNetwork("{\"sCallback\":\"net\",\"type\":\"netstate\"}");
		assertFalse(new JSONObject(callback(web, "net")).getBoolean("state"));
		k.reqInterfaceProxy("{\"reqURL\":\"" + host + "/server/info\",\"sCallback\":\"ok2\"}");
		assertEquals("亲！网络中断，请检查网络连接。", ShadowToast.getTextOfLatestToast());
	}
}
