package com.selvono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.view.View;

import com.selvono.activity.LoginActivity;
import com.selvono.activity.MainFragmentActivity;
import com.selvono.data.PreferenceUtils;
import com.selvono.utils.LoginUtil;
import com.selvono.xsimple.hc.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** The start, and the main screen's version check, against the stand-in. */
public class StartTest extends StandInTest {
	/** A guest who chose 简体中文 sees the main screen without chat and workbench; a newer release on the stand-in is offered; the screen takes only the app's own broadcasts, and its receivers go with it. */
	@Test
	public void guestStartShowsMainScreenAndNewVersion() throws Exception {
		server().release("9.9", "0");
		PreferenceUtils.getInstance().putInt("id", 1);
		try {
			android.app.Activity welcome = start();
			assertFalse(welcome.isFinishing());
			MainFragmentActivity main = next(welcome, MainFragmentActivity.class);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals(main.getString(R.string.soft_update_prompt), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			assertEquals(View.GONE, main.findViewById(R.id.main_new_logo_iv).getVisibility());
			assertFalse(LoginUtil.isLogin);
			assertFalse(main.findViewById(R.id.main_im_bt).isShown() || main.findViewById(R.id.main_word_bt).isShown());
			assertTrue(main.findViewById(R.id.main_home_page).isShown() && main.findViewById(R.id.main_service_bt).isShown()
					&& main.findViewById(R.id.main_me_bt).isShown());

			// the app's receivers take only its own broadcasts, and the main screen's go with it
			List<ShadowApplication.Wrapper> receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers();
			assertFalse(receivers.isEmpty());
			for (ShadowApplication.Wrapper w : receivers) {
				assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags & Context.RECEIVER_NOT_EXPORTED);
			}
			new Instrumentation().callActivityOnPause(main);
			new Instrumentation().callActivityOnStop(main);
			new Instrumentation().callActivityOnDestroy(main);
			for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
				assertNotEquals(MainFragmentActivity.class, w.getBroadcastReceiver().getClass().getEnclosingClass());
			}
		} finally {
			server().release("1.0", "0");
		}
	}

	/** A saved account logs in silently; when that login fails the login screen shows. */
	@Test
	public void savedAccountLogsInSilently() throws Exception {
		PreferenceUtils.getInstance().putString("save_name", "zhangsan");
		PreferenceUtils.getInstance().putString("save_pwd", "654321");
		next(start(), LoginActivity.class);
		assertFalse(LoginUtil.isLogin);
		PreferenceUtils.getInstance().putString("save_pwd", "123456");
		MainFragmentActivity main = next(start(), MainFragmentActivity.class);
		assertTrue(LoginUtil.isLogin);
		assertTrue(main.findViewById(R.id.main_im_bt).isShown());
	}
}
