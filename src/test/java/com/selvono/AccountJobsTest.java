/*
 * Drives account flows end to end under Robolectric, starting from app launch: registering,
 * resetting and changing the password, logging out, editing the profile and phone, uploading an
 * avatar, settings, and device-status dialogs. After a click, next hands back the activity the
 * previous screen started, and waitFor polls until asynchronous work shows its result. server()
 * supplies SMS codes, releases, pushes and device status. Each test makes its own phone number
 * through newPhone or newUser, so tests never compete for one account. Tests that change shared
 * server state restore it in a finally block.
 */
package com.selvono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.activity.AgreeMentActivity;
import com.selvono.activity.AlertDialogActivity;
import com.selvono.activity.ChanagePhoneNumberActivity;
import com.selvono.activity.ChangePwdActivity;
import com.selvono.activity.ForgetPassWordActivity;
import com.selvono.activity.HideActivity;
import com.selvono.activity.LoginActivity;
import com.selvono.activity.MainFragmentActivity;
import com.selvono.activity.MyMessageActivity;
import com.selvono.activity.RegisterActivity;
import com.selvono.activity.SettingActivity;
import com.selvono.activity.SoftInfoActivity;
import com.selvono.activity.UsesTypeActivity;
import com.selvono.data.PreferenceUtils;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.standin.StandInServer;
import com.selvono.utils.LoginUtil;
import com.selvono.utils.Util;
import com.selvono.xsimple.hc.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The account jobs, each from the app's start against the stand-in server. */
public class AccountJobsTest extends StandInTest {

	/**
	 * Counter added into newPhone's digits. It is static, so it keeps rising across all tests in
	 * one JVM.
	 */
	private static int phones;

	/** A phone number no other test has used. */
	private static String newPhone() {
		// Takes the last six digits of the current second count, times 100, plus the counter. For
		// example, seconds ending in 000123 with counter 4 give 123*100+4 = 12304, which pads to
		// 00012304 and yields 13900012304. The largest value, 99999999, still fits the eight
		// digits.
		return "139" + String.format("%08d", System.currentTimeMillis() / 1000 % 1000000 * 100 + phones++);
	}

