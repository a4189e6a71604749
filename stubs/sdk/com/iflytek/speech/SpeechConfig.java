// Stand-in for the iFlytek speech SDK's config: only the sample rate the app uses.
package com.iflytek.speech;

public class SpeechConfig {

	public enum RATE {
		rate16k
	}
}
