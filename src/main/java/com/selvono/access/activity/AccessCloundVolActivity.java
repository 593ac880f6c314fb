/*
 * Runs one speech-recognition pass as soon as the screen opens, reports the outcome through the
 * shared access callback, then closes. onCreate creates the recognizer, makes this activity its
 * listener and starts listening. The recognizer then drives the rest through onReadyForSpeech,
 * onEndOfSpeech and finally onResults or onError. The result paths and a back press each end in a
 * success or error call followed by finish, and onDestroy releases the recognizer.
 */
package com.selvono.access.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.TextView;

import com.selvono.access.AccessInstance;
import com.selvono.xsimple.hc.R;

import java.util.ArrayList;

/**
 * 语音识别：用系统SpeechRecognizer把一段语音转为文字，结果通过AccessInstance.getAccessCallBack()返回
 */
public class AccessCloundVolActivity extends Activity implements RecognitionListener {

	private SpeechRecognizer recognizer;
	private TextView stateView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_access_clound_vol);
		stateView = (TextView) findViewById(R.id.access_state);
		recognizer = SpeechRecognizer.createSpeechRecognizer(this);
		recognizer.setRecognitionListener(this);
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		recognizer.startListening(intent);
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		stateView.setText(R.string.access_vol_ready);
	}

	@Override
	public void onEndOfSpeech() {
		stateView.setText(R.string.access_vol_discern);
	}

	@Override
	public void onResults(Bundle results) {
		ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		// A missing or empty candidate list goes through onError as ERROR_NO_MATCH, so the caller
		// gets the error code as text instead of a blank success.
		if (texts == null || texts.isEmpty()) {
			onError(SpeechRecognizer.ERROR_NO_MATCH);
			return;
		}
		// Only the first candidate is passed on, which the recognizer ranks as the best match.
		AccessInstance.getInstance(this).getAccessCallBack().success(texts.get(0));
		finish();
	}

	@Override
	public void onError(int error) {
		// The caller receives the numeric error code as its decimal string, and the activity
		// always closes after reporting.
		AccessInstance.getInstance(this).getAccessCallBack().error(String.valueOf(error));
		finish();
	}

	@Override
	public void onBeginningOfSpeech() {
	}

	@Override
	public void onRmsChanged(float rmsdB) {
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}

	@Override
	public void onBackPressed() {
		// Cancelling first stops recognition. ERROR_CLIENT then serves as the cancel signal, and
		// because onError already finishes the activity, super.onBackPressed is not needed.
		recognizer.cancel();
		onError(SpeechRecognizer.ERROR_CLIENT);
	}

	@Override
	protected void onDestroy() {
		// Frees the recognizer. This also runs when the activity was finished from a result or
		// error callback.
		recognizer.destroy();
		super.onDestroy();
	}
}
