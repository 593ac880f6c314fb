/*
 * Shows a live camera preview inside the screen. When the capture button is tapped, it writes the
 * JPEG data to the file named by the "path" extra and reports that path through the access
 * callback. The camera is opened and released with the preview surface through the shared helpers
 * in AccessPictureActivity, so the button only works once surfaceCreated has set camera. Each exit
 * (saved, failed write, or back press) sends one callback.
 */
package com.selvono.access.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.selvono.access.AccessInstance;
import com.selvono.utils.LogUtil;
import com.selvono.xsimple.hc.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 自定义相机：界面内预览，点击拍照后保存到path，结果通过AccessInstance.getAccessCallBack()返回
 */
public class AccessCustomPictureActivity extends Activity implements SurfaceHolder.Callback {

	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_access_custom_picture);
		((SurfaceView) findViewById(R.id.access_preview)).getHolder().addCallback(this);
		findViewById(R.id.access_take_picture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling the button blocks a second takePicture while the first capture is
				// still running. It is never re-enabled because the screen finishes after saving.
				v.setEnabled(false);
				// Only the JPEG callback is supplied; the shutter and raw callbacks are null.
				camera.takePicture(null, null, new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera camera) {
						savePicture(data);
					}
				});
			}
		});
	}

	private void savePicture(byte[] data) {
		// An unwritable path makes the stream throw IOException, which is logged and reported as
		// an error with the exception text.
		String path = getIntent().getStringExtra("path");
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				out.write(data);
			} finally {
				// Closing in finally releases the file even when the write fails.
				out.close();
			}
			AccessInstance.getInstance(this).getAccessCallBack().success(path);
		} catch (IOException e) {
			LogUtil.exception(e);
			AccessInstance.getInstance(this).getAccessCallBack().error(e.toString());
		}
		// finish runs after either callback, so each launch produces at most one picture.
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		camera = AccessPictureActivity.openCamera(this, holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is freed whenever the preview surface goes away, including when the activity
		// finishes.
		AccessPictureActivity.releaseCamera(camera);
	}

	@Override
	public void onBackPressed() {
		AccessInstance.getInstance(this).getAccessCallBack().error("cancel");
		super.onBackPressed();
	}
}
