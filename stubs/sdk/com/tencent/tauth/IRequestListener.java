// Stand-in for the old QQ Open SDK's request callback interface (called off the UI thread).
package com.tencent.tauth;

import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public interface IRequestListener {

	public void onComplete(JSONObject response, Object state);

	public void onIOException(IOException e, Object state);

	public void onMalformedURLException(MalformedURLException e, Object state);

	public void onJSONException(JSONException e, Object state);

	public void onConnectTimeoutException(ConnectTimeoutException e, Object state);

	public void onSocketTimeoutException(SocketTimeoutException e, Object state);

	public void onUnknowException(Exception e, Object state);

	public void onHttpStatusException(HttpStatusException e, Object state);

	public void onNetworkUnavailableException(NetworkUnavailableException e, Object state);
}
