/*
 * Plays a video file named by an identifier passed in the launching intent, looking for it in the
 * app's external downloads directory. If the file is already there it plays at once. Otherwise a
 * background task is started, and its post-execute step plays the same file only when the task
 * reports true.
 */
package com.selvono.im.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.selvono.xsimple.hc.R;

import java.io.File;

public class VideoPlayActivity extends Activity{
	private static final String T = "VideoPlayActivity";
    public static final String P_UUID = "P_UUID";
	VideoView videoView;
	ProgressBar progressBar;
	private File file;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.common_activity_video_play);
		videoView = (VideoView)findViewById(R.id.videoView);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		String uuid = getIntent().getStringExtra(P_UUID);
        Log.d(T, "视频uuid:"+uuid);
		// The file field is set here, before either branch, so that the task's post-execute step
		// can reuse it.
		file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), uuid);
        if(file.exists()){
        	play(file);
        }else{
        	new DownloadAndPlayTask().execute(uuid);
        }
        
        
	}

	private void play(File file2) {
		// Hides the progress bar once a local file is ready, then starts playback from the file's
		// URI.
		progressBar.setVisibility(View.GONE);
		Uri uri = Uri.fromFile(file2);
		videoView.setVideoURI(uri);
		videoView.start();
	}
	
	 class DownloadAndPlayTask  extends AsyncTask<String, Long, Boolean>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}
		@Override
		protected Boolean doInBackground(String... InitParams) {
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				play(file);
			}
		}
		
	}

}
