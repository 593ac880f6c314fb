/*
 * Runs the compression step as an AsyncTask: compressH264 starts the given task with the source
 * and output paths, and doInBackground streams the source into the output file and reports success
 * as a Boolean.
 */
package com.selvono.im.util;

import android.content.Context;

import com.selvono.utils.AsyncTask;
import com.selvono.utils.LogUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 视频压缩。
 * Stand-in: no package served here compresses video (FFmpeg needs native code), so "compressing"
 * copies the video unchanged to the output path; the target width and height are not applied.
 */
public class FfmpegUtil {

	/**
	 * The task object decides the work; this only executes it with inPath as params[0] and outPath
	 * as params[1].
	 */
	public static void compressH264(CompressgBackground task, String inPath, String outPath) {
		task.execute(inPath, outPath);
	}

	/**
	 * 后台压缩任务：参数为源路径和输出路径，结果为是否成功
	 */
	public static class CompressgBackground extends AsyncTask<String, Integer, Boolean> {
		public CompressgBackground(Context context, int width, int height) {
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				InputStream in = new FileInputStream(params[0]);
				OutputStream out = new FileOutputStream(params[1]);
				byte[] buffer = new byte[8192];
				int len;
				// Copies in 8 KB chunks until read returns -1.
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				in.close();
				out.close();
				return true;
			} catch (IOException e) {
				LogUtil.exception(e);
				return false;
			}
		}
	}
}
