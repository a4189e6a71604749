// Stand-in for the Umeng social SDK's service interface: the two calls the app makes.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;

public interface UMSocialService {

	public void getPlatformInfo(Context context, SHARE_MEDIA media, SocializeListeners.UMDataListener listener);

	public void doOauthVerify(Context context, SHARE_MEDIA media, SocializeListeners.UMAuthListener listener);
}
