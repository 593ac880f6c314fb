/*
 * Exercises the device bridges the home page registers (capturefunc, qcodefunc, recordingfunc,
 * cloundvolfunc, kndfunc and imFunc) against Robolectric shadows of camera, album, speech
 * recognizer, location, media player and address book. Three shadows are installed through
 * @Config: Pages records every loadUrl so that arg can find a named javascript: call after later
 * loads, MediaScanner hands back a file: Uri, and GeoService knows a single address. Each test
 * calls open first, which sets main and web for loaded, bridge and arg, and reports external
 * storage as mounted with space. Helpers play the user's side: camera writes a photo and returns
 * the result, pickFromAlbum taps through the chooser, and preview with frame feeds QR codes to the
 * scan screen.
 */
package com.selvono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selvono.access.activity.AccessCloundVolActivity;
import com.selvono.access.activity.AccessPictureActivity;
import com.selvono.access.js.CaptureFunc;
import com.selvono.access.js.Cloundvolfunc;
import com.selvono.access.js.ImFunc;
import com.selvono.access.js.KndFunc;
import com.selvono.access.js.QcodeFunc;
import com.selvono.access.js.RecordingFunc;
import com.selvono.activity.MainFragmentActivity;
import com.selvono.im.activity.AddressBookActivity;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.activity.ImageChooserActivity;
import com.selvono.im.activity.ImageGridActivity;
import com.selvono.im.activity.ImageViewPagerActivity;
import com.selvono.im.adapter.AddressBookAdapter;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.manager.MessageManager;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The device bridges of the home page (camera, album, QR, recorder, speech, location, card, address book, IM) from the app's start. */
@Config(shadows = { WebDeviceTest.Pages.class, WebDeviceTest.MediaScanner.class, WebDeviceTest.GeoService.class })
public class WebDeviceTest extends StandInTest {
	/** The WebView keeps every URL it is asked to load (pages and javascript: calls), in order. */
	@Implements(WebView.class)
	public static class Pages extends ShadowWebView {
		/**
		 * One list per WebView shadow, in call order; loaded searches it from the end.
		 */
		final List<String> urls = new ArrayList<>();

		@Implementation
		protected void loadUrl(String url) {
			// Records the URL before delegating, so the shadow's own last loaded URL still updates
			// as usual.
			urls.add(url);
			super.loadUrl(url);
		}
	}

	/** The phone's media scanner, which the sandbox lacks: a file handed to the camera keeps its file: Uri. */
	@Implements(MediaStore.class)
	public static class MediaScanner {
		@Implementation
		protected static Uri scanFile(ContentResolver resolver, File file) {
			// Without a real scanner, the file's own file: URI is what the app receives back.
			return Uri.fromFile(file);
		}
	}

	/** The phone's geocoding service, which knows one place. */
	@Implements(Geocoder.class)
	public static class GeoService {
		/**
		 * Builds a new list on each call; its coordinates equal the ones fix reports, so reverse
		 * geocoding lines up with the simulated location.
		 */
		static List<Address> place() {
			Address a = new Address(Locale.CHINA);
			a.setAdminArea("广东省");
			a.setLocality("广州市");
			a.setSubLocality("天河区");
			a.setAddressLine(0, "广东省广州市天河区体育西路1号");
			a.setLatitude(23.13);
			a.setLongitude(113.32);
			return Collections.singletonList(a);
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			return place();
		}

