/*
 * Scans text with a caller-supplied regex and covers each match with an ImageSpan of the
 * expression drawable it indexes. All three public entry points feed the private face method, and
 * only the one given a width scales the bitmap.
 */
package com.selvono.im.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把文字中的表情编码（如 k_n_d_f012）换成表情图片
 */
public class ExpressionUtil {

	public static SpannableString getExpressionString(Context ct, String str, String zhengze) {
		return face(ct, new SpannableString(str), zhengze, 0, 0);
	}

	public static SpannableString txtToFace(Context ct, SpannableString ss, String zhengze) {
		return face(ct, ss, zhengze, 0, 0);
	}

	/**
	 * width、height 为 0 时按图片原尺寸显示
	 */
	public static SpannableString txtToFace(Context ct, String str, String zhengze, int width, int height) {
		return face(ct, new SpannableString(str), zhengze, width, height);
	}

	private static SpannableString face(Context ct, SpannableString ss, String zhengze, int width, int height) {
		Matcher m = Pattern.compile(zhengze).matcher(ss);
		while (m.find()) {
			Bitmap bmp = BitmapFactory.decodeResource(ct.getResources(),
					Expressions.ALL[Integer.parseInt(m.group().substring(7))]);
			if (width > 0) {
				bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
			}
			// The span covers exactly the matched characters, so the text itself stays unchanged
			// and the picture replaces it on screen.
			ss.setSpan(new ImageSpan(ct, bmp), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ss;
	}
}
