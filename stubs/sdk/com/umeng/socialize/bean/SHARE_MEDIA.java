// Stand-in for the Umeng social SDK's platform enum: only the platform the app uses.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	SINA
}