		@Implementation
		protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener l) {
			// A query matches only if it is part of the address line: the first
			// getCurrentCoordinate address is, the second is not, which selects the success or the
			// error callback.
			if (place().get(0).getAddressLine(0).contains(name)) {
				l.onGeocode(place());
			} else {
				l.onError("unknown place");
			}
		}
	}

	// Set by open and replaced in recordThenPlay when the app is opened again; loaded and bridge
	// read the current values.
	private MainFragmentActivity main;
	private WebView web;

	/** Logs in from the start (or only starts, as a guest) and waits for the home page. */
	private void open(boolean login) throws Exception {
		main = login ? loginFromStart("zhangsan", "123456") : next(start(), MainFragmentActivity.class);
		web = (WebView) main.findViewById(R.id.home_webview);
		// External storage is marked mounted with 1000 blocks in each StatFs count; the capture
		// bridge checks the card, and one test removes it again.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		// Only a logged-in start waits for the home page here.
		if (login) {
			waitFor(() -> loaded("file:").endsWith("/home/index.html"));
		}
	}

	/** The last URL loaded that starts with the prefix, or "". */
	private String loaded(String prefix) {
		// Walks from the newest URL back, so with several calls of one function the latest call
		// wins.
		List<String> urls = ((Pages) Shadow.extract(web)).urls;
		for (int i = urls.size() - 1; i >= 0; i--) {
			if (urls.get(i).startsWith(prefix)) {
				return urls.get(i);
			}
		}
		return "";
	}

	@SuppressWarnings("unchecked")
	private <T> T bridge(String name) {
		// The cast follows the type the caller assigns to, such as CaptureFunc for capturefunc.
		return (T) shadowOf(web).getJavascriptInterface(name);
	}

	/** What the bridge handed to the page function fn (the text between its parentheses). */
	private String arg(String fn) throws Exception {
		String call = "javascript:" + fn + "(";
		waitFor(() -> !loaded(call).isEmpty());
		String url = loaded(call);
		// Ends at the last closing parenthesis, so a trailing semicolon is excluded and
		// parentheses inside the argument stay.
		return url.substring(call.length(), url.lastIndexOf(')'));
	}

	/** The same where the bridge passes the JSON as a string literal. */
	private JSONObject stringArg(String fn) throws Exception {
		// nextValue reads the quoted literal and removes its escapes, leaving JSON text that is
		// then parsed.
		return new JSONObject((String) new JSONTokener(arg(fn)).nextValue());
	}

	/** The camera app: takes a 400x300 photo into the file it was asked for, or is cancelled. */
	private void camera(boolean take) throws Exception {
		AccessPictureActivity pic = next(main, AccessPictureActivity.class);
		// The capture is started for result; the next line drains the plain started-activity
		// record, which Robolectric fills for such a start as well.
		ShadowActivity.IntentForResult shot = shadowOf(pic).getNextStartedActivityForResult();
		shadowOf(pic).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		if (take) {
			// The photo is written to the path the EXTRA_OUTPUT URI names, as a camera app would.
			image(new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), null);
		}
		// Returns the result for the original capture intent, OK when a photo was taken and
		// CANCELED otherwise.
		shadowOf(pic).receiveResult(shot.intent, take ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
	}

	/** A QR code of the text (UTF-8), or an empty 1x1 matrix. */
	private static BitMatrix qr(String text, int size) throws Exception {
		// BitMatrix(1) has its single cell unset, so image draws nothing and the picture stays
		// white.
		return text == null ? new BitMatrix(1) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
				Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
	}

	/** Writes a 400x300 PNG, white, or holding a QR code of the text. */
	private static File image(File f, String text) throws Exception {
		// All white first; the 280x280 QR is drawn from x 60 and y 10, ending at 340 and 290,
		// inside 400x300.
		int[] px = new int[400 * 300];
		Arrays.fill(px, 0xffffffff);
		BitMatrix m = qr(text, 280);
		for (int y = 0; y < m.getHeight(); y++) {
			for (int x = 0; x < m.getWidth(); x++) {
				px[(y + 10) * 400 + x + 60] = m.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		// Creates missing folders such as DCIM/Camera under external storage.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(px, 400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** The user opens the album folder, taps its first n pictures and, choosing several, confirms. */
	private void pickFromAlbum(int n) throws Exception {
		ImageChooserActivity chooser = next(main, ImageChooserActivity.class);
		// Row 0 is the first album folder; the grid it opens is where pictures are tapped.
		tapRow((AbsListView) chooser.findViewById(R.id.buckt_list), 0);
		ImageGridActivity grid = next(chooser, ImageGridActivity.class);
		for (int i = 0; i < n; i++) {
			tapRow((AbsListView) grid.findViewById(R.id.gridview), i);
		}
		// A single tap is expected to finish on its own; with several picks the submit button ends
		// the selection.
		if (n > 1) {
			click(grid.findViewById(R.id.submit_btn));
			waitFor(grid::isFinishing);
		}
		// Robolectric does not pass results between screens, so the grid's result code and data
		// are handed to the chooser by hand.
		shadowOf(chooser).receiveResult(grid.getIntent(), shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
	}

	private static void tapRow(AbsListView list, int position) {
		// The row view comes from the adapter, then the main looper runs the work the click
		// posted.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the address book's row of this user and returns its position. */
	private static int rowOf(final ListView list, final String id) throws Exception {
		final int[] row = { -1 };
		// Waits until the adapter has loaded; if several rows match, the last one is kept.
		waitFor(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (id.equals(((AddressBookAdapter.ContactItem) list.getAdapter().getItem(i)).user.id)) {
					row[0] = i;
				}
			}
			return row[0] >= 0;
		});
		return row[0];
	}

	/** The scan screen's surface comes up and the camera starts its preview. */
	private static Camera preview(Activity scan) {
		SurfaceView view = (SurfaceView) scan.findViewById(R.id.access_preview);
		// Calling surfaceCreated on every registered callback is what makes the scan screen open
		// the camera and start its preview.
		for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(view.getHolder());
		}
		// Reads the scan screen's private camera field so the test can feed it preview frames.
		return ReflectionHelpers.getField(scan, "camera");
	}

	/** A 640x480 preview frame (the camera's NV21: luminance first) showing a QR code of the text, or nothing. */
	private static byte[] frame(String text) throws Exception {
		// 640x480 NV21 takes 640*480*3/2 = 460,800 bytes: 307,200 luminance bytes followed by the
		// chroma bytes, all set to 255.
		byte[] yuv = new byte[640 * 480 * 3 / 2];
		Arrays.fill(yuv, (byte) 255);
		BitMatrix m = qr(text, 300);
		for (int y = 0; y < m.getHeight(); y++) {
			for (int x = 0; x < m.getWidth(); x++) {
				// The 300x300 code sits at x 170 to 470 and y 90 to 390, within the luminance
				// plane only.
				yuv[(y + 90) * 640 + x + 170] = (byte) (m.get(x, y) ? 0 : 255);
			}
		}
		return yuv;
	}

	@Test
	public void photoAlbumAndViewer() throws Exception {
		open(true);
		CaptureFunc cap = bridge("capturefunc");
		cap.goPhoto("{\"sCallback\":\"shot\"}");
		camera(true);
		String photo = new JSONObject(arg("shot")).getString("imgPath");
		assertTrue(new File(photo).length() > 0);

		for (String name : new String[] { "a", "b", "c" }) {
			image(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name + ".png"), null);
		}
		// photoNumber 2 limits the pick: tapping three pictures shows the limit toast, and only
		// two come back in result.
		cap.fromImgLibrary("{\"source\":\"Album\",\"backType\":\"3\",\"photoNumber\":2,\"sCallback\":\"picked\"}");
		pickFromAlbum(3);
		assertEquals("最多选择2张图片", ShadowToast.getTextOfLatestToast());
		JSONObject got = new JSONObject(arg("picked"));
		assertEquals("3", got.getString("backType"));
		JSONArray pics = got.getJSONArray("result");
		assertEquals(2, pics.length());
		assertNotEquals(pics.getJSONObject(0).getString("originalPicPath"), pics.getJSONObject(1).getString("originalPicPath"));
		for (int i = 0; i < 2; i++) {
			JSONObject pic = pics.getJSONObject(i);
			assertEquals(new File(pic.getString("originalPicPath")).length(), pic.getLong("originalPicLength"));
			byte[] small = Base64.decode(pic.getString("compressedPicData"), Base64.DEFAULT);
			assertEquals(small.length, pic.getInt("compressedPicLength"));
			// The compressed copy decodes to a width of at least 100 and below the original 400.
			int w = BitmapFactory.decodeByteArray(small, 0, small.length).getWidth();
			assertTrue(w >= 100 && w < 400);
		}

		// openPhoto shows the one picture in the image viewer, passed as a one-item path list.
		cap.openPhoto("{\"imgPath\":\"" + photo + "\"}");
		ImageViewPagerActivity viewer = next(main, ImageViewPagerActivity.class);
		assertEquals(Collections.singletonList(photo), viewer.getIntent().getStringArrayListExtra("path"));
	}

	@Test
	public void captureInputChecksAndErrors() throws Exception {
		open(false);
		CaptureFunc cap = bridge("capturefunc");
		// Input that is not JSON at all shows the parameter error toast.
		cap.goPhoto("not json");
		assertEquals(main.getString(R.string.js_parameter_error_txt), ShadowToast.getTextOfLatestToast());

		// A cancelled camera calls fCallback with a quoted JSON string holding status false.
		cap.goPhoto("{\"fCallback\":\"nophoto\"}");
		camera(false);
		assertEquals("{\"status\":false}", stringArg("nophoto").toString());

		// A callback name with characters beyond a plain name is never loaded into the page.
		cap.goPhoto("{\"fCallback\":\"x);alert(1\"}");
		camera(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", loaded("javascript:x)"));

		// With the card removed, goPhoto shows a toast and starts no camera screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		cap.goPhoto("{}");
		assertEquals("SD卡不存在，请插入SD卡！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void qrScanOnceAndContinuously() throws Exception {
		open(true);
		QcodeFunc q = bridge("qcodefunc");
		q.openQcode("{\"type\":1,\"sCallback\":\"code\",\"fCallback\":\"nocode\"}");
		AccessPictureActivity scan = next(main, AccessPictureActivity.class);
		Camera camera = preview(scan);
		// A blank frame is ignored; the next frame with a code calls sCallback with the decoded
		// text, and a type 1 scan closes afterwards.
		shadowOf(camera).invokePreviewCallback(frame(null));
		shadowOf(camera).invokePreviewCallback(frame("https://example.com/a?b=1"));
		assertEquals("{\"result\":\"https://example.com/a?b=1\"}", arg("code"));
		assertTrue(scan.isFinishing());

		// Type 2 keeps scanning and shows the result text on the screen.
		q.openQcode("{\"type\":2,\"result\":\"已扫0件\",\"sCallback\":\"more\",\"fCallback\":\"stop\"}");
		AccessPictureActivity cont = next(main, AccessPictureActivity.class);
		TextView value = (TextView) cont.findViewById(R.id.access_value);
		assertEquals("已扫0件", value.getText().toString());
		camera = preview(cont);
		shadowOf(camera).invokePreviewCallback(frame("BOX-1"));
		assertEquals("{\"result\":\"BOX-1\"}", arg("more"));
		// A second type 2 call updates the open scan screen in place: its text changes and no new
		// screen is started.
		q.openQcode("{\"type\":2,\"result\":\"已扫1件\",\"sCallback\":\"more2\",\"fCallback\":\"stop\"}");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已扫1件", value.getText().toString());
		assertNull(shadowOf(main).getNextStartedActivity());
		shadowOf(camera).invokePreviewCallback(frame("BOX-2"));
		assertEquals("{\"result\":\"BOX-2\"}", arg("more2"));
		// Leaving the continuous scan with back calls fCallback with status error.
		cont.onBackPressed();
		assertEquals("{\"status\":\"error\"}", arg("stop"));
	}

	@Test
	public void recordThenPlay() throws Exception {
		open(true);
		RecordingFunc rec = bridge("recordingfunc");
		rec.goRecord("{\"sCallback\":\"recorded\"}");
		Dialog recorder = ShadowDialog.getLatestDialog();
		// The record button starts recording; the test then writes 1234 bytes to the recorder's
		// output path itself, and the second tap stops recording and reports the file.
		recorder.findViewById(R.id.access_record_btn).performClick();
		MediaRecorder mic = ReflectionHelpers.getField(recorder, "recorder");
		try (FileOutputStream out = new FileOutputStream(shadowOf(mic).getOutputPath())) {
			out.write(new byte[1234]);
		}
		recorder.findViewById(R.id.access_record_btn).performClick();
		JSONObject got = new JSONObject(arg("recorded"));
		String path = got.getString("recordPath");
		assertEquals(1234, got.getLong("recordSize"));
		assertEquals(new File(path).getName(), got.getString("recordName"));
		assertFalse(recorder.isShowing());

		// MediaInfo(3000, 0) gives the recording a 3000 ms duration and no preparation delay, so
		// playback can start at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
		rec.openRecord("{\"recordPath\":\"" + path + "\"}");
		Dialog player = ShadowDialog.getLatestDialog();
		assertNotSame(recorder, player);
		player.findViewById(R.id.access_record_btn).performClick();
		assertEquals(main.getString(R.string.access_playing), ((TextView) player.findViewById(R.id.access_state)).getText().toString());

		// the app opened again: the recorder shows on the main screen now open, not on the earlier one
		main = next(start(), MainFragmentActivity.class);
		web = (WebView) main.findViewById(R.id.home_webview);
		waitFor(() -> loaded("file:").endsWith("/home/index.html"));
		((RecordingFunc) bridge("recordingfunc")).goRecord("{\"sCallback\":\"again\"}");
		// The dialog's context wraps the main screen opened last, so the bridge uses the current
		// activity.
		assertSame(main, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
	}

	@Test
	public void speechToText() throws Exception {
		open(true);
		Cloundvolfunc vol = bridge("cloundvolfunc");
		vol.cloundVol("{\"sCallback\":\"said\"}");
		next(main, AccessCloundVolActivity.class);
		Bundle heard = new Bundle();
		heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("明天上午开会。")));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
		// The recognized sentence arrives without its final punctuation mark.
		assertEquals("{\"result\":\"明天上午开会\"}", arg("said"));

		vol.cloundVol("{\"sCallback\":\"mumbled\"}");
		next(main, AccessCloundVolActivity.class);
		// A recognition error with no match calls the same callback with status error and a
		// message.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertEquals("{\"status\":\"error\",\"msg\":\"无法识别\"}", arg("mumbled"));

		// Offline, cloundVol shows the network toast and opens no speech screen.
		shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		vol.cloundVol("{\"sCallback\":\"offline\"}");
		assertEquals(main.getString(R.string.voice_network_fail), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** The phone's location provider reports a fix in Guangzhou. */
	private void fix() {
		LocationManager lm = main.getSystemService(LocationManager.class);
		// Uses the provider the manager picks as best among enabled ones, so simulateLocation
		// reaches the listener the app registered.
		Location here = new Location(lm.getBestProvider(new Criteria(), true));
		here.setLatitude(23.13);
		here.setLongitude(113.32);
		shadowOf(lm).simulateLocation(here);
	}

	@Test
	public void locationAndGeocoding() throws Exception {
		open(true);
		KndFunc knd = bridge("kndfunc");
		// The location is requested first and then reported; the map intent uses the same
		// coordinates as its label's position, with the label URI-encoded.
		knd.showMyLocation("{}");
		fix();
		final Intent[] map = new Intent[1];
		waitFor(() -> (map[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertEquals("geo:23.13,113.32?q=23.13,113.32(" + Uri.encode("签到位置") + ")", map[0].getDataString());

		knd.getQDLocationInfo("{\"sCallback\":\"qd\",\"fCallback\":\"noqd\"}");
		fix();
		// status is the string "true", and the coordinates are numbers; the province, city,
		// district and address come from GeoService.
		assertEquals("{\"status\":\"true\",\"latitude\":23.13,\"longitude\":113.32,\"province\":\"广东省\",\"city\":\"广州市\","
				+ "\"district\":\"天河区\",\"address\":\"广东省广州市天河区体育西路1号\"}", arg("qd"));

		knd.getCurrentCoordinate("{\"address\":\"天河区体育西路\",\"sCallback\":\"pos\",\"fCallback\":\"nopos\"}");
		// Forward geocoding answers with the coordinates as strings and no address field.
		assertEquals("{\"latitude\":\"23.13\",\"longitude\":\"113.32\",\"province\":\"广东省\",\"city\":\"广州市\",\"district\":\"天河区\"}", arg("pos"));
		knd.getCurrentCoordinate("{\"address\":\"火星\",\"sCallback\":\"pos\",\"fCallback\":\"nopos\"}");
		assertEquals("{\"status\":\"error\"}", arg("nopos"));
	}

	@Test
	public void businessCardScan() throws Exception {
		open(true);
		KndFunc knd = bridge("kndfunc");
		String vcard = "BEGIN:VCARD\nVERSION:3.0\nFN:李四\nTEL:13800000002\nEND:VCARD";
		// The album picture holds a QR code of the vCard; picking it returns the decoded text
		// unchanged.
		image(new File(Environment.getExternalStorageDirectory(), "DCIM/card.png"), vcard);
		knd.bcardScan("{\"bcardType\":\"select\",\"sCallback\":\"card\",\"fCallback\":\"nocard\"}");
		pickFromAlbum(1);
		assertEquals(vcard, new JSONObject(arg("card")).getString("result"));

		// Cancelling the camera in capture mode calls fCallback with status cancel.
		knd.bcardScan("{\"bcardType\":\"capture\",\"sCallback\":\"card2\",\"fCallback\":\"nocard\"}");
		camera(false);
		assertEquals("{\"status\":\"cancel\"}", arg("nocard"));
	}

	@Test
	public void pickUsersFromAddressBook() throws Exception {
		open(true);
		KndFunc knd = bridge("kndfunc");
		// Single mode ends at the first tap: the chosen user comes back as a one-item array and
		// the address book closes.
		knd.checkUsers("{\"type\":\"single\",\"sCallback\":\"users\",\"fCallback\":\"nousers\"}");
		AddressBookActivity book = next(main, AddressBookActivity.class);
		ListView list = (ListView) book.findViewById(R.id.lv_user);
		tapRow(list, rowOf(list, "1002"));
		assertEquals("[{\"eamil\":\"lisi@example.com\",\"userId\":\"1002\",\"loginName\":\"lisi\",\"userName\":\"李四\"}]", arg("users"));
		assertTrue(book.isFinishing());
	}

	@Test
	public void imGroupChatAndShare() throws Exception {
		open(true);
		ImFunc im = bridge("imFunc");
		// Two members including the current user are too few; fCallback carries the reason.
		im.createGroup("{\"name\":\"项目组\",\"mems\":[{\"id\":\"1001\",\"name\":\"张三\"},{\"id\":\"1002\",\"name\":\"李四\"}],\"fCallback\":\"few\"}");
		assertEquals("包括当前用户必须三个成员以上才能创建讨论组", stringArg("few").getString("msg"));
		// Without mems, the address book opens; two picks plus the current user make three, and
		// confirming creates the group.
		im.createGroup("{\"name\":\"选人组\",\"sCallback\":\"picked\"}");
		AddressBookActivity book = next(main, AddressBookActivity.class);
		ListView list = (ListView) book.findViewById(R.id.lv_user);
		tapRow(list, rowOf(list, "1002"));
		tapRow(list, rowOf(list, "1003"));
		click(book.findViewById(R.id.create_group_confirm));
		assertEquals("success", stringArg("picked").getString("status"));
		im.createGroup("{\"name\":\"项目组\",\"mems\":[{\"id\":\"1001\",\"name\":\"张三\"},{\"id\":\"1002\",\"name\":\"李四\"},"
				+ "{\"id\":\"1003\",\"name\":\"王五\"}],\"sCallback\":\"made\"}");
		JSONObject made = stringArg("made");
		assertEquals("success", made.getString("status"));
		String gid = made.getString("id");
		String group = "{\"id\":\"" + gid + "\",";
		// The rename, addition and removal are then checked on the server: the group has the new
		// name and members 1001, 1002 and 1009, in that order.
		im.updateGroupInfo(group + "\"name\":\"项目二组\",\"sCallback\":\"renamed\"}");
		assertEquals("修改成功", stringArg("renamed").getString("msg"));
		im.addGroupMembers(group + "\"mems\":[{\"id\":\"1009\",\"name\":\"客服小美\"}],\"sCallback\":\"added\"}");
		assertEquals("success", stringArg("added").getString("status"));
		im.kickGroupMembers(group + "\"mems\":[{\"id\":\"1003\",\"name\":\"王五\"}],\"sCallback\":\"kicked\"}");
		assertEquals("success", stringArg("kicked").getString("status"));
		String ask = "{\"id\":\"" + gid + "\"}";
		assertTrue(server().imAs("1001", "/api/v1/chat_group/groupDetail", ask).contains("\"name\":\"项目二组\""));
		JSONArray mems = new JSONObject(server().imAs("1001", "/api/v1/chat_group/groupEmpList", ask)).getJSONArray("list");
		assertEquals("1001,1002,1009", mems.getJSONObject(0).getString("id") + "," + mems.getJSONObject(1).getString("id") + ","
				+ mems.getJSONObject(2).getString("id"));
		// An unknown group id goes to fCallback with a message.
		im.updateGroupInfo("{\"id\":\"999\",\"name\":\"x\",\"fCallback\":\"nogroup\"}");
		assertEquals("不存在的讨论组或非讨论组成员", stringArg("nogroup").getString("msg"));

		// chatTo opens ChatActivity for the group, with type 2 passed through.
		im.chatTo(group + "\"name\":\"项目二组\",\"type\":2}");
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(gid, chat.getStringExtra("id"));
		assertEquals(2, chat.getIntExtra("type", 0));

		// Success is reported at once; the test then waits until exactly one IM_share message to
		// 1002 has sendStatus 1 and checks its title.
		im.shareMsg("{\"type\":\"no\",\"title\":\"周报\",\"content\":\"本周工作\",\"url\":\"https://example.com/r\",\"users\":[{\"id\":\"1002\"}],\"sCallback\":\"shared\"}");
		assertEquals("success", stringArg("shared").getString("status"));
		final List<IMMessage> sent = new ArrayList<>();
		waitFor(() -> {
			sent.clear();
			for (IMMessage m : MessageManager.getInstance(main).getMessageListById("1002")) {
				if ("IM_share".equals(m.content.optString("type")) && m.sendStatus == 1) {
					sent.add(m);
				}
			}
			return sent.size() == 1;
		});
		assertEquals("周报", sent.get(0).content.getJSONObject("shareInfo").getString("title"));
	}
}
