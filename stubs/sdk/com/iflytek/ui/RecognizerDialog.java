// Stand-in for the iFlytek speech dialog: shows itself and "recognises" the text a test set.
package com.iflytek.ui;

import android.app.Dialog;
import android.content.Context;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

public class RecognizerDialog extends Dialog {

	/** The text the next recognition returns; null means nothing was recognised. */
	public static String resultText;

	public static void setResultText(String text) {
		resultText = text;
	}

	private RecognizerDialogListener listener;

	public RecognizerDialog(Context context, String params) {
		super(context);
		setTitle("语音识别");
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	/**
	 * Engine and sample rate are ignored here, unlike in the SDK dialog.
	 */
	public void setEngine(String engine, String params, String grammar) {
	}

	public void setSampleRate(SpeechConfig.RATE rate) {
	}

	@Override
	public void show() {
		super.show();
		if (listener == null) {
			return;
		}
		// No speech is recorded: show at once reports the text a test set.
		String text = resultText;
		if (text != null) {
			RecognizerResult result = new RecognizerResult();
			result.text = text;
			ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
			results.add(result);
			listener.onResults(results, true);
			listener.onEnd(null);
		} else {
			listener.onEnd(new SpeechError("没有识别到语音"));
		}
	}
}
