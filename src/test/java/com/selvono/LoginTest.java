/*
 * Drives the login screen and the main tab host end to end through Robolectric, starting from the
 * app's launch. loginScreen takes a guest from the launch to LoginActivity by way of the "me" tab,
 * and tapLogin fills both fields and presses the button, so every test that needs the form goes
 * through these two helpers. The assertions read state the app shares across screens: static
 * fields on LoginUtil, the PreferenceUtils keys save_name and save_pwd, and the rows UserDao
 * keeps. The order of taps in a test therefore decides what these hold when they are checked.
 */
package com.selvono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.activity.LoginActivity;
import com.selvono.activity.MainFragmentActivity;
import com.selvono.activity.fragment.HomeFragment;
import com.selvono.activity.fragment.HomePageFragment;
import com.selvono.activity.fragment.PersonFrament;
import com.selvono.activity.fragment.ServiceFragment;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.UserDao;
import com.selvono.entity.UASel;
import com.selvono.im.fragment.KimFragment;
import com.selvono.im.manager.GroupManager;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.LoginUtil;
import com.selvono.xsimple.hc.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Logging in and the main tab host, from the app's start against the stand-in. */
public class LoginTest extends StandInTest {
	/** The guest's way to the login screen: start, "me" tab, the profile row. */
	private LoginActivity loginScreen() throws Exception {
		// For a guest the launch ends on MainFragmentActivity, and the login screen is reached
		// only through the profile row tapped below.
		MainFragmentActivity guest = next(start(), MainFragmentActivity.class);
		click(guest.findViewById(R.id.main_me_bt));
		click(guest.findViewById(R.id.mine_information));
		return next(guest, LoginActivity.class);
	}

	/**
	 * Both fields are set before the tap so the button's handler reads them; an empty string in
	 * either field is how the refusal test reaches the early stop.
	 */
	private static void tapLogin(LoginActivity login, String user, String pwd) throws Exception {
		((EditText) login.findViewById(R.id.text_user)).setText(user);
		((EditText) login.findViewById(R.id.text_pwd)).setText(pwd);
		click(login.findViewById(R.id.login_btn));
	}

	/** With "remember" ticked the whole chain logs in, MQTT comes up, the account is kept; the user's tabs show. */
	@Test
	public void userLogsInAndIsRemembered() throws Exception {
		LoginActivity login = loginScreen();
		// Ticking this box before logging in is what the save_name, save_pwd and UserDao checks
		// below rely on.
		click(login.findViewById(R.id.is_save_pwd));
		tapLogin(login, "zhangsan", "123456");
		final MainFragmentActivity main = next(login, MainFragmentActivity.class);
		// LoginUtil keeps the login result in static fields, so they are read directly once the
		// main screen is up.
		assertTrue(LoginUtil.isLogin);
		assertEquals("张三", LoginUtil.useName);
		// The MQTT login and the group list arrive asynchronously after the main screen shows, so
		// the test waits for both the sync centre's login and group 501.
		waitFor(() -> MsgSyncCenter.getInstance(main).isLogined() && GroupManager.getInstance(main).getGroup("501") != null);
		// Both the IM tab and the work tab are expected to be shown only for a logged-in user.
		assertTrue(main.findViewById(R.id.main_im_bt).isShown() && main.findViewById(R.id.main_word_bt).isShown());
		// Joins both keys as "name:pwd" so one assertion checks both; a missing key reads as the
		// "" default.
		assertEquals("zhangsan:123456", PreferenceUtils.getInstance().getString("save_name", "") + ":"
				+ PreferenceUtils.getInstance().getString("save_pwd", ""));
		// The first row from findAllUA must be the account just saved, and its name, password and
		// savePwd flag are joined with slashes.
		UASel row = new UserDao(main).findAllUA().get(0);
		assertEquals("zhangsan/123456/true", row.getLoginName() + "/" + row.getLoginPwd() + "/" + row.isSavePwd());
	}

	/** Taps the account button and waits for the picker's rows. */
	private static ListView picker(final LoginActivity login) throws Exception {
		// The picker's ListView is found only after the tap and may be filled later, so the wait
		// checks both that the view exists and that it has at least one child.
		click(login.findViewById(R.id.uaccount_select));
		waitFor(() -> login.findViewById(R.id.login_account_list) != null
				&& ((ListView) login.findViewById(R.id.login_account_list)).getChildCount() > 0);
		return (ListView) login.findViewById(R.id.login_account_list);
	}

