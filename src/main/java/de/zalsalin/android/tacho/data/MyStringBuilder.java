/*
 * Static helpers and shared string constants for turning timestamps and durations into text.
 * getGpxDate and getCsvDate build the same year, month, day, hour, minute and second fields from
 * epoch milliseconds, padding each to two digits. getGpxDate reads them in UTC and adds a "Z"
 * suffix, while getCsvDate uses the device's default time zone. getTimerString splits a duration
 * into hours, minutes and seconds and formats them through the NumberFormat held by a
 * TachoManager, changing that formatter's settings while it works.
 */
package de.zalsalin.android.tacho.data;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MyStringBuilder {
	
	/**
	 * Separator and unit fragments used when building display strings; the degree, minute and
	 * second marks are the usual angle notation.
	 */
	public static final String DEGREE = "\u00B0";
	public static final String MINUTE = "\'";
	public static final String SECOND = "\"";
	public static final String SLASH = "/";
	public static final String COUNT = "x";
	public static final String QUERY = "?";
	public static final String BRACEON = "(";
	public static final String BRACEOFF = ")";
	public static final String SPACEBRACEON = " (";
	public static final String COMMA = ",";
	public static final String SEP01 = " - ";
	public static final String SEP02 = " | ";
	public static final String SEP03 = "|";
	public static final String DOUBLEPOINT = ":";
	public static final String EMPTY = "";
	public static final String COMMA_ = ", ";
	public static final String DOUBLEPOINT_ = ": ";
	public static final String SPACE = " ";
	public static final String NEWLINE = "\n";
	
	public static final String NOGPSALTITUDE = "---";
	/**
	 * The speed placeholder uses a comma as its decimal mark.
	 */
	public static final String NOGPSSPEED = "--,-";
	
	public static final String FILLER = "##.#";
	
	public static String getGpxDate(long millis){
		
		// the "Z" suffix marks UTC, so the fields must be taken in UTC
		GregorianCalendar gcal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		gcal.setTimeInMillis(millis);
		StringBuilder generated = new StringBuilder();
		generated.append(gcal.get(Calendar.YEAR));
		generated.append("-");
		// Calendar.MONTH counts from zero, so March comes back as 2 and becomes "03" after the
		// increment and padding.
		int x = gcal.get(Calendar.MONTH); x++;
		// Values below 10 get a leading zero so every field is two digits wide, e.g. 7 seconds
		// gives "07".
		if(x<10){
			generated.append("0");
			generated.append(x);
		} else generated.append(x);
		generated.append("-");
		x = gcal.get(Calendar.DAY_OF_MONTH);
		if(x<10){
			generated.append("0");
			generated.append(x);
		} else generated.append(x);
		generated.append("T");
		x = gcal.get(Calendar.HOUR_OF_DAY);
		if(x<10){
			generated.append("0");
			generated.append(x);
		} else generated.append(x);
		generated.append(":");
		x = gcal.get(Calendar.MINUTE);
		if(x<10){
			generated.append("0");
			generated.append(x);
		} else generated.append(x);
		generated.append(":");
		x = gcal.get(Calendar.SECOND);
		if(x<10){
			generated.append("0");
			generated.append(x);
		} else generated.append(x);
		generated.append("Z");
		
		return generated.toString();
	}
	
	/**
	 * Produces "yyyy-MM-dd HH:mm:ss" with no zone marker, so the same millis can give different
	 * text on devices in different time zones.
	 */
	public static String getCsvDate(long millis){
		
		// The calendar takes the default time zone here, unlike the UTC calendar in getGpxDate.
		GregorianCalendar gcal = new GregorianCalendar();
		gcal.setTimeInMillis(millis);
		StringBuilder generated = new StringBuilder();
		generated.append(gcal.get(Calendar.YEAR));
		generated.append("-");
		int x = gcal.get(Calendar.MONTH); x++;
		if(x<10){
			generated.append("0");
			generated.append(x);
		} else generated.append(x);
		generated.append("-");
		x = gcal.get(Calendar.DAY_OF_MONTH);
		if(x<10){
			generated.append("0");
			generated.append(x);
		} else generated.append(x);
		generated.append(" ");
		x = gcal.get(Calendar.HOUR_OF_DAY);
		if(x<10){
			generated.append("0");
			generated.append(x);
		} else generated.append(x);
		generated.append(":");
		x = gcal.get(Calendar.MINUTE);
		if(x<10){
			generated.append("0");
			generated.append(x);
		} else generated.append(x);
		generated.append(":");
		x = gcal.get(Calendar.SECOND);
		if(x<10){
			generated.append("0");
			generated.append(x);
		} else generated.append(x);
		
		return generated.toString();
	}
	
	/**
	 * Worked example: 3723000 ms gives hours 1, minutes 62 - 60 = 2 and seconds 3723 - 3720 = 3,
	 * so the result is "01:02:03". Hours are not wrapped at 24, so 90000000 ms gives "25:00:00".
	 */
	public static String getTimerString(long milis, TachoManager manager){
		
		// Whole minutes minus the minutes already counted in whole hours; the seconds line does
		// the same with whole minutes.
		long minutes = (milis / 60000) - (milis / 3600000)* 60;
		long seconds = (milis / 1000) - (milis / 60000)* 60;
		
		// The formatter belongs to the manager and is shared with other callers, so it must be
		// adjusted before each use. Two minimum integer digits give the zero padding.
		manager.numberFormat.setMinimumIntegerDigits(2);
		manager.numberFormat.setMinimumFractionDigits(0);
		StringBuilder string = new StringBuilder(manager.numberFormat.format(milis / 3600000));
		string.append(":");
		string.append(manager.numberFormat.format(minutes));
		// When the cut-seconds setting is on, the output stops at hours and minutes, e.g. "01:02".
		if(!manager.getBooleanProperty(TachoManager.KEY_CUTTIMERSECONDS)){
			string.append(":");
			string.append(manager.numberFormat.format(seconds));
		}
		//set back the minimum integer digits
		manager.numberFormat.setMinimumIntegerDigits(1);
		return string.toString();
	}

}
