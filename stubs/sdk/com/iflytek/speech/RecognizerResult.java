// Stand-in for the iFlytek speech SDK's recognition result: the recognised text.
package com.iflytek.speech;

public class RecognizerResult {

	public String text;
}