	/** Registers a user of this type (11 customer, 1 employee) through the stand-in's endpoints, as the register test does through the screens; returns the phone, its login name. */
	private static String newUser(String userType) throws Exception {
		// base points at the user endpoints over HTTPS on loopback, at the port the server
		// reports.
		String phone = newPhone(), base = "https://127.0.0.1:" + server().httpsPort() + "/mxm/api/v1/phone/user/";
		// Requesting the register code first gives lastSmsCode(phone) a code to put in the form
		// below.
		new URL(base + "checkPhoneCode?mesType=register&phoneNo=" + phone).openStream().close();
		HttpURLConnection c = (HttpURLConnection) new URL(base + "register").openConnection();
		c.setDoOutput(true);
		// Form-encoded body. The password abc123 is the one meTab and the other tests log in with.
		c.getOutputStream().write(("userType=" + userType + "&userName=n&password=abc123&phoneNo=" + phone + "&code=" + StandInServer.lastSmsCode(phone)).getBytes());
		// Reading the response completes the request; the check only requires the body to contain
		// 200 somewhere.
		assertTrue(new String(c.getInputStream().readAllBytes()).contains("200"));
		return phone;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the user types from this view of the screen and picks the one in this row (0 客户, 1 代理商). */
	private void pickType(Activity from, int opener, int row) throws Exception {
		click(from.findViewById(opener));
		UsesTypeActivity types = next(from, UsesTypeActivity.class);
		ListView list = types.findViewById(R.id.type_listview);
		// The type list fills asynchronously, so the code waits for both rows before tapping one.
		waitFor(() -> list.getAdapter().getCount() == 2);
		shadowOf(list).performItemClick(row);
		// Robolectric does not deliver onActivityResult by itself, so the picker's result is
		// handed back to the opening screen by hand.
		shadowOf(from).receiveResult(types.getIntent(), shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
	}

	/** Taps the view and waits for the toast it brings. */
	private static void tapToast(View v, String toast) throws Exception {
		// Resetting first stops an identical toast from an earlier step from satisfying the wait
		// at once.
		ShadowToast.reset();
		click(v);
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The view in a dialog or screen that shows this text. */
	private static View find(View root, String text) {
		// Depth-first search with an exact text match; the first hit wins, and the result is null
		// when nothing matches.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = find(((ViewGroup) root).getChildAt(i), text);
			if (v != null) return v;
		}
		return null;
	}

	private LoginActivity loginScreen() throws Exception {
		// The test starts as a guest. The profile entry on the me tab leads to the login screen
		// when no one is logged in.
		MainFragmentActivity guest = next(start(), MainFragmentActivity.class);
		click(guest.findViewById(R.id.main_me_bt));
		click(guest.findViewById(R.id.mine_information));
		return next(guest, LoginActivity.class);
	}

	private MainFragmentActivity meTab(String user) throws Exception {
		// Every user created here has the password abc123.
		MainFragmentActivity main = loginFromStart(user, "abc123");
		click(main.findViewById(R.id.main_me_bt));
		return main;
	}

	/** A guest registers as a customer with an SMS code, after reading the agreement; the new user can log in. */
	@Test
	public void guestRegistersAndLogsIn() throws Exception {
		LoginActivity login = loginScreen();
		click(login.findViewById(R.id.login_register));
		RegisterActivity reg = next(login, RegisterActivity.class);
		// Opens the agreement screen; the title check confirms it opened before the form is
		// filled.
		click(reg.findViewById(R.id.ic_aggrey));
		assertEquals("示例App协议", text(next(reg, AgreeMentActivity.class), R.id.actionbar_title));
		pickType(reg, R.id.users_type, 0);
		assertEquals("客户", text(reg, R.id.use_type));
		String phone = newPhone();
		type(reg, R.id.phong_number, phone);
		type(reg, R.id.input_pwd, "abc123");
		type(reg, R.id.sure_pwd, "abc123");
		type(reg, R.id.company_name, "示例客户公司");
		type(reg, R.id.real_name, "钱七");
		click(reg.findViewById(R.id.user_verification));
		// The code button becomes unclickable once the request has gone out, so the SMS code
		// exists when it is read next.
		waitFor(() -> !reg.findViewById(R.id.user_verification).isClickable());
		type(reg, R.id.input_verification, StandInServer.lastSmsCode(phone));
		((CheckBox) reg.findViewById(R.id.is_save_pwd)).setChecked(true);
		tapToast(reg.findViewById(R.id.register_btn), "注册用户成功");
		LoginActivity again = next(reg, LoginActivity.class);
		type(again, R.id.text_user, phone);
		type(again, R.id.text_pwd, "abc123");
		click(again.findViewById(R.id.login_btn));
		next(again, MainFragmentActivity.class);
		// disKey records which kind of user logged in; a customer gives APP_CUSTOMER.
		assertEquals("APP_CUSTOMER", LoginUtil.disKey);
	}

	/** A user who forgot the password resets it with an SMS code and logs in with the new one. */
	@Test
	public void forgottenPasswordIsReset() throws Exception {
		String phone = newUser("11");
		LoginActivity login = loginScreen();
		click(login.findViewById(R.id.is_forget_pwd));
		ForgetPassWordActivity forget = next(login, ForgetPassWordActivity.class);
		type(forget, R.id.phong_number, phone);
		type(forget, R.id.input_pwd, "new456");
		type(forget, R.id.sure_new_pwd, "new456");
		click(forget.findViewById(R.id.user_verification));
		// On this screen, the reset button becomes enabled once the code has been requested.
		waitFor(() -> forget.findViewById(R.id.replace_btn).isEnabled());
		type(forget, R.id.input_verification, StandInServer.lastSmsCode(phone));
		tapToast(forget.findViewById(R.id.replace_btn), "重置密码成功");
		// The reset screen finishes on success, leaving the login screen underneath to log in
		// from.
		assertTrue(forget.isFinishing());
		type(login, R.id.text_user, phone);
		type(login, R.id.text_pwd, "new456");
		click(login.findViewById(R.id.login_btn));
		next(login, MainFragmentActivity.class);
		assertTrue(LoginUtil.isLogin);
	}

	/** The user changes the password, logs out to the login screen with the push connection closed, and logs in with the new password. */
	@Test
	public void passwordIsChangedThenUserLogsOutAndIn() throws Exception {
		MainFragmentActivity main = meTab(newUser("11"));
		// Clicking share_product opens SettingActivity.
		click(main.findViewById(R.id.share_product));
		SettingActivity settings = next(main, SettingActivity.class);
		click(settings.findViewById(R.id.setting_change_password));
		ChangePwdActivity change = next(settings, ChangePwdActivity.class);
		type(change, R.id.change_pwd_et_old, "abc123");
		type(change, R.id.change_pwd_et_new, "new456");
		type(change, R.id.change_pwd_et_new_confirm, "new456");
		tapToast(change.findViewById(R.id.change_pwd_btn_submit), change.getString(R.string.change_pwd_ok));
		assertTrue(change.isFinishing());
		click(settings.findViewById(R.id.base_exit));
		// The exit confirmation has no id to reach it by, so its ok button is found by text inside
		// the latest dialog.
		click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), settings.getString(R.string.ok)));
		LoginActivity login = next(settings, LoginActivity.class);
		// Logging out finishes the main screen and closes the push connection, which MsgSyncCenter
		// reports as not logged in.
		assertTrue(main.isFinishing());
		assertFalse(MsgSyncCenter.getInstance(login).isLogined());
		// Only the password is typed, because login succeeds with the phone number the login
		// screen already holds.
		type(login, R.id.text_pwd, "new456");
		click(login.findViewById(R.id.login_btn));
		next(login, MainFragmentActivity.class);
	}

	/** The checks of register and forgotten password: each field shows its message, and the stand-in's refusals show theirs. */
	@Test
	public void registerAndResetRefuseBadInput() throws Exception {
		LoginActivity login = loginScreen();
		click(login.findViewById(R.id.login_register));
		RegisterActivity reg = next(login, RegisterActivity.class);
		View code = reg.findViewById(R.id.user_verification), submit = reg.findViewById(R.id.register_btn);
		// The register button stays disabled until the agreement box is checked.
		assertFalse(submit.isEnabled());
		((CheckBox) reg.findViewById(R.id.is_save_pwd)).setChecked(true);
		assertTrue(submit.isEnabled());
		// Before a user type is picked, the code button refuses with this message.
		tapToast(code, "请选择用户类型");
		pickType(reg, R.id.users_type, 0);
		String mismatch = reg.getString(R.string.change_pwd_not_match), taken = newUser("11"), exists = "该手机号已注册";
		// Each row optionally types into a field, then taps the code button and the register
		// button, expecting the given toasts. A null text skips typing, and a null toast skips
		// that tap. The order matters because each row fixes one field and exposes the next check.
		// For example, after the confirmation is changed to abc124, the code button reports the
		// mismatch and register is not tapped. With every local check passing, the already
		// registered phone makes the server refuse both buttons.
		Object[][] steps = { // a field and its new text, then the message of the code button and of the register button
				{ 0, null, "请输入正确的手机号码", "请输入正确的手机号码" },
				{ R.id.phong_number, taken, "请输入6-20位含数字和字母的密码", "请输入6-20位含数字和字母的密码" },
				{ R.id.input_pwd, "abc123", "请输入确认密码", "请输入真实姓名" }, { R.id.real_name, "钱七", null, "请输入验证码" },
				{ R.id.input_verification, "000000", null, mismatch }, { R.id.sure_pwd, "abc124", mismatch, null },
				{ R.id.sure_pwd, "abc123", "请输入公司名称", "请输入公司名称" }, { R.id.company_name, "甲公司", exists, exists },
				{ R.id.real_name, "", "请输入真实姓名", null } };
		for (Object[] step : steps) {
			if (step[1] != null) type(reg, (Integer) step[0], (String) step[1]);
			if (step[2] != null) tapToast(code, (String) step[2]);
			if (step[3] != null) tapToast(submit, (String) step[3]);
		}
		// Closing the register screen returns to login for the forgotten-password flow.
		reg.finish();
		click(login.findViewById(R.id.is_forget_pwd));
		ForgetPassWordActivity forget = next(login, ForgetPassWordActivity.class);
		View get = forget.findViewById(R.id.user_verification);
		tapToast(get, "请输入正确的手机号码");
		type(forget, R.id.phong_number, newPhone());
		tapToast(get, "请输入6-20位含数字和字母的密码");
		type(forget, R.id.input_pwd, "abc123");
		tapToast(get, "请输入6-20位含数字和字母的密码");
		type(forget, R.id.sure_new_pwd, "abc124");
		tapToast(get, forget.getString(R.string.change_pwd_not_match));
		type(forget, R.id.sure_new_pwd, "abc123");
		// A fresh number passes every local check and is refused by the server, so the reset
		// button stays disabled.
		tapToast(get, "该手机号未注册");
		assertFalse(forget.findViewById(R.id.replace_btn).isEnabled());
	}

	/** The checks of change password (empty, mismatch, length, Chinese stripped, old password checked by the stand-in) and change phone. */
	@Test
	public void changePasswordAndPhoneRefuseBadInput() throws Exception {
		MainFragmentActivity main = meTab(newUser("11"));
		click(main.findViewById(R.id.share_product));
		SettingActivity settings = next(main, SettingActivity.class);
		click(settings.findViewById(R.id.setting_change_password));
		ChangePwdActivity change = next(settings, ChangePwdActivity.class);
		View submit = change.findViewById(R.id.change_pwd_btn_submit);
		// Each tap shows the first failing check, in this order: old password missing, new
		// password missing, confirmation mismatch, then length.
		tapToast(submit, change.getString(R.string.change_pwd_old));
		type(change, R.id.change_pwd_et_old, "wrong1");
		tapToast(submit, change.getString(R.string.change_pwd_new));
		type(change, R.id.change_pwd_et_new, "abc12");
		tapToast(submit, change.getString(R.string.change_pwd_not_match));
		type(change, R.id.change_pwd_et_new_confirm, "abc12");
		// abc12 now matches its confirmation but is too short, so the length message appears.
		tapToast(submit, change.getString(R.string.change_check_txt));
		type(change, R.id.change_pwd_et_new, "abc456新");
		// The new-password field drops the Chinese character as it is typed.
		assertEquals("abc456", text(change, R.id.change_pwd_et_new));
		type(change, R.id.change_pwd_et_new_confirm, "abc456");
		// All local checks pass; the server rejects the wrong old password and the screen stays
		// open.
		tapToast(submit, "原密码错误");
		assertFalse(change.isFinishing());

		click(main.findViewById(R.id.mine_information));
		MyMessageActivity me = next(main, MyMessageActivity.class);
		click(me.findViewById(R.id.actionbar_right_btn));
		click(me.findViewById(R.id.change_call));
		ChanagePhoneNumberActivity phone = next(me, ChanagePhoneNumberActivity.class);
		View ok = phone.findViewById(R.id.actionbar_right_btn);
		tapToast(ok, "请输入正确的手机号码");
		type(phone, R.id.phong_number, "13800000002");
		tapToast(ok, "请输入验证码");
		// The server refuses a code for a number that is already registered, so the phone screen
		// stays open.
		tapToast(phone.findViewById(R.id.user_verification), "该手机号已注册");
		assertFalse(phone.isFinishing());
	}

	/** A customer edits the profile, the user type too, and changes the phone number with an SMS code. */
	@Test
	public void customerEditsProfileAndPhone() throws Exception {
		MainFragmentActivity main = meTab(newUser("11"));
		click(main.findViewById(R.id.mine_information));
		MyMessageActivity me = next(main, MyMessageActivity.class);
		// newUser registered with userName n, so seeing that name proves the profile loaded before
		// editing starts.
		waitFor(() -> "n".equals(text(me, R.id.em_name)));
		// The right action-bar button switches the profile into edit mode here; tapping it again
		// below saves.
		click(me.findViewById(R.id.actionbar_right_btn));
		type(me, R.id.em_name_edit, "钱七");
		type(me, R.id.em_compay_edit, "七号公司");
		click(me.findViewById(R.id.change_call));
		ChanagePhoneNumberActivity phone = next(me, ChanagePhoneNumberActivity.class);
		String number = newPhone();
		type(phone, R.id.phong_number, number);
		click(phone.findViewById(R.id.user_verification));
		waitFor(() -> !phone.findViewById(R.id.user_verification).isClickable());
		type(phone, R.id.input_verification, StandInServer.lastSmsCode(number));
		tapToast(phone.findViewById(R.id.actionbar_right_btn), "更换手机号码成功");
		// Handing the phone screen's result back updates the shown number without reloading the
		// profile.
		shadowOf(me).receiveResult(phone.getIntent(), shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());
		assertEquals(number, text(me, R.id.em_phone));
		// Row 1 is 代理商; the reopened profile must show it at the end.
		pickType(me, R.id.relat_user_type, 1);
		tapToast(me.findViewById(R.id.actionbar_right_btn), "更新个人信息成功");
		// The me tab refreshes with the saved name.
		waitFor(() -> "钱七".equals(text(main, R.id.emp_tv_name)));
		me.finish();
		click(main.findViewById(R.id.mine_information));
		MyMessageActivity again = next(main, MyMessageActivity.class);
		// The new type shows in a freshly opened profile after the earlier one closed.
		waitFor(() -> "代理商".equals(text(again, R.id.em_use_type)));
	}

	/** An employee picks a new avatar from the gallery; it is cropped, uploaded, and the "me" tab shows it from the stand-in. */
	@Test
	public void employeeChangesAvatar() throws Exception {
		// Type 1 makes an employee, whose avatar path is checked below.
		MainFragmentActivity main = meTab(newUser("1"));
		click(main.findViewById(R.id.mine_information));
		MyMessageActivity me = next(main, MyMessageActivity.class);
		click(me.findViewById(R.id.em_image));
		// The photo dialog offers the gallery, which starts a GET_CONTENT request.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.pop_choose_library_txt));
		Intent gallery = shadowOf(me).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// A gallery result of a file URI makes the app start a crop on that same URI.
		shadowOf(me).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/sdcard/DCIM/me.jpg"))));
		Intent crop = shadowOf(me).getNextStartedActivityForResult().intent;
		assertEquals("file:///sdcard/DCIM/me.jpg", crop.getDataString());
		// The crop result carries a 150x150 bitmap in the data extra, which is what the app
		// uploads.
		shadowOf(me).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
		waitFor(() -> "头像编辑成功".equals(ShadowToast.getTextOfLatestToast()));
		// The avatar URL is built from the image host, the employee photo path and the user id.
		// The wait passes once the image loader's memory cache holds a bitmap for that URL.
		String url = IMMsgCenter.empImgAddrPath + "/uf/employee/photo/" + LoginUtil.userId + ".jpg";
		waitFor(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty());
	}

	/** Language (English shows, also after a new start, and Chinese comes back), version check with a newer release, about and terms. */
	@Test
	public void settingsLanguageVersionAboutTerms() throws Exception {
		MainFragmentActivity main = meTab(newUser("11"));
		click(main.findViewById(R.id.share_product));
		SettingActivity settings = next(main, SettingActivity.class);
		// Against the server's current release, the check reports that this is the newest version.
		tapToast(settings.findViewById(R.id.setting_check_update), settings.getString(R.string.setting_the_new_version));
		// Publishing 1.1 makes the installed version older. The finally block restores 1.0 so
		// later tests see no update.
		server().release("1.1", "0");
		try {
			click(settings.findViewById(R.id.setting_check_update));
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals(settings.getString(R.string.soft_update_prompt), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			server().release("1.0", "0");
		}
		// The new-version marker is shown once a newer release was found.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.new_iv).getVisibility());
		click(settings.findViewById(R.id.setting_about_soft));
		assertEquals(settings.getString(R.string.setting_func_title03), text(next(settings, SoftInfoActivity.class), R.id.actionbar_title));
		click(settings.findViewById(R.id.setting_provisions));
		assertEquals("隐私及法律条款", text(next(settings, HideActivity.class), R.id.actionbar_title));
		click(settings.findViewById(R.id.setting_languages));
		// The language choices are a ListView, the first child of the dialog's content frame.
		ListView langs = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// Row 2 is English. Choosing it restarts at login in English and stores 2 both in
		// PreferenceUtils and in the config file's language key.
		shadowOf(langs).performItemClick(2);
		assertEquals("Log in", text(next(settings, LoginActivity.class), R.id.login_btn));
		assertEquals(2, PreferenceUtils.getInstance().getInt("id", 0));
		assertEquals(2, Util.getSPValue(settings, settings.getString(R.string.spkey_file_config), 0, settings.getString(R.string.spkey_value_language), 0));

		// a new start keeps English; picking 简体中文 brings Chinese back
		shadowOf(settings.getApplication()).clearNextStartedActivities();
		// A fresh start after the queued activities are cleared keeps English, which shows the
		// choice was persisted.
		MainFragmentActivity again = next(start(), MainFragmentActivity.class);
		assertEquals("Me", text(again, R.id.main_me_bt));
		click(again.findViewById(R.id.main_me_bt));
		click(again.findViewById(R.id.share_product));
		settings = next(again, SettingActivity.class);
		assertEquals("Settings", text(settings, R.id.actionbar_title));
		click(settings.findViewById(R.id.setting_languages));
		langs = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// Row 1 brings back Chinese.
		shadowOf(langs).performItemClick(1);
		assertEquals("登录", text(next(settings, LoginActivity.class), R.id.login_btn));
	}

	/** On restart the stand-in's device state shows its dialog (offline, deleted, wiped); a pushed alert shows AlertDialogActivity. */
	@Test
	public void deviceStatusOnRestartAndPushedAlert() throws Exception {
		MainFragmentActivity main = meTab(newUser("11"));
		// A systemmes payload pushed on the user's topic opens AlertDialogActivity showing the
		// message.
		server().push("u/" + LoginUtil.userId, new JSONObject().put("type", "systemmes").put("title", "系统通知").put("message", "今晚维护").toString());
		AlertDialogActivity alert = next(main, AlertDialogActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("今晚维护", shadowOf(dialog).getMessage().toString());
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(alert.isFinishing());
		// Device status lives on the server for this device id; the finally block sets it back to
		// normal for other tests.
		try {
			server().setDeviceStatus(deviceId(), "offline");
			// Calling onRestart directly triggers the device-status check without leaving the
			// screen.
			ReflectionHelpers.callInstanceMethod(main, "onRestart");
			// Each wait compares against the previous dialog, so a new dialog must actually
			// appear.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
			AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(main.getString(R.string.txt_mdm_offline), shadowOf(offline).getMessage().toString());
			click(offline.getButton(DialogInterface.BUTTON_NEGATIVE));
			server().setDeviceStatus(deviceId(), "deleted");
			ReflectionHelpers.callInstanceMethod(main, "onRestart");
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offline);
			AlertDialog deleted = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(main.getString(R.string.clearDevice_message), shadowOf(deleted).getMessage().toString());
			click(deleted.getButton(DialogInterface.BUTTON_NEGATIVE));
			server().setDeviceStatus(deviceId(), "wiped");
			ReflectionHelpers.callInstanceMethod(main, "onRestart");
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != deleted);
			AlertDialog wiped = ShadowAlertDialog.getLatestAlertDialog();
			// The wiped state sets clear_client before the dialog is confirmed. Confirming it
			// finishes the screen and kills the process.
			waitFor(() -> PreferenceUtils.getInstance().getBoolean("clear_client", false));
			click(wiped.getButton(DialogInterface.BUTTON_POSITIVE));
			assertTrue(main.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
		} finally {
			server().setDeviceStatus(deviceId(), "normal");
		}
	}
}
