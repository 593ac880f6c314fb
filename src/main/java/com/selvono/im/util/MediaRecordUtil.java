/*
 * Records microphone audio to an AMR-NB file through one shared instance that holds at most one
 * MediaRecorder. start() first ends any recording in progress, and stop() releases the recorder
 * and clears the field.
 */
package com.selvono.im.util;

import android.media.MediaRecorder;

import com.selvono.utils.LogUtil;

/**
 * 语音录制（AMR）：开始、停止和当前音量
 */
public class MediaRecordUtil {
	private static MediaRecordUtil instance;
	private MediaRecorder mRecorder;

	public static synchronized MediaRecordUtil getIntance() {
		if (instance == null) {
			instance = new MediaRecordUtil();
		}
		return instance;
	}

	/**
	 * 录音到path，已在录音时先停止上一段
	 */
	public void start(String path) {
		stop();
		try {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(path);
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			LogUtil.exception(e);
			mRecorder.release();
			mRecorder = null;
		}
	}

	public void stop() {
		if (mRecorder != null) {
			try {
				// stop() throws when no audio has been captured yet; the exception is logged and
				// release still runs.
				mRecorder.stop();
			} catch (RuntimeException e) {
				LogUtil.exception(e);
			}
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * 当前音量，0到约12，对应录音界面的五档话筒图标
	 */
	public double getAmplitude() {
		// getMaxAmplitude peaks at 32767, and 32767 / 2700 ≈ 12.1, which is the top of the range.
		return mRecorder != null ? mRecorder.getMaxAmplitude() / 2700.0 : 0;
	}
}
