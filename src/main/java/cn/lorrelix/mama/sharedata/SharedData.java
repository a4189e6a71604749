/*
 * Holds app-wide state as public static fields with no accessors or locking, so every reader sees
 * whatever value was last assigned anywhere in the process. Scalars start with fixed defaults, and
 * each list starts empty.
 */
package cn.lorrelix.mama.sharedata;

import java.util.ArrayList;

public class SharedData {
	public static String hash;
	public static ArrayList<String> listAgeName = new ArrayList<String>();
	public static ArrayList<String> listAgeId = new ArrayList<String>();
	public static ArrayList<String> cityName = new ArrayList<String>();
	public static ArrayList<String> cityId = new ArrayList<String>();
	public static String ageid_visitor = "1"; // 游客ID
	public static String ageid_user = "1"; // 用户ID
	
	public static String cityid="2";
	public static String cityname="广州";
	public static String cid1 = "0";
	public static String cid2 = "0";
	public static ArrayList<String> listParent = new ArrayList<String>();
	/**
	 * Outer lists start with no inner lists, so an inner list must be added to child or cidList2
	 * before any index into it is read.
	 */
	public static ArrayList<ArrayList<String>> child = new ArrayList<ArrayList<String>>();
	public static ArrayList<String> cidList1 = new ArrayList<String>();
	public static ArrayList<ArrayList<String>> cidList2 = new ArrayList<ArrayList<String>>();
	
	public static boolean isFirstView = true; // 第一次进入该界面
	/**
	 * A plain mutable static int starting at 5, not a final constant, so any assignment changes it
	 * for all readers.
	 */
	public static int AMOUNT_A_SCREEN = 5; // 一屏显示的条数
	
	public static boolean isFromExit=true;  //是否从别处记录是否是第一次进入该界面
	public static boolean isGesture=false;//是否设置过手势
	
}
