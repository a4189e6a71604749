// Stand-in for the iFlytek speech SDK's error passed to onEnd.
package com.iflytek.speech;

public class SpeechError extends Exception {

	private static final long serialVersionUID = 1L;

	public SpeechError(String message) {
		super(message);
	}
}
