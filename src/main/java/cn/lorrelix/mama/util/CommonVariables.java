/*
 * Holds fixed user-facing message strings for network errors, empty results, loading and timeouts.
 */
package cn.lorrelix.mama.util;

/**
 * 常用字符串提示
 */
public class CommonVariables {
	
	public static final String INTERNET_BAD = "网络不给力";
	
	public static final String ALERT_NO_DATA = "无相关数据";
	
	public static final String CONNECTING_FAILED = "connecting failed";
	
	public static final String LOADING = "正在加载中";
	
	public static final String ALERT_TIME_OUT = "连接超时，请点击屏幕重新获取";
	
}
