/*
 * Reads a QR code, such as a printed vCard, from the image file at path on a new background
 * thread. It reports the decoded text as a JSON object with one "result" field through the given
 * callback. Both success and error are called on that background thread, so callers must switch to
 * the main thread before touching views. Each call starts its own thread; the shared instance
 * holds no state.
 */
package com.selvono.access.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.selvono.access.AccessInstance;

import org.json.JSONObject;

/**
 * 名片识别
 * <p>
 * Stand-in: the business-card recognition server that card images went to is not available here,
 * and no package provides one. upVCard instead reads the QR code printed on the card (such as a
 * vCard) from the image and answers {"result": text}; an image without one gets error.
 * </p>
 */
public class VCardUtils {

	private static VCardUtils instance = new VCardUtils();

	public static VCardUtils getInstance() {
		return instance;
	}

	/**
	 * 在后台线程识别名片图片，结果交给callBack
	 */
	public void upVCard(final String path, final AccessInstance.AccessCallBack callBack) {
		new Thread() {
			@Override
			public void run() {
				try {
					// decodeFile gives null for a missing or non-image file. The resulting
					// exception is caught with every other failure, including an image with no QR
					// code, and sent to error as its text.
					Bitmap bitmap = BitmapFactory.decodeFile(path);
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					int[] pixels = new int[width * height];
					bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
					String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
							new RGBLuminanceSource(width, height, pixels)))).getText();
					callBack.success(new JSONObject().put("result", text).toString());
				} catch (Exception e) {
					callBack.error(e.toString());
				}
			}
		}.start();
	}
}
