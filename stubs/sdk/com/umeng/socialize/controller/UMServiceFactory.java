// Stand-in for the Umeng social SDK: answers sign-in with what a test set, records shares.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.Map;

public class UMServiceFactory {

	/** What doOauthVerify answers (keys uid, access_key / access_token); null means the user cancels. */
	public static Bundle oauthResult;
	/** What getPlatformInfo answers with status 200; null means no info (status 404). */
	public static Map<String, Object> platformInfo;

	/** The last shareTo call, for tests. */
	public static SHARE_MEDIA lastShareMedia;
	public static String lastShareText;
	public static byte[] lastShareImage;

	public static void setOauthResult(Bundle value) {
		oauthResult = value;
	}

	public static void setPlatformInfo(Map<String, Object> info) {
		platformInfo = info;
	}

	public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
		return new UMSocialService() {

			@Override
			public void getPlatformInfo(Context context, SHARE_MEDIA media, SocializeListeners.UMDataListener listener) {
				listener.onStart();
				Map<String, Object> info = platformInfo;
				if (info != null) {
					listener.onComplete(200, info);
				} else {
					listener.onComplete(404, null);
				}
			}

			@Override
			public void doOauthVerify(Context context, SHARE_MEDIA media, SocializeListeners.UMAuthListener listener) {
				// Answers before returning, with no auth page, where the Umeng SDK calls the
				// listener back only after the user goes through the platform's auth page.
				listener.onStart(media);
				Bundle value = oauthResult;
				if (value != null) {
					UMInfoAgent.setOauthed(media, true);
					listener.onComplete(value, media);
				} else {
					listener.onCancel(media);
				}
			}
		};
	}

	public static void shareTo(Context context, SHARE_MEDIA media, String text, byte[] image) {
		lastShareMedia = media;
		lastShareText = text;
		lastShareImage = image;
	}
}
