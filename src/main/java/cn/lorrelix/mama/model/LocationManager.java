/*
 * Copies a BDLocation from the Baidu location library into the application-wide LocationItem. It
 * then sets the location status in PfConfig to 2 and broadcasts the action "cn.mama.location". The
 * fields are written before the broadcast, so receivers that read the shared item see the new
 * values.
 */
package cn.lorrelix.mama.model;

import android.content.Context;
import android.content.Intent;

import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.ui.app.MamaAskApplication;

import com.baidu.location.BDLocation;

public class LocationManager {
	private static final String TAG="LocationManager";
	public int saveLocation(BDLocation location,Context ctx) {
		// Writes into the object held by the application rather than a new one, so every holder of
		// that reference sees the update.
		LocationItem locationItem = MamaAskApplication.getInstance().locationItem;
		locationItem.time = location.getTime();
		locationItem.lng = location.getLongitude();
		locationItem.lat = location.getLatitude();
		locationItem.province = location.getProvince();
		locationItem.city = location.getCity();
		locationItem.district = location.getDistrict();
		locationItem.street = location.getStreet();
		locationItem.streetNumber = location.getStreetNumber();
		locationItem.addrStr = location.getAddrStr();
		
		PfConfig.getInstance(ctx).setLocationStatus(2);//完成
		Intent intent = new Intent();
		intent.setAction("cn.mama.location");
		ctx.sendBroadcast(intent);
		// Returns 0 on every call.
		return 0;
	}
}
