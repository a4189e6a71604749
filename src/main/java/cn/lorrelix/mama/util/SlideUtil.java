/*
 * Loads a list of stages and a two-level category tree into the static lists of SharedData, either
 * from the local database or from two signed POST requests, and saves a downloaded result so later
 * runs can read it locally. getStageAndLibrary must run first, because it stores the context and
 * database helper in static fields that every other method reads. When either saved flag is unset
 * it loads what is already stored, then getDataFromNet fetches the stages in a background task.
 * That task's onPostExecute saves the stages and only then starts CategoryInformation, which
 * fetches the categories and saves them in its own onPostExecute. Both database writes therefore
 * run on the main thread, one after the other.
 */
package cn.lorrelix.mama.util;

import android.content.Context;
import android.os.AsyncTask;

import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.database.DbHelperMamaAsk;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.sharedata.SharedData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SlideUtil {

	/**
	 * Null until getStageAndLibrary runs; each database method opens it before use and closes it
	 * at the end.
	 */
	private static DbHelperMamaAsk mDbHelperMamaAsk;

	/**
	 * Kept so the task callbacks can look up PfConfig after getStageAndLibrary has returned.
	 */
	private static Context mcontext;

	private static final String TAG = "[MamaAsk]" + "SlideUtil";

	private static final String STAGE_URL = MamaConfig.getStageUrl(); // 获取详细阶段
	public static final String CATE_URL = MamaConfig.getCateUrl();

	/**
	 * One name list per kept category, in the order they are added to SharedData.child; each is
	 * paired by index with the _id list of the same number below. The same objects are reused on
	 * every run, so CategoryInformation must clear them before refilling.
	 */
	private static ArrayList<String> listChild1 = new ArrayList<String>();
	private static ArrayList<String> listChild2 = new ArrayList<String>();
	private static ArrayList<String> listChild3 = new ArrayList<String>();
	private static ArrayList<String> listChild4 = new ArrayList<String>();
	private static ArrayList<String> listChild7 = new ArrayList<String>();
	private static ArrayList<String> listChild8 = new ArrayList<String>();
	private static ArrayList<String> listChild9 = new ArrayList<String>();
	private static ArrayList<String> listChild81 = new ArrayList<String>();
	private static ArrayList<String> listChild82 = new ArrayList<String>();

	private static ArrayList<String> listChild1_id = new ArrayList<String>();
	private static ArrayList<String> listChild2_id = new ArrayList<String>();
	private static ArrayList<String> listChild3_id = new ArrayList<String>();
	private static ArrayList<String> listChild4_id = new ArrayList<String>();
	private static ArrayList<String> listChild7_id = new ArrayList<String>();
	private static ArrayList<String> listChild8_id = new ArrayList<String>();
	private static ArrayList<String> listChild9_id = new ArrayList<String>();
	private static ArrayList<String> listChild81_id = new ArrayList<String>();
	private static ArrayList<String> listChild82_id = new ArrayList<String>();

	ArrayList<String> child_id = new ArrayList<String>();

	public static void getStageAndLibrary(Context mContext) {
		mcontext = mContext;
		mDbHelperMamaAsk = new DbHelperMamaAsk(mcontext);
		// Only when both the stages and the library are already saved is the network skipped.
		if (PfConfig.getInstance(mcontext).getLibrarySaved()
				&& PfConfig.getInstance(mContext).getStageSaved()) {
			getDataFromLocal();
		} else {
			// Loads what earlier runs already saved before the request starts, so its clearing
			// never empties the lists that the request fills.
			getDataFromLocal();
			getDataFromNet();
		}
	}

	/**
	 * 获取详细阶段的数据
	 */
	public static void getDataFromNet() {
		// Cleared on the calling thread before the task starts; doInBackground then appends one
		// entry per stage key.
		SharedData.listAgeName.clear();
		SharedData.listAgeId.clear();
		new AsyncTask<Void, String, String>() {
			protected String doInBackground(Void... params) {
				TreeMap<String, String> map = getTreeMap();
				String result = HttpUtils.post(STAGE_URL, map);
				if (result != null) {
					JSONObject jo;
					try {
						jo = new JSONObject(result);
						if (jo.getInt("status") == 1) {
							JSONObject data = jo.getJSONObject("data");
							// Stage keys run from "1" to "52" inclusive, giving 52 entries; a
							// missing key throws JSONException, which leaves the entries added
							// before it.
							for (int i = 1; i <= 52; i++) {
								String name = data.getJSONObject("" + i)
										.getString("name");
								String ageId = data.getJSONObject("" + i)
										.getString("ageid");
								SharedData.listAgeName.add(name);
								SharedData.listAgeId.add(ageId);
							}

						} else {
							JSONObject jo_errmsg = jo
									.getJSONObject("errmsg");
							String msg = jo_errmsg.getString("msg");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return result;
			}

			// Runs on the main thread after doInBackground, even when the request returned null.
			protected void onPostExecute(String result) {
				/**
				 * 存入数据库，以后不再联网
				 */
				if (!PfConfig.getInstance(mcontext).getStageSaved()) {
					// The flag is set only when at least one stage was stored, so a failed request
					// leaves it false and the next getStageAndLibrary call tries the network
					// again.
					insertStageToDatabase(mcontext);
				}
				/**
				 * 获取文库数据
				 */
				new CategoryInformation().execute();
				
			}

		}.execute();
	}

	/**
	 * 获得TreeMap里面的token
	 */
	public static TreeMap<String, String> getTreeMap() {
		// TreeMap keeps its keys sorted, and the token is computed from "flat" and "t" alone,
		// before it is put into the map. "t" is in whole seconds: 1234567 ms becomes "1234".
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("flat", "1");
		map.put("t", String.valueOf(System.currentTimeMillis() / 1000));
		String token = TokenUtil.getToken(map);
		map.put("token", token);
		return map;
	}

	/**
	 * 从网上获取到的阶段数据插入数据库
	 */
	public static void insertStageToDatabase(Context context) {
		mDbHelperMamaAsk.open();
		// Names and ids are paired by index, so listAgeId is read with the same i as listAgeName.
		if (SharedData.listAgeName.size() > 0
				&& SharedData.listAgeId.size() > 0) {
			for (int i = 0; i < SharedData.listAgeName.size(); i++) {
				mDbHelperMamaAsk.insertToStage(SharedData.listAgeName.get(i),
						SharedData.listAgeId.get(i));
			}
			PfConfig.getInstance(context).setStageSaved(true);
		}
		mDbHelperMamaAsk.close();

	}

	/**
	 * 把文库数据插入数据库
	 */
	public static void insertLibraryToDB() {
		mDbHelperMamaAsk.open();
		// Writes one row per child: parent name, parent id from cidList1, child name and child id,
		// all matched by index.
		if (SharedData.listParent.size() > 0 && SharedData.child.size() > 0
				&& SharedData.cidList2.size() > 0
				&& SharedData.cidList1.size() > 0) {

			// Example: parent index 3 has keys 49 to 59 plus key 5, giving 12 rows.
			for (int i = 0; i < SharedData.listParent.size(); i++) {
				for (int j = 0; j < SharedData.child.get(i).size(); j++) {
					mDbHelperMamaAsk.insertToLibrary(
							SharedData.listParent.get(i).toString(),
							SharedData.cidList1.get(i).toString(),
							SharedData.child.get(i).get(j),
							SharedData.cidList2.get(i).get(j));
				}
			}
			PfConfig.getInstance(mcontext).setLibrarySaved(true);
		}

		mDbHelperMamaAsk.close();

	}

	/**
	 * All six shared lists are cleared first; stages and library are then replaced with new list
	 * objects from the database only if their saved flag is set. Any code still holding the old
	 * lists sees them empty.
	 */
	public static void getDataFromLocal() {
		mDbHelperMamaAsk.open();

		SharedData.listAgeName.clear();
		SharedData.listAgeId.clear();
		SharedData.listParent.clear();
		SharedData.cidList1.clear();
		SharedData.child.clear();
		SharedData.cidList2.clear();

		if (PfConfig.getInstance(mcontext).getStageSaved()) {
			SharedData.listAgeName = mDbHelperMamaAsk.getAllStageName();
			SharedData.listAgeId = mDbHelperMamaAsk.getAllStageId();
		}

		if (PfConfig.getInstance(mcontext).getLibrarySaved()) {
			// Only parent names, child names and child ids are reloaded; cidList1 stays empty
			// after a local load.
			SharedData.listParent = mDbHelperMamaAsk.getAllLibBigType();
			// Children are queried by parent name, so index i in child and cidList2 matches index
			// i in listParent.
			for (int i = 0; i < SharedData.listParent.size(); i++) {
				SharedData.child.add(mDbHelperMamaAsk
						.getSmallTypesByBigType(SharedData.listParent.get(i)
								.toString()));
				SharedData.cidList2.add(mDbHelperMamaAsk
						.getSmallTypeIdsByBigType(SharedData.listParent.get(i)
								.toString()));
			}

		}

		mDbHelperMamaAsk.close();
	}

	/**
	 * 获取文库中的基本信息
	 * */
	public static class CategoryInformation extends
			AsyncTask<Void, String, String> {
		/**
		 * Runs off the main thread; the results live in the shared static lists, and the raw
		 * response is returned only for onPostExecute.
		 */
		@Override
		protected String doInBackground(Void... params) {

			// The shared lists and the child lists are cleared first so a failed or partial parse
			// never appends to the previous results.
			SharedData.listParent.clear();
			SharedData.cidList1.clear();
			SharedData.cidList2.clear();
			SharedData.child.clear();
			// Clearing these matters because the same list objects are added again into
			// SharedData.child below.
			for (ArrayList<String> list : Arrays.asList(listChild1, listChild2, listChild3, listChild4,
					listChild7, listChild8, listChild9, listChild81, listChild82, listChild1_id,
					listChild2_id, listChild3_id, listChild4_id, listChild7_id, listChild8_id,
					listChild9_id, listChild81_id, listChild82_id)) {
				list.clear();
			}

			TreeMap<String, String> map = getTreeMap();

			String result = HttpUtils.post(CATE_URL, map);
			try {
				if (result != null) {
					JSONObject jo = new JSONObject(result);
					if (jo.getInt("status") == 1) {

						JSONObject data = jo.getJSONObject("data");
						/**
						 * 排除掉多余的数据
						 * */
						for (int i = 1; i <= 9; i++) {
							if (i == 5 || i == 6) {
								/**
								 * 跳过 5 和 6
								 */
								continue;
							}
							// Kept keys 1, 2, 3, 4, 7, 8 and 9 go to indexes 0 to 6 in listParent
							// and cidList1, so the index differs from the key: key 7 lands at
							// index 4.
							JSONObject jo_i = data.getJSONObject("" + i);

							String name = jo_i.getString("name");
							SharedData.listParent.add(name);

							String id = jo_i.getString("id");
							SharedData.cidList1.add(id);

							JSONObject jo_child = jo_i.getJSONObject("child");
							if (i == 1) {
								// Each parent has a fixed range of child keys; key 1 reads keys 22
								// to 39, which is 18 children.
								for (int j = 22; j <= 39; j++) {
									JSONObject jj = jo_child.getJSONObject(""
											+ j);
									String name2 = jj.getString("name");
									listChild1.add(name2);
									String cid2 = jj.getString("id");
									listChild1_id.add(cid2);

								}
							} else if (i == 2) {
								for (int j = 10; j <= 21; j++) {

									JSONObject jj = jo_child.getJSONObject(""
											+ j);
									String name2 = jj.getString("name");
									listChild2.add(name2);
									String cid2 = jj.getString("id");
									listChild2_id.add(cid2);

								}

							} else if (i == 3) {
								for (int j = 40; j <= 48; j++) {

									JSONObject jj = jo_child.getJSONObject(""
											+ j);
									String name2 = jj.getString("name");
									listChild3.add(name2);
									String cid2 = jj.getString("id");
									listChild3_id.add(cid2);

								}
							} else if (i == 4) {
								for (int j = 49; j <= 59; j++) {

									JSONObject jj = jo_child.getJSONObject(""
											+ j);
									String name2 = jj.getString("name");
									listChild4.add(name2);
									String cid2 = jj.getString("id");
									listChild4_id.add(cid2);
								}
								/**
								 * 4 里面额外的添加进第五个的标签
								 * */
								JSONObject jj = jo_child.getJSONObject(""
										+ 5);
								// Appended after keys 49 to 59, so this child sits at index 11 of
								// listChild4 and listChild4_id.
								String name2 = jj.getString("name");
								listChild4.add(name2);
								String cid2 = jj.getString("id");
								listChild4_id.add(cid2);
							} else if (i == 7) {
								for (int j = 108; j <= 117; j++) {

									JSONObject jj = jo_child.getJSONObject(""
											+ j);
									String name2 = jj.getString("name");
									listChild7.add(name2);
									String cid2 = jj.getString("id");
									listChild7_id.add(cid2);
								}

							} else if (i == 8) {
								for (int j = 60; j <= 69; j++) {

									JSONObject jj = jo_child.getJSONObject(""
											+ j);
									String name2 = jj.getString("name");
									listChild8.add(name2);
									String cid2 = jj.getString("id");
									listChild8_id.add(cid2);

								}
							} else if (i == 9) {
								for (int j = 70; j <= 80; j++) {

									JSONObject jj = jo_child.getJSONObject(""
											+ j);
									String name2 = jj.getString("name");
									listChild9.add(name2);
									String cid2 = jj.getString("id");
									listChild9_id.add(cid2);

								}
							}
						}
						/**
						 * 额外添加 81 和 82 两个分类
						 * */
						for (int i = 81; i <= 82; i++) {
							// Keys 81 and 82 become parent indexes 7 and 8, after the seven above.
							JSONObject jo_i = data.getJSONObject("" + i);

							String name = jo_i.getString("name");
							SharedData.listParent.add(name);

							String id = jo_i.getString("id");
							SharedData.cidList1.add(id);

							JSONObject jo_child = jo_i.getJSONObject("child");

							if (i == 81) {
								for (int j = 100; j <= 107; j++) {

									JSONObject jj = jo_child.getJSONObject(""
											+ j);
									String name2 = jj.getString("name");
									listChild81.add(name2);
									String id2 = jj.getString("id");
									listChild81_id.add(id2);

								}
							} else {
								for (int j = 83; j <= 99; j++) {

									JSONObject jj = jo_child.getJSONObject(""
											+ j);
									String name2 = jj.getString("name");
									listChild82.add(name2);
									String id2 = jj.getString("id");
									listChild82_id.add(id2);

								}

							}
						}

						// The order of these adds must match listParent: 1, 2, 3, 4, 7, 8, 9, 81,
						// 82. They are reached only after a full parse with status 1; if an
						// exception comes first, child and cidList2 stay empty, and
						// insertLibraryToDB's size checks then write nothing.
						SharedData.child.add(listChild1);
						SharedData.child.add(listChild2);
						SharedData.child.add(listChild3);
						SharedData.child.add(listChild4);
						SharedData.child.add(listChild7);
						SharedData.child.add(listChild8);
						SharedData.child.add(listChild9);
						/**
						 * 额外添加 81 和 82 两个分类
						 * */
						SharedData.child.add(listChild81);
						SharedData.child.add(listChild82);

						SharedData.cidList2.add(listChild1_id);
						SharedData.cidList2.add(listChild2_id);
						SharedData.cidList2.add(listChild3_id);
						SharedData.cidList2.add(listChild4_id);
						SharedData.cidList2.add(listChild7_id);
						SharedData.cidList2.add(listChild8_id);
						SharedData.cidList2.add(listChild9_id);
						/**
						 * 额外添加 81 和 82 两个分类
						 * */
						SharedData.cidList2.add(listChild81_id);
						SharedData.cidList2.add(listChild82_id);

					} else {
						JSONObject jo_errmsg = jo.getJSONObject("errmsg");
						String msg = jo_errmsg.getString("msg");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Returned unchanged; onPostExecute does not read it.
			return result;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			/**
			 * 存入数据库，以后不再联网
			 */
			if (!PfConfig.getInstance(mcontext).getLibrarySaved()) {
				// The library flag is set only when all four lists are non-empty, so a failed
				// fetch is tried again on the next launch.
				insertLibraryToDB();
			}

		}

	}

}
