/*
 * Converts between "yyyy-MM-dd" strings, epoch milliseconds and epoch seconds, checks picked due
 * dates and birthdays against today, and maps a date to a numbered stage and a stage number to a
 * label. Most date methods build today's date from Calendar and parse it with dateToMs, so they
 * compare local-midnight millisecond values of whole days. A pregnancy is taken as 280 days, so a
 * due date's distance from today gives the elapsed pregnancy. The static lastTouchTime is shared
 * by every isEffect call.
 */
package cn.lorrelix.mama.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import cn.lorrelix.mama.config.PfConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeUtil {
	private static String TAG ="[MamaAsk]TimeUtil";
	/**
	 * Epoch milliseconds of the last isEffect call; starting at zero lets the first call pass.
	 */
	public static long lastTouchTime=0;
	/**日期转换成毫秒**/
	public static long dateToMs(String dateTime) throws ParseException {
		// Parsing uses the default time zone, so the result is local midnight of that day; lenient
		// parsing also accepts an unpadded month and day, such as the strings built from Calendar
		// below.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.parse(dateTime).getTime();
	}
	/**毫秒转换成日期**/
	public static String msToDate(String ms) {
		// Throws NumberFormatException on a non-numeric string; the output is always zero-padded.
		long msTime = Long.parseLong(ms);
		Date date = new Date(msTime);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		return sdf.format(date);
	}
	public static String sToDate(String second) {
		// Input is epoch seconds; multiplying by 1000, done in double, gives milliseconds.
		long msTime = (long) (Long.parseLong(second) * Math.pow(10, 3));
		Date date = new Date(msTime);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		return sdf.format(date);
	}
	public static String sToDate2(String second) {
		long msTime = (long) (Long.parseLong(second) * Math.pow(10, 3));
		Date date = new Date(msTime);

		// Like sToDate but keeps the time of day in 24-hour form.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		return sdf.format(date);
	}
	
	/**获取当前日期**/
	public static String getCurrentDate() {
		Calendar cal = Calendar.getInstance();
		// Month and day are not zero-padded, unlike msToDate output, so getFormattedDate is needed
		// before comparing the two.
		String date = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1)
				+ "-" + cal.get(Calendar.DAY_OF_MONTH);
		return date;
	}

	public static String getNullDate() {
		return "0000-00-00";
	}
	/**确定选择日期的有效性**/
	public static String isExpectedDateValid(Context context , int year, int monthOfYear, int dayOfMonth) {
		// monthOfYear is zero-based like Calendar.MONTH, hence the +1.
		String mDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;

		try {
			long msOfmDate = dateToMs(mDate);
			Calendar cal = Calendar.getInstance();
			String today = cal.get(Calendar.YEAR) + "-"
					+ (cal.get(Calendar.MONTH) + 1) + "-"
					+ cal.get(Calendar.DAY_OF_MONTH);
			long msOfToday = dateToMs(today);
			// 280天
			long mMax = msOfToday + 24192000000L;
			String max = msToDate(mMax+"");

			// A past date becomes today's unpadded string and one beyond the limit becomes the
			// padded limit, each after a toast; if parsing fails the unchecked date is returned.
			if (msOfmDate < msOfToday) {
				Toast.makeText(context, "请选择正确的时间", Toast.LENGTH_SHORT)
				.show();
				mDate = today;
			} else if (msOfmDate > mMax) {
				Toast.makeText(context, "您选择的时间过长", Toast.LENGTH_SHORT).show();

				mDate = max;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return mDate;
	}
	
	/**确定选择日期的有效性**/
	public static boolean isExpectedDateValid(Context context , String date) {

		try {
			long msOfmDate = dateToMs(date);
			Calendar cal = Calendar.getInstance();
			String today = cal.get(Calendar.YEAR) + "-"
					+ (cal.get(Calendar.MONTH) + 1) + "-"
					+ cal.get(Calendar.DAY_OF_MONTH);
			long msOfToday = dateToMs(today);
			// 24192000000 ms is 280 days of 86400000 ms; dates from today up to that limit
			// inclusive pass, and a parse failure also returns true.
			long mMax = msOfToday + 24192000000L;
			msToDate(mMax+"");
			
			if (msOfmDate < msOfToday) {
				return false;
			} else if (msOfmDate > mMax) {
				return false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Only a future birthday is rejected; it is replaced by today's unpadded date after a toast.
	 */
	public static String isBirthdayValid(Context context ,int year, int monthOfYear, int dayOfMonth) {
		String mDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;

		try {
			long msOfmDate = dateToMs(mDate);
			Calendar cal = Calendar.getInstance();
			String today = cal.get(Calendar.YEAR) + "-"
					+ (cal.get(Calendar.MONTH) + 1) + "-"
					+ cal.get(Calendar.DAY_OF_MONTH);
			long msOfToday = dateToMs(today);

			if (msOfmDate > msOfToday) {
				Toast.makeText(context, "请选择正确的时间", Toast.LENGTH_SHORT).show();
				mDate = today;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return mDate;
	}
	
	public static boolean isBirthdayValid(Context context , String date) {
		// Starts true, so a date that cannot be parsed counts as valid.
		boolean valid=true;

		try {
			long msOfmDate = dateToMs(date);
			Calendar cal = Calendar.getInstance();
			String today = cal.get(Calendar.YEAR) + "-"
					+ (cal.get(Calendar.MONTH) + 1) + "-"
					+ cal.get(Calendar.DAY_OF_MONTH);
			long msOfToday = dateToMs(today);

			if (msOfmDate > msOfToday) {
				valid=false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return valid;
	}
	
	/***
	 * 根据日期计算胎教的阶段
	 * 
	 * @param date
	 *            预产期的日期或者宝宝的出生日期
	 * @return 胎教的阶段：1-10是孕期阶段，每一个月为一期；之后是宝宝的阶段，从46开始每六个月为一期，最大为52
	 */
	public static int getStage(String date) {
		int totalmonth;
		try {
			long expectedDateMs = dateToMs(date);
			Calendar cal = Calendar.getInstance();
			String today = cal.get(Calendar.YEAR) + "-"
					+ (cal.get(Calendar.MONTH) + 1) + "-"
					+ cal.get(Calendar.DAY_OF_MONTH);
			long todayMs = dateToMs(today);
			// A future date is treated as a due date, today or earlier as a birth date.
			if (expectedDateMs > todayMs) {
				// Long division first gives whole elapsed pregnancy days, then 28-day months; a
				// due date 140 days away gives (280 - 140) / 28 = 5.0, so stage 5. Zero elapsed
				// days becomes stage 1 and the result is capped at 10.
				double pregnancyMonth = (24192000000L - (expectedDateMs - todayMs)) / 86400000 / 28.0;
				if (pregnancyMonth == 0.0) {
					pregnancyMonth = 1.0;
				}
				totalmonth = (int) Math.ceil(pregnancyMonth);
				if (totalmonth > 10) {
					totalmonth = 10;
				}
			} else {
				// Age in 30-day months, rounded, then offset by 10 so baby stages follow the 10
				// pregnancy stages. For example, 45 days gives 1.5, rounded to 2, so stage 12.
				// A newborn (under half a month) counts as month 1.
				double ageMonth = (todayMs - expectedDateMs) / 86400000 / 30.0;
				if (ageMonth < 0.5) {
					ageMonth = 1.0;
				}
				totalmonth = (int) Math.round(ageMonth);
				totalmonth = totalmonth + 10;
				// Stages 11 to 45 stay one per month of age; values from 46 up fall into six-month
				// bands, so 40 months gives 50, which becomes 46, and any value above 82 becomes
				// 52.
				if (totalmonth >= 46 && totalmonth <= 52) {
					totalmonth = 46;
				} else if (totalmonth > 52 && totalmonth <= 58) {
					totalmonth = 47;
				} else if (totalmonth > 58 && totalmonth <= 64) {
					totalmonth = 48;
				} else if (totalmonth > 64 && totalmonth <= 70) {
					totalmonth = 49;
				} else if (totalmonth > 70 && totalmonth <= 76) {
					totalmonth = 50;
				} else if (totalmonth > 76 && totalmonth <= 82) {
					totalmonth = 51;
				} else if (totalmonth > 82) {
					totalmonth = 52;
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
			// An unparseable date falls back to stage 1.
			totalmonth = 1;
		}
		return totalmonth;
	}
	public static  String getAgeByAgeId(int ageId){
		String result="";
		if(ageId==0){//0是备孕
			result="备孕";
		}else if(ageId<=10){//1-10是怀孕
			result="孕"+ageId+"个月";
		}else if(ageId<=46){//11-46是宝宝
			// Stages 11 to 46 are ages of 1 to 36 months; 24 gives 14 months, shown as "宝宝1岁2个月",
			// and 46 gives "宝宝3岁".
			int temp=ageId-10;
			int year=temp/12;
			int month=temp%12;
			String age=(year>0?year+"岁":"")+(month>0?month+"个月":"");
			result="宝宝"+age;
		}else if(ageId>52){
			result="6岁以上";
		}else{
			switch(ageId){
			case 47:
				result="宝宝3岁半";
			break;
			case 48:
				result="宝宝4岁";
			break;
			case 49:
				result="宝宝4岁半";
			break;
			case 50:
				result="宝宝5岁";
			break;
			case 51:
				result="宝宝5岁半";
			break;
			case 52:
				result="6岁以上";
			break;
			}
		}
		return result;
	}
	
	public static String calculatePastTime(String second) {
		// Input is epoch seconds.
		long preMs = (long) (Long.parseLong(second) * Math.pow(10, 3));
		long nowMs = System.currentTimeMillis();
		long secondDiffer=(nowMs-preMs)/1000;
		// The difference is split into 365-day years, 30-day months, days, hours and minutes, each
		// taken from the remainder of the larger unit; 90000 seconds is 1 day and 1 hour.
		int year = (int) (secondDiffer / (365 * 24 * 60 * 60));
		int month = ((int) (secondDiffer % (365 * 24 * 60 * 60))) / (30 * 24 * 60 * 60);
		int day = ((int) (((int) (secondDiffer % (365 * 24 * 60 * 60)))
				% (30 * 24 * 60 * 60)))
				/ (24 * 60 * 60);
		int hour = ((int) (((int) (secondDiffer % (365 * 24 * 60 * 60)))
				% (30 * 24 * 60 * 60) % (24 * 60 * 60))) / (60 * 60);
		int min = ((int) (((int) (secondDiffer % (365 * 24 * 60 * 60)))
				% (30 * 24 * 60 * 60) % (24 * 60 * 60) % (60 * 60))) / 60;
		String mYear=year+"年前";
		String mMonth=month+"个月前";
		String mDay=day+"天前";
		String mHour=hour+"小时前";
		String mMin=min+"分钟前";
		// Only the largest nonzero unit is returned, so 90000 seconds gives "1天前"; under a minute
		// gives "1分钟前".
		if(year==0){
			if(month==0){
				if(day==0){
					if(hour==0){
						if(min<=0){
							mMin="1分钟前";
						}
					}else{
						mMin=mHour;
					}
				}else{
					mMin=mDay;
				}
			}else{
				mMin=mMonth;
			}
		}else{
			mMin=mYear;
		}
		return mMin;
	}

	public static String getAgeName(String agename) {
		//正则表达式判断年龄是否以数字开头
       if(!TextUtils.isEmpty(agename)){
       	 // The trailing (.*) lets anything without a line break follow the leading digits, so a
       	 // value starting with a digit gets the prefix.
       	 Pattern pattern = Pattern.compile("^(\\d+)(.*)");
            Matcher matcher = pattern.matcher(agename);
            if(matcher.matches()){
           	 agename="宝宝"+agename;
            }
       }
        return agename;
	}
	
	public static String getCityName(String cityname) {
       // Null or empty names become "其他".
       if(TextUtils.isEmpty(cityname)){
           return "其他";
       }else{
    	   return cityname;
       } 
	}
	
	public static String getMamaBiXiuText(String content){
		String result=content;
		// Text is cut before the first "[img]" only when "[/img]" is also present; otherwise the
		// content is returned unchanged.
		if(content.contains("[img]")&&content.contains("[/img]")){
			result=content.substring(0, content.indexOf("[img]"));
		}
		return result;
	}
	
	public static int getWeekByLoginBabyAge(String babyAge){
		long babyAgeMs=0;
		try {
			// An unparseable date leaves babyAgeMs at 0, which is never after today, so the result
			// is 0.
			babyAgeMs=dateToMs(babyAge);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar cal = Calendar.getInstance();
		String today = cal.get(Calendar.YEAR) + "-"
				+ (cal.get(Calendar.MONTH) + 1) + "-"
				+ cal.get(Calendar.DAY_OF_MONTH);
		long todayMs=0;
		try {
			todayMs = dateToMs(today);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		int week=0;
		if (babyAgeMs > todayMs) {
			// Elapsed pregnancy days divided by 7 and truncated; a due date 70 days away gives 210
			// days, week 30. Dates not in the future give 0.
			double pregnancyDay = (24192000000L - (babyAgeMs - todayMs)) / 86400000;
			week=(int) pregnancyDay/7;
		}else{
			week=0;
		}
		return week;
	}
	
	public static String getFormattedDate(String date) throws ParseException{
		// Round-trips through milliseconds so an unpadded month or day gains a leading zero,
		// matching msToDate output.
		return msToDate(dateToMs(date) + "");
	}
	
	public static boolean isFirstLoginToday(Context ctx , long time){
		// time is epoch seconds; both sides are padded day strings, so this tests whether the day
		// has changed. If formatting today fails, now stays empty and the result is true.
		String last = msToDate(time * 1000 + "");
		String now = "";
		try {
			now = getFormattedDate(getCurrentDate());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if(!last.equals(now)){//过了零点
			return true;
		}else{
			return false;
		}

	}
	
	public static boolean isEffect(){
		long nowTime=System.currentTimeMillis();
		long timeDiffer=nowTime-lastTouchTime;
		// lastTouchTime is updated on rejected calls too, so calls keep being rejected until a gap
		// of more than 500 ms.
		if(timeDiffer>500){//后者与前者的时间差大于500则这此点击有效
			lastTouchTime=nowTime;
			return true;
		}else{
			lastTouchTime=nowTime;
			return false;
		}
	}
	
	public static boolean isNewMessageExist(Context ctx){
		// True when PfConfig holds a positive count of new answers or of new ask-me items.
		if(PfConfig.getInstance(ctx).getNewAnswersCount()>0||PfConfig.getInstance(ctx).getNewAskmeCount()>0){
			return true;
		}else{
			return false;
		}
	}
}
