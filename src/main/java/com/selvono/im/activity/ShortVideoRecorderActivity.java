/*
 * Records a short video from the camera while the record button is held and returns it to the
 * caller. onResume opens the camera, picks a frame rate and video size, and registers a surface
 * callback. Once the surface exists, the preview starts and prepareVideoRecorder builds a ready
 * MediaRecorder. A long press starts recording and a one-second countdown on the progress bar;
 * stopRecorder then either discards a take under three seconds and prepares a fresh recorder, or
 * hands the file to sendVideo, which has the media scanner index it and finishes with its URI and
 * length.
 */
package com.selvono.im.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.selvono.im.util.FilePathUtils;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class ShortVideoRecorderActivity extends Activity implements View.OnLongClickListener, View.OnClickListener, View.OnTouchListener {

	private static final String logTag = "小视频录制器";
	private Camera mCamera;
	private MediaRecorder mMediaRecorder;
	private boolean isRecording;
	/**
	 * Wall-clock start of the current take in milliseconds; null whenever no take is running,
	 * which is how stopRecorder tells a real stop from a plain tap.
	 */
	private Long startTime;
	/**
	 * Length of the last take in milliseconds, sent back to the caller as the dur extra.
	 */
	private Long dur;
	Camera.AutoFocusCallback myAutoFocusCallback;
	/**
	 * These become the recorder's video size, chosen from the supported picture sizes in onResume;
	 * 480 by 480 stays only if that list is null or empty.
	 */
	int previewWidth = 480;
	int previewHeight = 480;
	/**
	 * -1 means no supported frame rate was found, and prepareVideoRecorder then leaves the
	 * recorder's frame rate unset.
	 */
	int defaultVideoFrameRate = -1;
	ProgressBar progressBar;
	SurfaceView mSurfaceView;
	ImageButton fab;
	private File tempFile;
	private File tempPreviewImageFile;
	MediaScannerConnection msc = null;
	ProgressDialog progressDialog = null;
	public static final String REP_PATH = "REP_PATH";
	public static final String REP_PREVIEW_IMAGE_PATH = "REP_PREVIEW_IMAGE_PATH";
	private Handler handler;
	private Runnable runnable;
	private SurfaceHolder.Callback mSurfaceCallback;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_activity_short_video_recorder);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		fab = (ImageButton) findViewById(R.id.fab);
		fab.setOnLongClickListener(this);
		fab.setOnClickListener(this);
		// Countdown of remaining seconds: each message lowers the progress by one and, while the
		// new value is above zero, schedules the runnable again a second later. From 10 the bar
		// reads 9, 8 and so on down to 1, and the chain stops when the next value would be 0.
		handler = new Handler(getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				int p = progressBar.getProgress();
				p--;
				if(p>0){
					Log.e("pp", "-----p : "+p+"  , max : "+progressBar.getMax());
					progressBar.setProgress(p);
					handler.postDelayed(runnable, 1000);
				}
				return false;
			}
		});
		// Only posts message 1, so the decrement runs in the handler callback on the main looper;
		// removeCallbacks on this runnable cancels a pending tick.
		runnable = new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(1);
			}
		};
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every resume resets the countdown to a full 10 seconds, matching setMaxDuration(10000).
		progressBar.setMax(10);
		progressBar.setProgress(10);
		
		String pathStr = FilePathUtils.getIntance(this).getDefaultVideoThumbPath();
		// Without a directory to write into, no recording is possible, so the activity closes
		// straight away.
		if(TextUtils.isEmpty(pathStr)){
			finish();
		}else {
			// A fresh output name on each resume, the current time in milliseconds followed by
			// _Compress.mp4, so a new camera session does not reuse an earlier take's file.
			tempFile = new File(pathStr, String.format("%s%s.mp4", System.currentTimeMillis(), "_Compress")); 
			mCamera = Camera.open();
			// The display is turned 90 degrees for portrait; the recorder gets the matching
			// setOrientationHint(90).
			mCamera.setDisplayOrientation(90);
			final Camera.Parameters parameters = mCamera.getParameters();
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			mCamera.setParameters(parameters);

			Camera.Size size = mCamera.getParameters().getPreviewSize();

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int w = dm.widthPixels;

			// Preview sizes are reported in landscape, so with the 90-degree rotation width and
			// height swap: a 640x480 preview on a 1080-pixel-wide screen gives 1080 * 640 / 480 =
			// 1440 pixels of height.
			int h = w * size.width / size.height;
			Log.d(logTag, "计算得到SurfaceView高度:" + h);
			mSurfaceView.getLayoutParams().height = h;

			// Prefers 15 fps when supported; otherwise, after the ascending sort, the lowest
			// supported rate. For [24, 30] the result is 24.
			List<Integer> frameRates = mCamera.getParameters().getSupportedPreviewFrameRates();
			if (frameRates != null && frameRates.size() > 0) {
				Collections.sort(frameRates);
				boolean hasSupportRate = false;
				for (int i = 0; i < frameRates.size(); i++) {
					int supportRate = frameRates.get(i);
					if (supportRate == 15) {
						hasSupportRate = true;
					}
				}

				if (hasSupportRate) {
					defaultVideoFrameRate = 15;
				} else {
					defaultVideoFrameRate = frameRates.get(0);
				}
			}

			// Looks for 640x480 first; if it is missing, the entry at index size / 2 is used, for
			// example index 2 of a five-entry list.
			List<Camera.Size> list = mCamera.getParameters().getSupportedPictureSizes();
			if (list != null && list.size() > 0) {
				boolean hasSize = false;
				for (int i = 0; i < list.size(); i++) {
					Camera.Size s = list.get(i);
					if (s != null && s.width == 640 && s.height == 480) {
						previewWidth = s.width;
						previewHeight = s.height;
						hasSize = true;
						break;
					}
				}

				if (!hasSize) {
					int mediumResolution = list.size() / 2;
					if (mediumResolution >= list.size())
						mediumResolution = list.size() - 1;
					previewWidth = list.get(mediumResolution).width;
					previewHeight = list.get(mediumResolution).height;
				}
			}

			// Camera preview needs push buffers on old Android versions; newer versions set this
			// automatically and ignore the call.
			mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			mSurfaceCallback = new SurfaceHolder.Callback() {
				// The camera can only preview and the recorder only prepare once the surface
				// exists, so both steps run here rather than in onResume.
				public void surfaceCreated(SurfaceHolder holder) {
					Log.d(logTag, "SurfaceView已经创建");
					Log.d(logTag, "开启相机预览");
					try {
						mCamera.setPreviewDisplay(holder);
						mCamera.startPreview();
					} catch (IOException e) {
						e.printStackTrace();
						Log.w(logTag, "相机无法设置预览");
					}

					Log.d(logTag, "准备录制器");
					boolean success = prepareVideoRecorder(holder);
					if (!success) {
						Toast.makeText(ShortVideoRecorderActivity.this, "相机或存储暂不可用!", Toast.LENGTH_SHORT).show();
					}
				}

				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					Log.d(logTag, width + "-" + height);
				}

				public void surfaceDestroyed(SurfaceHolder holder) {
				}
			};
			mSurfaceView.getHolder().addCallback(mSurfaceCallback);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(logTag, "释放录制器和相机资源");
		// Removing the callback keeps a late surfaceCreated from touching the camera after it is
		// released below.
		if (mSurfaceCallback != null) {
			mSurfaceView.getHolder().removeCallback(mSurfaceCallback);
			mSurfaceCallback = null;
		}
		if (null != mMediaRecorder) {
			isRecording = false;
			mMediaRecorder.reset();

			mMediaRecorder.release();
			mMediaRecorder = null;
		}

		if (null != mCamera) {
			mCamera.stopPreview();
			// prepareVideoRecorder unlocked the camera for the recorder; relocking takes it back
			// before release.
			mCamera.lock();
			mCamera.release();
			mCamera = null;
		}
		
		handler.removeCallbacks(runnable);
	}
	/**
	 * Ends a take; reached from onClick, from onTouch on ACTION_UP while recording, and from the
	 * recorder's maximum-duration callback.
	 */
	void stopRecorder() {

		isRecording = false;
		Log.e("video", "停止录制");
		// A null startTime means nothing was started, as after a short tap, so the user only gets
		// the hold-to-record hint.
		if (mMediaRecorder != null && startTime != null) {

			// stop throws when the recorder captured no valid data, such as right after start; the
			// exception is logged and the duration check still runs.
			try {
				mMediaRecorder.stop();
			} catch (Exception e) {
				Log.e("video", "停止录制异常:" + e.getMessage());
			}
			
			dur = System.currentTimeMillis() - startTime;
			// Takes under 3000 ms are discarded: the recorder is released, a new one is prepared
			// on the same surface and output file, and the countdown resets to 10. A 2500 ms take
			// lands here; a 3200 ms take goes to sendVideo.
			if (dur < 3 * 1000) {
				Toast.makeText(ShortVideoRecorderActivity.this, "录制时间不得少于3秒", Toast.LENGTH_SHORT).show();
				mMediaRecorder.reset();
				mMediaRecorder.release();
				prepareVideoRecorder(mSurfaceView.getHolder());
				handler.removeCallbacks(runnable);
				progressBar.setProgress(10);
			} else {
				Log.e("video", "tempFile getPath : " + tempFile.getPath());

				sendVideo(tempFile.getPath());
			}
			startTime = null;
		} else {
			Toast.makeText(ShortVideoRecorderActivity.this, "按住开始,松开停止", Toast.LENGTH_SHORT).show();
		}
		handler.removeCallbacks(runnable);
	}

	/**
	 * The scanner connection and dialog are created once and reused. connect leads to
	 * onMediaScannerConnected, which scans the path; onScanCompleted closes the connection, hides
	 * the dialog and finishes with the file's content URI and the take length added to the
	 * launching intent.
	 */
	public void sendVideo(String temp) {
		if (TextUtils.isEmpty(temp)) {
			Log.e("video", "recorder fail please try again!");
		} else {
			if (msc == null) {
				msc = new MediaScannerConnection(ShortVideoRecorderActivity.this, new MediaScannerConnection.MediaScannerConnectionClient() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						Log.e("video", "scanner completed uri :" + uri);
						msc.disconnect();
						progressDialog.dismiss();
						setResult(RESULT_OK, getIntent().putExtra("uri", uri).putExtra("dur", dur));
						finish();
					}

					@Override
					public void onMediaScannerConnected() {
						msc.scanFile(temp, "video/*");
					}
				});
			}
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage("processing...");
				// Not cancelable, so the user cannot dismiss it before the scan completes and
				// finish is called.
				progressDialog.setCancelable(false);
			}

			progressDialog.show();
			msc.connect();
		}
	}
	/**
	 * Returns false, with mMediaRecorder null, if any step throws; mCamera must already be open
	 * and tempFile set.
	 */
	private boolean prepareVideoRecorder(final SurfaceHolder holder) {
		boolean success = true;
		try {
			// The preview stops and the camera is unlocked so the recorder can take it; the
			// recorder's own preview surface below keeps the picture on screen.
			mCamera.stopPreview();
			mMediaRecorder = new MediaRecorder();
			mCamera.unlock();
			mMediaRecorder.setCamera(mCamera);
			// MediaRecorder needs its sources set before the output format, and its encoders and
			// size after it; reordering these calls makes it throw.
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mMediaRecorder.setOrientationHint(90);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

			mMediaRecorder.setVideoSize(previewWidth, previewHeight);
			// 393,216 bits per second, about 384 kbps.
			mMediaRecorder.setVideoEncodingBitRate(65536 * 6);
			if (defaultVideoFrameRate != -1) {
				mMediaRecorder.setVideoFrameRate(defaultVideoFrameRate);
			}
			mMediaRecorder.setOrientationHint(90);
			mMediaRecorder.setOutputFile(tempFile.getPath());
			mMediaRecorder.setPreviewDisplay(holder.getSurface());
			// Caps a take at 10 seconds; reaching it calls stopRecorder through the info listener.
			mMediaRecorder.setMaxDuration(10000);
			mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						Log.d(logTag, "时间到了!");
						stopRecorder();
					}
				}
			});
			mMediaRecorder.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
			// A half-configured recorder is released, and the null makes onLongClick skip
			// starting.
			if (mMediaRecorder != null) {
				mMediaRecorder.release();
				mMediaRecorder = null;
			}
		}
		return success;
	}
	@Override
	public boolean onLongClick(View v) {
		if (v != null && R.id.fab == v.getId()) {
			Log.d(logTag, "开始录制");
			if (mMediaRecorder != null) {
				isRecording = true;
				mMediaRecorder.start();
				startTime = System.currentTimeMillis();
				handler.postDelayed(runnable, 1000);
			}
		}
		return false;
	}
	@Override
	public void onClick(View v) {
		if (v != null && R.id.fab == v.getId()) {
			stopRecorder();
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (isRecording) {
				stopRecorder();
			}
		}
		return false;
	}
	
	/**
	 * 消息框
	 * 
	 */
	public static class MessageDialogFragment extends DialogFragment {

		public static final String A_MESSAGE = "A_MESSAGE";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = getArguments();
			String msg = args.getString(A_MESSAGE);
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(msg).setPositiveButton("知悉", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

}
