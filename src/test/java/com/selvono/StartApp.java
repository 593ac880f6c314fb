package com.selvono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selvono.activity.LoginActivity;
import com.selvono.activity.MainFragmentActivity;
import com.selvono.utils.LoginUtil;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Not a test: runs the app from its start (AppContext, WelcomeActivity) against the stand-in, as a new
 * user would, optionally logs in with -Dlogin=name:password, then prints the screen shown with its
 * visible texts and saves a PNG of it (-Dpng=path). The stand-in is started in this JVM unless
 * -Dstandin=httpsPort:mqttPort names a running one.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+w360dp-h640dp")
public class StartApp extends StandInTest {
	@Before
	@Override
	public void pointAppAtStandIn() throws Exception {
		// An unset property splits to one empty element, so only a value like 8443:1883 yields two
		// ports.
		String[] ports = System.getProperty("standin", "").split(":");
		if (ports.length < 2) {
			super.pointAppAtStandIn();
			return;
		}
		// A running server is used as given: its broker is not restarted, unlike the shared
		// server's.
		pointAppAt(ports[0], ports[1]);
	}

	@Test
	public void run() throws Exception {
		statusBar();
		Activity screen = next(start(), MainFragmentActivity.class);
		// The limit of 2 keeps any further colons in the password, e.g. a:b:c gives name a and
		// password b:c.
		String[] login = System.getProperty("login", "").split(":", 2);
		if (login.length == 2) {
			click(screen.findViewById(R.id.main_me_bt));
			click(screen.findViewById(R.id.mine_information));
			screen = next(screen, LoginActivity.class);
			((EditText) screen.findViewById(R.id.text_user)).setText(login[0]);
			((EditText) screen.findViewById(R.id.text_pwd)).setText(login[1]);
			click(screen.findViewById(R.id.login_btn));
			// The login shows a dialog while it runs; waiting until the latest dialog has closed
			// means the attempt has ended either way.
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			// A failed login leaves the login screen as the one printed; only success moves on to
			// the main screen.
			if (LoginUtil.isLogin) {
				screen = next(screen, MainFragmentActivity.class);
			}
		}
		// Three seconds of real time with the looper running, so late loads and timers have drawn
		// before the capture.
		final long settled = System.currentTimeMillis() + 3000;
		waitFor(() -> System.currentTimeMillis() > settled);

		View root = screen.getWindow().getDecorView();
		List<String> texts = new ArrayList<>();
		visibleTexts(root, texts);
		// Without -Dpng the image goes to start-app.png in the JVM's temp directory.
		File png = new File(System.getProperty("png", new File(System.getProperty("java.io.tmpdir"), "start-app.png").getPath()));
		// The bitmap takes the decor view's laid-out size, so status bar and content are both in
		// the picture.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("\n=== screen: " + screen.getClass().getSimpleName() + "\n=== texts: " + texts
				+ (ShadowToast.getTextOfLatestToast() == null ? "" : "\n=== toast: " + ShadowToast.getTextOfLatestToast())
				+ "\n=== png: " + png.getAbsolutePath());
	}

	/** A phone with a status bar, which the screens with a translucent one keep their content below (Robolectric's has no public switch). */
	private static void statusBar() throws Exception {
		// SystemUi is not public API, so the class, its enum, its method and its field are reached
		// by reflection.
		Class<?> ui = Class.forName("org.robolectric.shadows.SystemUi");
		Method set = ui.getDeclaredMethod("setStatusBarBehavior", Class.forName("org.robolectric.shadows.SystemUi$StatusBarBehavior"));
		set.setAccessible(true);
		set.invoke(ReflectionHelpers.callStaticMethod(ui, "systemUiForDefaultDisplay"), (Object) ReflectionHelpers.getStaticField(ui, "STANDARD_STATUS_BAR"));
	}

	private static void visibleTexts(View v, List<String> out) {
		// Only shown TextViews with a layout and a non-empty text count; the layout's text is what
		// was actually drawn.
		if (v instanceof TextView && v.isShown() && ((TextView) v).getLayout() != null && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getLayout().getText().toString());
		}
		// The instanceof test in the loop condition skips leaves; children are walked depth-first
		// in their order, so texts come out top to bottom of the view tree.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			visibleTexts(((ViewGroup) v).getChildAt(i), out);
		}
	}
}
