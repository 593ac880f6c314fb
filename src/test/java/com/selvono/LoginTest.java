package com.selvono;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;

import com.selvono.activity.LoginActivity;
import com.selvono.activity.MainFragmentActivity;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.LoginUtil;
import com.selvono.xsimple.hc.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends StandInTest {
	@Test
	public void userLogsInAndSeesTheirTabs() throws Exception {
		final MainFragmentActivity main = loginFromStart("zhangsan", "123456");
		assertTrue(LoginUtil.isLogin);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MsgSyncCenter.getInstance(main).isLogined();
			}
		});
	}
}
