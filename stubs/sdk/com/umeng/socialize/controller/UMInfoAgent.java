// Stand-in for the Umeng social SDK's auth store: keeps an in-memory authorised flag per platform.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashSet;
import java.util.Set;

public class UMInfoAgent {

	private static final Set<SHARE_MEDIA> oauthed = new HashSet<SHARE_MEDIA>();

	/** Set by a successful doOauthVerify; tests may set or clear it directly. */
	public static synchronized void setOauthed(SHARE_MEDIA media, boolean isOauthed) {
		if (isOauthed) {
			oauthed.add(media);
		} else {
			oauthed.remove(media);
		}
	}

	public static synchronized boolean isOauthed(Context context, SHARE_MEDIA media) {
		return oauthed.contains(media);
	}

	public static synchronized void removeOauth(Context context, SHARE_MEDIA media) {
		oauthed.remove(media);
	}
}
