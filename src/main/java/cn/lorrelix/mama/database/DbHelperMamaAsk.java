/*
 * Wraps one SQLite database with four tables: numbered keywords with timestamps, stage name/id
 * pairs, city name/id pairs, and a library of big and small types with their ids. open() must be
 * called before any other method, because it builds the nested SQLiteOpenHelper and stores the
 * writable handle in the db field that every insert and query uses. close() releases the helper.
 * Most reads fetch a whole table and filter in Java, reading columns by the DBStatics indices, so
 * each projection order must stay in step with those constants.
 */
package cn.lorrelix.mama.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DbHelperMamaAsk {

	private static final String TAG = "[MamaAsk]DbHelperMamaAsk";
	private Context mContext;
	/**
	 * Created anew by each open(); close() before open() dereferences null and throws
	 * NullPointerException.
	 */
	private dbHelperMamaAsk mdbHelper;
	/**
	 * Writable handle shared by every data method; null until open() runs.
	 */
	private SQLiteDatabase db;
	private static final String TB_LIBRARY = "tb_library";
	private static final String TB_LOCAL_KEYWORD = "local_keyword";
	private static final String TB_STAGE = "tb_stage";
	private static final String TB_CITY = "tb_city";
	
	
	private static final String AGE_ID = "age_id";
	private static final String AGE_NAME = "age_name";
	
	private static final String CITY_ID = "city_id";
	private static final String CITY_NAME = "city_name";
	
	private static final String LIB_BIG_ID = "lib_big_id";
	private static final String LIB_BIG_TYPE = "lib_big_type";
	private static final String LIB_SMALL_ID = "lib_small_id";
	private static final String LIB_SMALL_TYPE = "lib_small_type";
	
	private static final String KEYWORD_NUM = "keyword_num";
	private static final String KEYWORD_TIME = "keyword_time";
	private static final String KEYWORD_CONTENT = "keyword_content";

	public DbHelperMamaAsk(Context ctx) {
		mContext = ctx;
	}

	public DbHelperMamaAsk open() {
		mdbHelper = new dbHelperMamaAsk(mContext);
		db = mdbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mdbHelper.close();
	}

	public static class dbHelperMamaAsk extends SQLiteOpenHelper {

		public dbHelperMamaAsk(Context context) {
			// Schema version 1; raising it makes the framework call onUpgrade, which wipes and
			// rebuilds every table.
			super(context, DBStatics.DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// No primary key or unique constraint, so several rows may share a keyword_num, and
			// update and delete by number touch all of them.
			String CREATE_TABLE_LOCAL_KEYWORD = "create table " + TB_LOCAL_KEYWORD
					+"( " + KEYWORD_NUM + " integer not null,"
					+ KEYWORD_TIME + " integer not null,"
					+ KEYWORD_CONTENT + " text not null)";
			db.execSQL(CREATE_TABLE_LOCAL_KEYWORD);

			// Ids in the stage, library and city tables are stored as text, so comparisons and
			// sorting on them are string-based.
			String CREATE_TABLE_TB_STAGE = "create table " + TB_STAGE
					+"( " + AGE_NAME + " text not null,"
					+ AGE_ID + " text not null)";
			db.execSQL(CREATE_TABLE_TB_STAGE);
			
			String CREATE_TABLE_TB_LIBRARY = "create table " + TB_LIBRARY
					+"( " + LIB_BIG_TYPE + " text not null,"
					+ LIB_BIG_ID + " text not null,"
					+ LIB_SMALL_TYPE + " text not null,"
					+ LIB_SMALL_ID + " text not null)";
			db.execSQL(CREATE_TABLE_TB_LIBRARY);
			
			String CREATE_TABLE_TB_CITY = "create table " + TB_CITY
					+"( " + CITY_NAME + " text not null,"
					+ CITY_ID + " text not null)";
			db.execSQL(CREATE_TABLE_TB_CITY);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops all four tables before recreating them, so any stored keywords, stages, cities
			// and library rows are lost on upgrade.
			db.execSQL("drop table if exists " + TB_LOCAL_KEYWORD);
			db.execSQL("drop table if exists " + TB_STAGE);
			db.execSQL("drop table if exists " + TB_LIBRARY);
			db.execSQL("drop table if exists " + TB_CITY);
			this.onCreate(db);
		}
	}

	/**
	 * 插入一条记录到库里
	 * 
	 * @param num
	 * @param time
	 * @param content
	 * @return
	 */
	public long insertToKeyword(int num, long time, String content) {
		// insertOrThrow raises SQLException on failure instead of returning -1, for example when
		// content is null and breaks the not-null rule.
		ContentValues cv = new ContentValues();
		cv.put(KEYWORD_NUM, num);
		cv.put(KEYWORD_TIME, time);
		cv.put(KEYWORD_CONTENT, content);
		return db.insertOrThrow(TB_LOCAL_KEYWORD, null, cv);
	}

	/**
	 * Sets a new time and content on every row whose keyword_num equals num and returns how many
	 * rows changed, 0 when none match.
	 */
	public long updateKeyword(int num, long time, String newContent) {
		ContentValues cv = new ContentValues();
		cv.put(KEYWORD_TIME, time);
		cv.put(KEYWORD_CONTENT, newContent);
		String whereClause = KEYWORD_NUM + "=?";
		String[] whereArgs = { String.valueOf(num) };
		return db.update(TB_LOCAL_KEYWORD, cv, whereClause, whereArgs);
	}

	/**
	 * Removes every row with this number and returns the count removed.
	 */
	public long deletekeyword(int num) {
		String whereClause = KEYWORD_NUM + "=?";
		String[] whereArgs = { String.valueOf(num) };
		return db.delete(TB_LOCAL_KEYWORD, whereClause, whereArgs);
	}

	/**
	 * Finds the smallest keyword_time in one full scan, then makes a second scan to turn that time
	 * into a number.
	 */
	public int getNumOfEarliestKeyword() {
		String[] col = { KEYWORD_NUM, KEYWORD_TIME,
				KEYWORD_CONTENT };
		Cursor cursor = db.query(TB_LOCAL_KEYWORD, col, null, null,
				null, null, null);
		long earliestTime = 0;
		// The first row seeds the minimum so the starting 0 is never compared; for times 300, 100,
		// 200 the result is 100.
		boolean isFirst = true;
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			if (isFirst) {
				earliestTime = cursor.getLong(DBStatics.DATA_KEYWORD_TIME);
				isFirst = false;
			} else {
				long temp = cursor.getLong(DBStatics.DATA_KEYWORD_TIME);
				if (temp < earliestTime) {
					earliestTime = temp;
				}
			}
		}
		cursor.close();
		// On an empty table earliestTime stays 0, so the lookup returns 0 unless some row's time
		// is 0; with tied times the first row in cursor order wins.
		return getKeywordNumByTime(earliestTime);
	}

	/**
	 * Linear scan that stops at the first row whose time matches; returns 0 when nothing matches,
	 * which cannot be told apart from a real number 0.
	 */
	public int getKeywordNumByTime(long time) {
		String[] col = { KEYWORD_NUM, KEYWORD_TIME,
				KEYWORD_CONTENT };
		Cursor cursor = db.query(TB_LOCAL_KEYWORD, col, null, null,
				null, null, null);
		int num = 0;
		boolean flag = true;
		for (cursor.moveToFirst(); !cursor.isAfterLast() && flag; cursor
				.moveToNext()) {
			if (cursor.getLong(DBStatics.DATA_KEYWORD_TIME) == time) {
				num = cursor.getInt(DBStatics.DATA_KEYWORD_NUM);
				flag = false;
			}
		}
		cursor.close();
		return num;
	}
	
	/**
	 * Returns every keyword's content in whatever order SQLite returns rows, since the query has
	 * no ORDER BY.
	 */
	public List<String> getLocalKeywords(){
		String[] col = { KEYWORD_NUM, KEYWORD_TIME,
				KEYWORD_CONTENT };
		Cursor cursor = db.query(TB_LOCAL_KEYWORD, col, null, null,
				null, null, null);
		List<String> list = new ArrayList<String>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
				.moveToNext()) {
			String content = cursor.getString(DBStatics.DATA_KEYWORD_CONTENT);
			list.add(content);
		}
		cursor.close();
		return list;
	}
	
	/**
	 * 插入一条记录到库里
	 * 
	 * @param ageName
	 * @param ageId
	 * @return
	 */
	public long insertToStage(String ageName, String ageId) {
		ContentValues cv = new ContentValues();
		cv.put(AGE_NAME, ageName);
		cv.put(AGE_ID, ageId);
		// insertOrThrow throws on failure; nothing prevents duplicate stage rows.
		return db.insertOrThrow(TB_STAGE, null, cv);
	}
	
	/**
	 * 插入一条记录到库里
	 * 
	 * @param cityName
	 * @param cityId
	 * @return
	 */
	public long insertToCity(String cityName, String cityId) {
		ContentValues cv = new ContentValues();
		cv.put(CITY_NAME, cityName);
		cv.put(CITY_ID, cityId);
		return db.insertOrThrow(TB_CITY, null, cv);
	}
	
	/**
	 * True only when the stage table has no rows.
	 */
	public boolean isStageEmpty() {
		boolean isEmpty = false;
		String[] col = { AGE_NAME, AGE_ID };
		Cursor cursor = db.query(TB_STAGE, col, null, null, null, null, null);
		if (cursor.getCount() == 0)
			isEmpty = true;
		cursor.close();
		return isEmpty;
	}

	/**
	 * Names and ids come from separate queries with no ORDER BY; getAllStageId reads the other
	 * column.
	 */
	public ArrayList<String> getAllStageName() {
		String[] col = { AGE_NAME, AGE_ID };
		Cursor cursor = db.query(TB_STAGE, col, null, null, null, null, null);
		ArrayList<String> list = new ArrayList<String>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			String content = cursor.getString(DBStatics.DATA_AGE_NAME);
			list.add(content);
		}
		cursor.close();

		return list;
	}

	public ArrayList<String> getAllStageId() {
		String[] col = { AGE_NAME, AGE_ID };
		Cursor cursor = db.query(TB_STAGE, col, null, null, null, null, null);
		ArrayList<String> list = new ArrayList<String>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			String content = cursor.getString(DBStatics.DATA_AGE_ID);
			list.add(content);
		}
		cursor.close();
		return list;
	}
	
	public ArrayList<String> getAllCityName() {
		String[] col = { CITY_NAME, CITY_ID };
		Cursor cursor = db.query(TB_CITY, col, null, null, null, null, null);
		ArrayList<String> list = new ArrayList<String>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			String content = cursor.getString(DBStatics.DATA_CITY_NAME);
			list.add(content);
		}
		cursor.close();

		return list;
	}

	public ArrayList<String> getAllCityId() {
		String[] col = { CITY_NAME, CITY_ID };
		Cursor cursor = db.query(TB_CITY, col, null, null, null, null, null);
		ArrayList<String> list = new ArrayList<String>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			String content = cursor.getString(DBStatics.DATA_CITY_ID);
			list.add(content);
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Returns the id of the first row whose name equals cityName exactly, or an empty string when
	 * none does.
	 */
	public String getCityIdByCityName(String cityName){
		String[] col = { CITY_NAME, CITY_ID };
		Cursor cursor = db.query(TB_CITY, col, null, null, null, null, null);
		String cityId = "";
		boolean flag = true;
		for (cursor.moveToFirst(); !cursor.isAfterLast() && flag; cursor
				.moveToNext()) {
			if (cursor.getString(DBStatics.DATA_CITY_NAME).equals(cityName)) {
				cityId = cursor.getString(DBStatics.DATA_CITY_ID);
				flag = false;
			}
		}
		cursor.close();
		return cityId;
	}
	
	/**
	 * 插入一条记录到库里
	 * 
	 * @param bigType
	 * @param bigId
	 * @param smallType
	 * @param smallID
	 * @return
	 */
	public long insertToLibrary(String bigType, String bigId,String smallType,String smallID) {
		ContentValues cv = new ContentValues();
		cv.put(LIB_BIG_TYPE, bigType);
		cv.put(LIB_BIG_ID, bigId);
		cv.put(LIB_SMALL_TYPE, smallType);
		cv.put(LIB_SMALL_ID, smallID);
		return db.insertOrThrow(TB_LIBRARY, null, cv);
	}

	public ArrayList<String> getAllLibBigType() {
		String[] col = { LIB_BIG_TYPE, LIB_BIG_ID,
				LIB_SMALL_TYPE, LIB_SMALL_ID };
		// Groups by big type so each type appears once, then orders by big id as text, so an id
		// "10" sorts before "2".
		Cursor cursor = db.query(TB_LIBRARY, col, null, null, LIB_BIG_TYPE,
				null, LIB_BIG_ID);
		ArrayList<String> list = new ArrayList<String>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			String content = cursor.getString(DBStatics.DATA_LIB_BIG_TYPE);
			list.add(content);
		}
		cursor.close();
		
		return list;
	}
	
	
	/**
	 * Filters in Java rather than SQL; a small type listed twice under the same big type appears
	 * twice.
	 */
	public ArrayList<String> getSmallTypesByBigType(String bigType) {
		String[] col = { LIB_BIG_TYPE, LIB_BIG_ID,
				LIB_SMALL_TYPE, LIB_SMALL_ID };
		Cursor cursor = db.query(TB_LIBRARY, col, null, null, null,
				null, null);
		ArrayList<String> list = new ArrayList<String>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			if (cursor.getString(DBStatics.DATA_LIB_BIG_TYPE).equals(bigType)) {
				String content = cursor
						.getString(DBStatics.DATA_LIB_SMALL_TYPE);
				list.add(content);
			}
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Same filter as getSmallTypesByBigType, but it collects the small-type id column.
	 */
	public ArrayList<String> getSmallTypeIdsByBigType(String bigType) {
		String[] col = { LIB_BIG_TYPE, LIB_BIG_ID,
				LIB_SMALL_TYPE, LIB_SMALL_ID };
		Cursor cursor = db.query(TB_LIBRARY, col, null, null, null,
				null, null);
		ArrayList<String> list = new ArrayList<String>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			if (cursor.getString(DBStatics.DATA_LIB_BIG_TYPE).equals(bigType)) {
				String content = cursor.getString(DBStatics.DATA_LIB_SMALL_TYPE_ID);
				list.add(content);
			}
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Has no early exit, so if several rows share smallId, the small type from the last one wins;
	 * returns an empty string when none match.
	 */
	public String getSmallTypeBySmallId(String smallId){
		String[] col = { LIB_BIG_TYPE, LIB_BIG_ID,
				LIB_SMALL_TYPE, LIB_SMALL_ID };
		Cursor cursor = db.query(TB_LIBRARY, col, null, null, null,
				null, null);
		String content = "";
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			if (cursor.getString(DBStatics.DATA_LIB_SMALL_TYPE_ID).equals(smallId)) {
				content = cursor
						.getString(DBStatics.DATA_LIB_SMALL_TYPE);
			}
		}
		cursor.close();
		return content;
	}

}
