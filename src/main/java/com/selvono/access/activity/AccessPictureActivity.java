/*
 * Runs one of four capture jobs chosen by the "type" extra. Types 1 and 2 hand off to the system
 * camera app for a photo, or a size-limited video written to a file. Types 3 and 4 preview the
 * camera on a SurfaceView and decode QR codes from preview frames. The surface callbacks open and
 * release the camera, and each frame is requested one-shot, then asked for again from
 * onPreviewFrame until a code is read. Every outcome goes back through the AccessInstance callback
 * as success or error; type 4 also sets AccessInstance.isShowScan and takes value updates by
 * broadcast until onDestroy.
 */
package com.selvono.access.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.selvono.access.AccessInstance;
import com.selvono.network.utils.FilePathUtils;
import com.selvono.utils.LogUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.Util;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 拍照、录像、扫描二维码
 * <p>
 * type："1" 拍照，保存到path；"2" 录像，大小上限size；"3" 扫描一次二维码；
 * "4" 连续扫描，界面显示value，页面通过PubConstant.REFRESH_SCAN广播更新value。
 * 结果通过AccessInstance.getAccessCallBack()返回。
 * </p>
 */
public class AccessPictureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * Read once in onCreate and checked again in onPreviewFrame and onDestroy to pick the
	 * behaviour of each mode.
	 */
	private String type;
	/**
	 * Output file for types 1 and 2; saved in onSaveInstanceState so onActivityResult can still
	 * check it after the activity is recreated.
	 */
	private String path;
	private Camera camera;
	private TextView valueView;
	/** 连续扫描时上一次返回的内容，同一个码不重复返回 */
	private String lastResult;
	/**
	 * Registered only for type 4; it replaces the shown text with the broadcast's "value" extra.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			valueView.setText(intent.getStringExtra("value"));
		}
	};

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getStringExtra("type");
		if ("1".equals(type) || "2".equals(type)) {
			// When recreated, the capture app is already open, so only path is restored and no
			// second capture is started.
			if (savedInstanceState != null) {
				path = savedInstanceState.getString("path");
				return;
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			path = getIntent().getStringExtra("path");
			if ("2".equals(type)) {
				intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				// A missing "size" extra passes 0 as the limit.
				intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, getIntent().getLongExtra("size", 0));
				// The video path ignores any "path" extra: the file goes in the default video
				// folder, named by the current time as yyyyMMdd_HHmmss.mp4.
				path = new File(FilePathUtils.getDefaultVideoPath(this), new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp4").getAbsolutePath();
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
			// Only one request is ever made, so onActivityResult does not check the request code.
			startActivityForResult(intent, 0);
			return;
		}
		setContentView(R.layout.activity_access_picture);
		valueView = (TextView) findViewById(R.id.access_value);
		valueView.setText(getIntent().getStringExtra("value"));
		((SurfaceView) findViewById(R.id.access_preview)).getHolder().addCallback(this);
		if ("4".equals(type)) {
			AccessInstance.isShowScan = true;
			Util.registerLocalReceiver(this, refreshReceiver, new IntentFilter(PubConstant.REFRESH_SCAN));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("path", path);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both a success code and a file that exists are needed; anything else reaches the caller
		// as "cancel".
		if (resultCode == RESULT_OK && new File(path).exists()) {
			AccessInstance.getInstance(this).getAccessCallBack().success(path);
		} else {
			AccessInstance.getInstance(this).getAccessCallBack().error("cancel");
		}
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// On failure openCamera has already reported the error and finished the activity, so a
		// null camera needs nothing more here.
		camera = openCamera(this, holder);
		if (camera != null) {
			// One-shot delivery means only one frame is decoded at a time; onPreviewFrame asks for
			// the next one.
			camera.setOneShotPreviewCallback(this);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera(camera);
	}

	/**
	 * 打开相机并在holder上预览，失败时回调错误并关闭界面
	 */
	static Camera openCamera(Activity activity, SurfaceHolder holder) {
		try {
			Camera camera = Camera.open();
			camera.setPreviewDisplay(holder);
			// Turns the on-screen preview 90 degrees for portrait; the frame bytes handed to
			// onPreviewFrame are not rotated.
			camera.setDisplayOrientation(90);
			camera.startPreview();
			return camera;
		} catch (Exception e) {
			LogUtil.exception(e);
			AccessInstance.getInstance(activity).getAccessCallBack().error(e.toString());
			activity.finish();
			return null;
		}
	}

	static void releaseCamera(Camera camera) {
		if (camera != null) {
			// Preview is stopped before the camera is released.
			camera.stopPreview();
			camera.release();
		}
	}

	/**
	 * 每次取一帧预览图识别二维码，识别不到时再取下一帧
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The preview size describes the frame buffer; the whole frame, from offset 0,0 at full
		// width and height and not mirrored, is read as luminance.
		Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
			// A code that stays in view is reported once; a different code is reported and becomes
			// the new lastResult.
			if (!text.equals(lastResult)) {
				lastResult = text;
				AccessInstance.getInstance(this).getAccessCallBack().success(text);
			}
			// Type 3 stops after the first decoded code, and the callback is not set again.
			if ("3".equals(type)) {
				finish();
				return;
			}
		} catch (ReaderException e) {
			// 这一帧没有可识别的二维码
		}
		// Reached after a frame with no code, or in type 4, to ask for the next frame.
		camera.setOneShotPreviewCallback(this);
	}

	@Override
	public void onBackPressed() {
		// Reports "cancel" before the activity closes, so the caller always gets an answer.
		AccessInstance.getInstance(this).getAccessCallBack().error("cancel");
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Only type 4 set the flag and registered the receiver, so only it undoes them.
		if ("4".equals(type)) {
			AccessInstance.isShowScan = false;
			unregisterReceiver(refreshReceiver);
		}
		super.onDestroy();
	}
}
