// Stand-in for the Umeng social SDK's listener interfaces the app implements.
package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.exception.SocializeException;

import java.util.Map;

public class SocializeListeners {

	public interface UMDataListener {
		public void onStart();

		public void onComplete(int status, Map<String, Object> info);
	}

	public interface UMAuthListener {
		public void onStart(SHARE_MEDIA platform);

		public void onError(SocializeException e, SHARE_MEDIA platform);

		public void onComplete(Bundle value, SHARE_MEDIA platform);

		public void onCancel(SHARE_MEDIA platform);
	}
}
