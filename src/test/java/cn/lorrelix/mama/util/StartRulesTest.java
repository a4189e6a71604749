/*
 * Unit tests of start-up rules. TokenUtil signs a sorted parameter map, PfConfig reads the same
 * preference file that PfUtil writes under MamaPrefsFile, HttpUtils.post returns CONNECTING_FAILED
 * when the server cannot be reached, and TimeUtil.getStage maps a due date or birthday to a stage
 * number.
 */
package cn.lorrelix.mama.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import cn.lorrelix.mama.AppTestBase;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.protocol.HttpUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartRulesTest extends AppTestBase {

	@Test
	public void tokenSignsTheSortedMapAsItIsWhenCalled() {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("t", "100");
		map.put("flat", "1");
		// A null value is signed as an empty one, giving "hash=".
		map.put("hash", null);
		String token = TokenUtil.getToken(map);
		// The pairs follow the TreeMap's key order (flat, hash, t), are joined as key=value with
		// &, have the suffix appended, and are hashed with MD5 as lowercase hex.
		assertEquals(md5("flat=1&hash=&t=100lorrelix-ask-1"), token);
		assertNotEquals(token, TokenUtil.getToken2(map));
		assertNotEquals(token, TokenUtil.getToken3(map));
		// The token is worked out from whatever the map holds when called, so once the token
		// itself is in the map, signing again gives a different value.
		map.put("token", token);
		assertNotEquals(token, TokenUtil.getToken(map));
	}

	@Test
	public void pfConfigReadsWhatPfUtilWrote() {
		Context context = RuntimeEnvironment.getApplication();
		PfConfig pf = PfConfig.getInstance(context);
		// A fresh preference file gives "" for the location and the null date for the expected
		// date.
		assertEquals("", pf.getLocation());
		assertEquals(TimeUtil.getNullDate(), pf.getExpectedDate());
		PfUtil.getInstance(context, "MamaPrefsFile").putString("location", "北京");
		PfUtil.getInstance(context, "MamaPrefsFile").putString("expected_date", "2027-03-01");
		assertEquals("北京", pf.getLocation());
		assertEquals("2027-03-01", pf.getExpectedDate());
		pf.setQQAccessToken("qq-token");
		assertEquals("qq-token", pf.getQqAccessToken());
	}

	@Test
	public void postToAnUnreachableServerGivesTheFailureValue() {
		// Nothing listens on port 1, so the post fails and returns the failure value instead of
		// throwing.
		assertEquals(CommonVariables.CONNECTING_FAILED, HttpUtils.post("http://localhost:1/stage", new TreeMap<String, String>()));
	}

	@Test
	public void stageCountsPregnancyMonthsThenBabyMonths() {
		// Dates ahead count pregnancy (140 days to go gives 5, 281 gives 0). From the due day on,
		// months of the baby's age count from 11: 45 days after gives 12, and 1200 days after
		// gives 46. The stage stops at 52, and an unparsable date gives 1.
		assertEquals(5, TimeUtil.getStage(day(140)));
		assertEquals(0, TimeUtil.getStage(day(281)));
		assertEquals(11, TimeUtil.getStage(day(0)));
		assertEquals(11, TimeUtil.getStage(day(-7)));
		assertEquals(12, TimeUtil.getStage(day(-45)));
		assertEquals(46, TimeUtil.getStage(day(-30 * 40)));
		assertEquals(52, TimeUtil.getStage(day(-30 * 90)));
		assertEquals(1, TimeUtil.getStage("not a date"));
	}

	private static String day(int fromToday) {
		// The long literal keeps the product from overflowing: 2700 days is 233,280,000,000 ms,
		// far beyond the int range.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + fromToday * 86400000L));
	}

	private static String md5(String s) {
		try {
			byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				// %02x keeps the leading zero, so the byte 0x0a becomes "0a" and every digest is
				// 32 characters long.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
