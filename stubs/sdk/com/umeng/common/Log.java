// Stand-in for the Umeng common Log switch: only holds the LOG flag the app sets.
package com.umeng.common;

public class Log {

	public static boolean LOG = false;
}
