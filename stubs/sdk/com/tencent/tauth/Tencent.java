// Stand-in for the QQ Open SDK: login and requests answer only with what a test set; requests are kept for it to read.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.open.NetworkUnavailableException;

import org.json.JSONObject;

public class Tencent {

	/** What login delivers to onComplete (openid, access_token, expires_in); null means the user cancels. */
	public static JSONObject loginResponse;
	/** What requestAsync delivers to onComplete; null means nobody answers (a network failure). */
	public static JSONObject requestResult;
	/** The last requestAsync call's parameters, for tests. */
	public static Bundle lastRequestParams;

	public static void setLoginResponse(JSONObject response) {
		loginResponse = response;
	}

	public static void setRequestResult(JSONObject result) {
		requestResult = result;
	}

	private String openId;
	private String accessToken;
	private long expiresTime;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	/** expiresIn is the remaining lifetime in seconds. */
	public void setAccessToken(String token, String expiresIn) {
		accessToken = token;
		expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public boolean isSessionValid() {
		return accessToken != null && expiresTime > System.currentTimeMillis();
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		// Answers at once with the set response, or cancels, without opening QQ as the SDK's login
		// does.
		JSONObject response = loginResponse;
		if (response == null) {
			listener.onCancel();
			return;
		}
		openId = response.optString("openid", null);
		accessToken = response.optString("access_token", null);
		expiresTime = System.currentTimeMillis() + response.optLong("expires_in") * 1000;
		listener.onComplete(response);
	}

	public void logout(Context context) {
		openId = null;
		accessToken = null;
		expiresTime = 0;
	}

	public void requestAsync(String graphPath, Bundle params, String httpMethod,
			final IRequestListener listener, final Object state) {
		lastRequestParams = params;
		final JSONObject result = requestResult;
		new Thread() {
			@Override
			public void run() {
				if (result == null) {
					listener.onNetworkUnavailableException(new NetworkUnavailableException("no answer"), state);
				} else {
					listener.onComplete(result, state);
				}
			}
		}.start();
	}

	/**
	 * Empty here because login has already answered; in the QQ SDK this call passes the login
	 * result on to the listener.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
