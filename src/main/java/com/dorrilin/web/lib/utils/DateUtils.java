package com.dorrilin.web.lib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	//strDate moved by the given amounts, in the same format. e.g. addDate("20181214", "yyyyMMdd", 0, 0, 1, 0, 0, 0) -> "20181215"
	public static String addDate(String strDate, String strFormat, int year, int month, int day, int hour, int min, int sec) throws ParseException {
		SimpleDateFormat  sdf = new SimpleDateFormat(strFormat);
		Calendar  cal = Calendar.getInstance();
		
		cal.setTime(sdf.parse(strDate));
		cal.add(Calendar.YEAR, year);
		cal.add(Calendar.MONTH, month);
		cal.add(Calendar.DATE, day);
		cal.add(Calendar.HOUR_OF_DAY, hour);
		cal.add(Calendar.MINUTE, min);
		cal.add(Calendar.SECOND, sec);
		
		return  sdf.format(cal.getTime());
	}
	
	//current time to the millisecond, e.g. "20181214235959123"
	public static String getSysdateMilli() {
		return  new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}
}
