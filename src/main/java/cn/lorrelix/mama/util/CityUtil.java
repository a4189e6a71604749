/*
 * Loads the city list into the shared SharedData.cityName and SharedData.cityId lists, which stay
 * paired by index. getCity must run first, because it stores the context and the database helper
 * that the other static methods use. If PfConfig's saved flag is set, the lists are read from the
 * local database. Otherwise a background task posts a signed request and fills the lists from the
 * response. Back on the main thread, it writes them to the database and sets the flag, so later
 * calls read them locally.
 */
package cn.lorrelix.mama.util;

import android.content.Context;
import android.os.AsyncTask;

import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.database.DbHelperMamaAsk;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.sharedata.SharedData;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取城市列表的相关工具
 *
 */
public class CityUtil {
	/**
	 * Set by getCity; getDataFromLocal and the network task's onPostExecute depend on it already
	 * being set.
	 */
	private static Context mcontext;
	private static DbHelperMamaAsk mDbHelperMamaAsk;
	
	private static final String TAG = "[MamaAsk]CityUtil";
	
	/**
	 * 城市分类判断本地数据是否已缓存，未缓存则从网络端获取
	 */
	public static void getCity(Context context) {
		mcontext = context;
		mDbHelperMamaAsk = new DbHelperMamaAsk(mcontext);
		if (PfConfig.getInstance(context).getCitySaved()) {
			getDataFromLocal();
		} else {
			getDataFromNet();
		}
	}
	
	/**
	 * 从网络获取城市列表
	 */
	public static void getDataFromNet () {
		// 清空缓存
		SharedData.cityName.clear();
		SharedData.cityId.clear();
		
		new AsyncTask<Void, String, String>() {
			@Override
			protected String doInBackground(Void... params) {
				
				String url = MamaConfig.getCityListUrl();
				
				TreeMap<String, String> map = getTreeMap();
				
				String result = HttpUtils.post(url, map);
				if (result != null) {
					try {
						JSONObject jo = new JSONObject(result);
						int status = jo.getInt("status");
						// Only status 1 fills the lists; any other status leaves them empty.
						if (status == 1) {
							JSONObject dataObj = jo.getJSONObject("data");
							String tempCityName;
							String tempCityId;
							// Reads data keys "1" through "32" in order. A missing key throws
							// JSONException, which ends the loop and empties the lists.
							for (int i = 1; i < 33; i++) {
								tempCityName = dataObj.getJSONObject("" + i).getString("name");
								tempCityId = dataObj.getJSONObject("" + i).getString("id");
								
								SharedData.cityName.add(tempCityName);
								SharedData.cityId.add(tempCityId);
							}
						} else {
							String msga = jo.getJSONObject("errmsg").getString("msg");
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						SharedData.cityName.clear();
						SharedData.cityId.clear();
					}
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(String result) {
				// Checks the flag again, so no insert happens if the cities were saved after this
				// task started.
				if (!PfConfig.getInstance(mcontext).getCitySaved()) {
					insertCityToDatabase(mcontext);
				}
			}
		}.execute();
	}
	
	/**
	 * 得到城市列表网络请求参数
	 */
	public static TreeMap<String, String> getTreeMap() {
		
		TreeMap<String, String> map = new TreeMap<String, String>();
		
		// 网络请求参数添加token
		map.put("flat", "1");
		
		// Timestamp in seconds. It goes into the sorted map before the token, so
		// TokenUtil.getToken sees both "flat" and "t".
		long time = System.currentTimeMillis() / 1000;
		map.put("t", time + "");
		String token = TokenUtil.getToken(map);
		map.put("token", token);
		
		return map;
	}
	
	
	
	/**
	 * 将获取到城市数据缓存到本地
	 */
	private static void insertCityToDatabase(Context context) {
		mDbHelperMamaAsk.open();
		
		// Empty lists, from a failed request or a parse error, leave the flag unset, so the next
		// getCity call tries the network again.
		if (SharedData.cityName.size() > 0 && SharedData.cityId.size() > 0) {			
			for (int i = 0; i < SharedData.cityName.size(); i++) {
				mDbHelperMamaAsk.insertToCity(SharedData.cityName.get(i),
						SharedData.cityId.get(i));
			}
			PfConfig.getInstance(context).setCitySaved(true);
		}
		mDbHelperMamaAsk.close();
	}	
	/**
	 * 从本地获取城市分类数据
	 */
	public static void getDataFromLocal() {
		mDbHelperMamaAsk.open();
		
		SharedData.cityName.clear();
		SharedData.cityId.clear();
		
		if (PfConfig.getInstance(mcontext).getCitySaved()) {
			SharedData.cityName = mDbHelperMamaAsk.getAllCityName();
			SharedData.cityId = mDbHelperMamaAsk.getAllCityId();
		}
		mDbHelperMamaAsk.close();
	}
}