	/** The saved-account picker lists the kept accounts, fills one in, and removes it. */
	@Test
	public void savedAccountPickerListsAndRemoves() throws Exception {
		// Built directly rather than through loginScreen, so the account seeded below is already
		// present when the picker first opens.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Seeds one kept account and marks it as the saved name, the state a remembered login
		// leaves.
		new UserDao(login).insertOrUpdateUA(new UASel("lisi", "123456", true));
		PreferenceUtils.getInstance().putString("save_name", "lisi");
		EditText name = (EditText) login.findViewById(R.id.text_user), pwd = (EditText) login.findViewById(R.id.text_pwd);
		ListView list = picker(login);
		assertEquals(1, list.getCount());
		assertEquals("lisi", ((TextView) list.getChildAt(0).findViewById(R.id.item_select_account_name)).getText().toString());
		// Choosing the row fills both fields and closes the picker, which is why the list view can
		// no longer be found afterwards.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("lisi:123456", name.getText() + ":" + pwd.getText());
		assertNull(login.findViewById(R.id.login_account_list));
		// Reopened because choosing a row closed the picker, so the earlier ListView reference no
		// longer belongs to a shown picker.
		list = picker(login);
		click(list.getChildAt(0).findViewById(R.id.item_select_account_remove));
		// Removing the row deletes it from the database, empties the user field and drops
		// save_name.
		assertTrue(new UserDao(login).findAllUA().isEmpty());
		assertEquals("", name.getText().toString());
		assertFalse(PreferenceUtils.getInstance().isContains("save_name"));
	}

	/** Empty fields stop before any request (the dialog is gone at once); a wrong password shows the server's refusal. */
	@Test
	public void emptyFieldsAndWrongPasswordAreRefused() throws Exception {
		LoginActivity login = loginScreen();
		// An empty password stops before any request, so the latest dialog is already dismissed
		// when it is checked.
		tapLogin(login, "zhangsan", "");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		tapLogin(login, "", "123456");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A wrong password does send a request: the progress dialog is still showing right after
		// the tap and is waited out before the toast is read.
		tapLogin(login, "zhangsan", "654321");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(LoginUtil.isLogin);
		// No activity was started, so the app stays on the login screen.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** A wiped device (deviceType "device") loses its saved data and is told so. */
	@Test
	public void wipedDeviceLosesLocalData() throws Exception {
		LoginActivity login = loginScreen();
		new UserDao(login).insertOrUpdateUA(new UASel("lisi", "123456", true));
		PreferenceUtils.getInstance().putString("save_name", "lisi");
		// Marks this device as wiped on the server so the login reply reports it; the account and
		// save_name are seeded first so their removal can be seen.
		server().setDeviceStatus(deviceId(), "wiped");
		tapLogin(login, "zhangsan", "123456");
		// The clear-device message comes as an alert dialog only after the request completes, so
		// the test waits for it instead of reading it at once.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(login.getString(R.string.clearDevice_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// clear_client becomes true while the saved name, the kept accounts and the login flag are
		// all cleared.
		assertTrue(PreferenceUtils.getInstance().getBoolean("clear_client", false));
		assertFalse(PreferenceUtils.getInstance().isContains("save_name"));
		assertTrue(new UserDao(login).findAllUA().isEmpty());
		assertFalse(LoginUtil.isLogin);
	}

	/** The five tabs each show their fragment; a message from lisi shows the unread badge. */
	@Test
	public void mainScreenSwitchesTabsAndCountsUnread() throws Exception {
		MainFragmentActivity main = loginFromStart("zhangsan", "123456");
		// tabs and shown are parallel arrays: clicking tabs[i] must leave exactly shown[i] as the
		// only visible fragment.
		int[] tabs = { R.id.main_home_page, R.id.main_im_bt, R.id.main_service_bt, R.id.main_word_bt, R.id.main_me_bt };
		Class<?>[] shown = { HomePageFragment.class, KimFragment.class, ServiceFragment.class, HomeFragment.class, PersonFrament.class };
		for (int i = 0; i < tabs.length; i++) {
			click(main.findViewById(tabs[i]));
			String visible = "";
			for (Fragment f : main.getSupportFragmentManager().getFragments()) {
				// Names of every added, non-hidden fragment are concatenated, so a second visible
				// fragment makes the string longer than the expected name and fails.
				if (f != null && f.isAdded() && !f.isHidden()) visible += f.getClass().getSimpleName();
			}
			assertEquals(shown[i].getSimpleName(), visible);
			assertTrue(main.findViewById(tabs[i]).isSelected());
		}
		final TextView badge = (TextView) main.findViewById(R.id.main_contact_tv_msg_count);
		// A one-element array lets the lambda update the next resend time, and starting at 0 makes
		// the first poll send at once.
		final long[] resend = { 0 };
		// sent again until it arrives: the push subscription comes up in the background
		waitFor(() -> {
			if (System.currentTimeMillis() > resend[0]) {
				// Sends at most once every 2000 ms: a poll at time t sends, and the next send
				// waits until t+2000, so a message lost before the subscription is up is retried.
				resend[0] = System.currentTimeMillis() + 2000;
				// Posts a text chat message as user 1002 to /mchl/sendMsg, addressed to 1001.
				server().imAs("1002", "/mchl/sendMsg", new JSONObject().put("sender", "1002").put("receivers", new JSONArray().put("1001"))
						.put("msgContent", new JSONObject().put("type", "IM_txt").put("content", "hi").put("mk", "chat")).toString());
			}
			return badge.isShown();
		});
		// Several resends may each arrive, so the badge only has to show a count from 1 to 99.
		assertTrue(badge.getText().toString().matches("[1-9][0-9]?"));
	}
}
