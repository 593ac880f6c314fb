// Stand-in for the PhotoSelector library's helper, written from its callers: starts a screen for
// a result.
package com.photoselector.util;

import android.app.Activity;
import android.content.Intent;

public class PhotoCommonUtils {
	public static void launchActivityForResult(Activity activity, Class<?> cls, int requestCode) {
		activity.startActivityForResult(new Intent(activity, cls), requestCode);
	}
}
