// Stand-in for the iFlytek speech SDK's dialog callback interface.
package com.iflytek.ui;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

public interface RecognizerDialogListener {

	public void onEnd(SpeechError error);

	public void onResults(ArrayList<RecognizerResult> results, boolean isLast);
}
