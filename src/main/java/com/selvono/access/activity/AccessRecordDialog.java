/*
 * A dialog whose single button drives one of two small state machines, chosen by whether audioPath
 * was given. Without it, the first tap starts AMR recording to a time-named file, and the second
 * stops it and reports the path through the access callback. With it, taps alternate between
 * starting and stopping playback of that file. A non-null recorder or player means recording or
 * playing is in progress. onStop releases whatever is still running and reports "cancel" when no
 * finished recording was handed over.
 */
package com.selvono.access.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvono.access.AccessInstance;
import com.selvono.network.utils.FilePathUtils;
import com.selvono.utils.LogUtil;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 录音对话框：没有audioPath时录音，录完把文件路径交给AccessInstance.getAccessCallBack()；
 * 有audioPath时播放该文件
 */
public class AccessRecordDialog extends Dialog implements View.OnClickListener {

	private String audioPath;
	/**
	 * Set when recording starts and cleared by onStop if the recording was abandoned. If it is
	 * still non-null in onStop, the file was already reported as a success.
	 */
	private String recordPath;
	private MediaRecorder recorder;
	private MediaPlayer player;
	private TextView stateView;
	private Button button;

	public AccessRecordDialog(Context context, int theme) {
		this(context, theme, null);
	}

	public AccessRecordDialog(Context context, int theme, String audioPath) {
		super(context, theme);
		this.audioPath = audioPath;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_access_record);
		stateView = (TextView) findViewById(R.id.access_state);
		button = (Button) findViewById(R.id.access_record_btn);
		button.setText(audioPath == null ? R.string.access_record_start : R.string.access_record_play);
		button.setOnClickListener(this);
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onClick(View v) {
		try {
			// A null recorder means idle, so this tap starts a new recording.
			if (audioPath == null && recorder == null) {
				recordPath = new File(FilePathUtils.getDefaultRecordPath(getContext()), new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".amr").getAbsolutePath();
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(recordPath);
				recorder.prepare();
				recorder.start();
				show(R.string.access_recording);
			} else if (audioPath == null) {
				try {
					// stop throws when no valid audio was captured, for example right after start.
					// The dialog is then dismissed, and onStop releases the recorder, clears
					// recordPath and reports "cancel".
					recorder.stop();
				} catch (RuntimeException e) {
					dismiss();
					return;
				}
				// Releasing first leaves recorder null, so onStop keeps recordPath and sends no
				// cancel after this success.
				releaseRecorder();
				AccessInstance.getInstance(getContext()).getAccessCallBack().success(recordPath);
				dismiss();
			} else if (player == null) {
				player = new MediaPlayer();
				player.setDataSource(audioPath);
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// At natural end the player is released and the button returns to play, so
						// the next tap plays from the start.
						stopPlay();
					}
				});
				player.prepare();
				player.start();
				show(R.string.access_playing);
			} else {
				stopPlay();
			}
		} catch (IOException e) {
			// A failed prepare or data source closes the dialog. In record mode, the half-built
			// recorder is then released by onStop, which reports "cancel".
			LogUtil.exception(e);
			dismiss();
		}
	}

	private void show(int state) {
		stateView.setText(state);
		button.setText(R.string.access_record_stop);
	}

	private void stopPlay() {
		player.release();
		player = null;
		stateView.setText("");
		button.setText(R.string.access_record_play);
	}

	private void releaseRecorder() {
		recorder.release();
		recorder = null;
	}

	/**
	 * 对话框关闭：录音没有完成时按取消回调
	 */
	@Override
	protected void onStop() {
		if (player != null) {
			stopPlay();
		}
		if (recorder != null) {
			releaseRecorder();
			recordPath = null;
		}
		if (audioPath == null && recordPath == null) {
			AccessInstance.getInstance(getContext()).getAccessCallBack().error("cancel");
		}
		super.onStop();
	}
}
