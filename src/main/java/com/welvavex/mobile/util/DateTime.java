package com.welvavex.mobile.util;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.ui.resources.ResourceManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateTime {
	public static final int DAYS_PER_WEEK = 7;
	public static final int MILLIS_PER_HR = 1000 * 60 * 60;
	public static final int MILLIS_PER_MIN = 1000 * 60;
	public static final long MILLIS_PER_DAY = 24*60*60*1000;

	private Calendar calendar;

	/**
	 * Create a datetime element using the default time zone.
	 */
	public DateTime() {
        this.calendar = Calendar.getInstance(); 
	}

   public DateTime(TimeZone timeZone) {
       this.calendar = Calendar.getInstance(timeZone);
   }

    /**
     * The calendar is pinned to GMT so that a millisecond value already shifted to local wall time
     * (as returned by getTime()) reads back with its local date and hour fields unchanged.
     */
    public DateTime(long timeInGMT) {
        this.calendar = Calendar.getInstance(
                TimeZone.getTimeZone("GMT")); 
        calendar.setTime(new Date(timeInGMT)); 
    }

    /**
     * Get current time of the day (12-hour clock time format as in HH:MM A/PM)
     * @param showAmPm
     * @return HH:MM A/PM or HH:MM
     */
    public static String getTimeOfDay(boolean showAmPm) {
        Calendar date = Calendar.getInstance();
        String timeOfDay = "";
        // Minutes are padded to two digits. Calendar.HOUR is 0..11, so 0 is shown as 12 for
        // midnight and noon.
        String min = date.get(Calendar.MINUTE) < 10 ? ("0" + date.get(Calendar.MINUTE)) : Integer.toString(date
                .get(Calendar.MINUTE));
        int hour = date.get(Calendar.HOUR);
        if (hour == 0) hour = 12;
        timeOfDay = hour + ":" + min;
        if (showAmPm)
            timeOfDay += date.get(Calendar.AM_PM) == 0 ? "AM" : "PM";
        return timeOfDay;
    }

    public String getThisTimeOfDay(boolean showAmPm) {
        String timeOfDay = "";
        String min = calendar.get(Calendar.MINUTE) < 10 ? ("0" + calendar.get(Calendar.MINUTE)) : Integer
                .toString(calendar.get(Calendar.MINUTE));
        int hour = calendar.get(Calendar.HOUR);
        if (hour == 0) hour = 12;
        timeOfDay = hour + ":" + min;
        if (showAmPm)
            timeOfDay += calendar.get(Calendar.AM_PM) == 0 ? "AM" : "PM";
        return timeOfDay;
    }
    /**
     * Get given calendar time of the day (12-hour clock time format as in HH:MM A/PM)
     * @param calendar - specific calendar date and time
     * @param showAmPm - appends AM/PM to the time
     * @return HH:MM A/PM or HH:MM
     */
    public static String getTimeOfDay(Calendar calendar, boolean showAmPm) {
        String timeOfDay = "";
        String min = calendar.get(Calendar.MINUTE) < 10 ? ("0" + calendar.get(Calendar.MINUTE)) : Integer
                .toString(calendar.get(Calendar.MINUTE));
        int hour = calendar.get(Calendar.HOUR);
        if (hour == 0) hour = 12;
        timeOfDay = hour + ":" + min;
        if (showAmPm)
            timeOfDay += calendar.get(Calendar.AM_PM) == 0 ? "AM" : "PM";
        return timeOfDay;
    }
    
    /**
     * Splits the elapsed millis into whole days, hours within the day and minutes within the hour;
     * seconds are dropped. Example: 90061000 ms gives "1 day 1 hour 1 minute". Zero or negative
     * input, or anything under a minute, gives "less than 1 minute".
     */
    public static String getDaysHoursMinutesString(long elapsedTime){
	    String duration = "";
	    
	    long days = TimeUnit.MILLISECONDS.toDays(elapsedTime); 
	    long remainderHours = elapsedTime % TimeUnit.DAYS.toMillis(1);
	    long hours = TimeUnit.MILLISECONDS.toHours(remainderHours);
	    // Reuses the variable for the remainder within the hour, taken from the full elapsed time.
	    remainderHours = elapsedTime % TimeUnit.HOURS.toMillis(1);
	    long minutes = TimeUnit.MILLISECONDS.toMinutes(remainderHours);
	    
	    if(days > 0){
	        duration += days > 1 ? String.format("%d days",days) : "1 day";
	    } 

	    if(hours > 0){
	        if(duration.length() > 0){
	            duration += " ";
	        }
	        duration += hours > 1 ? String.format("%d hours",hours) : "1 hour";
	    }
	    
	    if(minutes > 0){
	        if(duration.length() > 0){
	            duration += " ";
	        }
	        duration += minutes > 1 ? String.format("%d minutes",minutes) : "1 minute";
	    }
	    
	    if(! (days > 0 || hours > 0 || minutes > 0)){
	        duration = "less than 1 minute";
	    }
	    
	    return duration;
	}
    
    /**
     * Returns the time in the format <hours>:<mins>:<secs>
     * 
     * @param secs
     *            Total time in seconds
     * @return A string representation of the time
     */
    public static String getTimeString(long secs) {
        StringBuffer buf = new StringBuffer(10);
        int rawMins = (int) (secs / 60);
        int seconds = (int) (secs % 60);
        int mins = rawMins % 60;
        int hours = rawMins / 60;
        if (hours > 0) {
            buf.append(hours + ":");
            if (mins < 10) {
                buf.append("0");
            }
        }
        buf.append(mins + ":");
        if (seconds < 10) {
            buf.append("0");
        }
        buf.append(seconds);
        return buf.toString();
    }

    public static long daysToMilliseconds(int day){
    	// The long literals force long arithmetic so large day counts do not overflow int.
    	return day * 24L * 60L * 60L * 1000L;
    }

    /**
     * Truncates toward zero, so partial days are dropped.
     */
    public static int millisecondsToDays(long day){
    	return (int)(day/1000/60/60/24);
    }
	
	/**
	 * Returns the year in numeric format (e.g. 2006)
	 */
	public String getYear(boolean shortFormat) {
		String year = calendar.get(Calendar.YEAR) + "";
		if(shortFormat)
			year = year.substring(year.length() - 2, year.length());
		return year;
	}

	/**
	 * Returns the month in numeric format (e.g. 1 for January) or returns the
	 * month in alphanumeric format (e.g. January)
	 * 
	 * @param numericMonth
	 *            a numeric month
	 * @param shortMonthLabel
	 *            short instead of long label
	 */
	public String getMonth(boolean numericMonth, boolean shortMonthLabel) {
		String str = "";
		switch (calendar.get(Calendar.MONTH)) {
		case Calendar.JANUARY:
			if (numericMonth)
				str = "1";
			else
				if(shortMonthLabel)
					str = ResourceManager.getString("januaryShortLabel");
				else
					str = ResourceManager.getString("januaryLongLabel");
			break;
		case Calendar.FEBRUARY:
			if (numericMonth)
				str = "2";
			else
				if(shortMonthLabel)
					str = ResourceManager.getString("februaryShortLabel");
				else
					str = ResourceManager.getString("februaryLongLabel");
			break;
		case Calendar.MARCH:
			if (numericMonth)
				str = "3";
			else
				if(shortMonthLabel)
					str = ResourceManager.getString("marchShortLabel");
				else
					str = ResourceManager.getString("marchLongLabel");
			break;
		case Calendar.APRIL:
			if (numericMonth)
				str = "4";
			else
				if(shortMonthLabel)
					str = ResourceManager.getString("aprilShortLabel");
				else
					str = ResourceManager.getString("aprilLongLabel");
			break;
		case Calendar.MAY:
			if (numericMonth)
				str = "5";
			else
				if(shortMonthLabel)
					str = ResourceManager.getString("mayShortLabel");
				else
					str = ResourceManager.getString("mayLongLabel");
			break;
		case Calendar.JUNE:
			if (numericMonth)
				str = "6";
			else
				if(shortMonthLabel)
					str = ResourceManager.getString("juneShortLabel");
				else
					str = ResourceManager.getString("juneLongLabel");
			break;
		case Calendar.JULY:
			if (numericMonth)
				str = "7";
			else
				if(shortMonthLabel)
					str = ResourceManager.getString("julyShortLabel");
				else
					str = ResourceManager.getString("julyLongLabel");
			break;
		case Calendar.AUGUST:
			if (numericMonth)
				str = "8";
			else
				if(shortMonthLabel)
					str = ResourceManager.getString("augustShortLabel");
				else
					str = ResourceManager.getString("augustLongLabel");
			break;
		case Calendar.SEPTEMBER:
			if (numericMonth)
				str = "9";
			else
				if(shortMonthLabel)
					str = ResourceManager.getString("septemberShortLabel");
				else
					str = ResourceManager.getString("septemberLongLabel");
			break;
		case Calendar.OCTOBER:
			if (numericMonth)
				str = "10";
			else
				if(shortMonthLabel)
					str = ResourceManager.getString("octoberShortLabel");
				else
					str = ResourceManager.getString("octoberLongLabel");
			break;
		case Calendar.NOVEMBER:
			if (numericMonth)
				str = "11";
			else
				if(shortMonthLabel)
					str = ResourceManager.getString("novemberShortLabel");
				else
					str = ResourceManager.getString("novemberLongLabel");
			break;
		case Calendar.DECEMBER:
			if (numericMonth)
				str = "12";
			else
				if(shortMonthLabel)
					str = ResourceManager.getString("decemberShortLabel");
				else
					str = ResourceManager.getString("decemberLongLabel");
			break;
		}
		return str;
	}

	/**
	 * Returns the day of the month (e.g. 1, 2 ...)
	 */
	public String getDayOfMonth() {
		return calendar.get(Calendar.DAY_OF_MONTH) + "";
	}

	/**
	 * 
	 * @return startOfMonthDateInMillis 
	 * 			returns the date in millis of the start of the first day
	 * 			of the current month
	 */
	public final long getStartOfMonth(){
		//substracts the current date to find the total days to subtract. then create a new date in millis and finds the start of that date.
		long startOfMonthDateInMillis = this.getTime() - ((Integer.parseInt(this.getDayOfMonth().trim())-1) *  MILLIS_PER_DAY);
		// Day subtraction is done on the shifted millisecond value with whole 24-hour days, then
		// the result is reread through a GMT calendar to find that day's start.
		DateTime currentDateTime = new DateTime(startOfMonthDateInMillis);
		return currentDateTime.getStartOfDay();
	}
	
	public final long getEndOfMonth(){
		// Moves forward by the days left in the month, e.g. the 10th of a 30-day month moves 20
		// days ahead, then takes 23:59:59.000 of that day.
		long endOfMonthDateInMillis = this.getTime() + ((this.getNumberOfDaysForCurrentMonth() - Integer.parseInt(this.getDayOfMonth().trim())) *  MILLIS_PER_DAY);
		DateTime currentDateTime = new DateTime(endOfMonthDateInMillis);
		return currentDateTime.getEndOfDay();
	}
	
	/**
	 * Returns the alphanumeric representation of the day of the week (e.g.
	 * Monday, Tuesday...)
	 */
	public String getDayOfWeek(boolean shortLabel) {
		String str = "";
		switch (calendar.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			if(shortLabel)
				str = ResourceManager.getString("sundayShortLabel");
			else
				str = ResourceManager.getString("sundayLongLabel");
			break;
		case Calendar.MONDAY:
			if(shortLabel)
				str = ResourceManager.getString("mondayShortLabel");
			else
				str = ResourceManager.getString("mondayLongLabel");
			break;
		case Calendar.TUESDAY:
			if(shortLabel)
				str = ResourceManager.getString("tuesdayShortLabel");
			else
				str = ResourceManager.getString("tuesdayLongLabel");
			break;
		case Calendar.WEDNESDAY:
			if(shortLabel)
				str = ResourceManager.getString("wednesdayShortLabel");
			else
				str = ResourceManager.getString("wednesdayLongLabel");
			break;
		case Calendar.THURSDAY:
			if(shortLabel)
				str = ResourceManager.getString("thursdayShortLabel");
			else
				str = ResourceManager.getString("thursdayLongLabel");
			break;
		case Calendar.FRIDAY:
			if(shortLabel)
				str = ResourceManager.getString("fridayShortLabel");
			else
				str = ResourceManager.getString("fridayLongLabel");
			break;
		case Calendar.SATURDAY:
			if(shortLabel)
				str = ResourceManager.getString("saturdayShortLabel");
			else
				str = ResourceManager.getString("saturdayLongLabel");
			break;
		}
		return str;
	}

	/**
	 * Retrieve an integer value for the day of week (ie Sunday would be 1,
	 * Monday 2, etc...)
	 */
	public int getDayOfWeek(){
	    return calendar.get(Calendar.DAY_OF_WEEK);
	}
	
	/**
	 * Remaps DAY_OF_WEEK so Monday is 1 and Sunday is 7. Stays -1 only if the calendar returns a
	 * value outside 1..7.
	 */
	public int getMappedDayOfWeek() {
		int ret = -1;
		switch (calendar.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			ret = 7;
			break;
		case Calendar.MONDAY:
			ret = 1;
			break;
		case Calendar.TUESDAY:
			ret = 2;
			break;
		case Calendar.WEDNESDAY:
			ret = 3;
			break;
		case Calendar.THURSDAY:
			ret = 4;
			break;
		case Calendar.FRIDAY:
			ret = 5;
			break;
		case Calendar.SATURDAY:
			ret = 6;
			break;
		}
		return ret;
	}

	/**
	 * @return startOfWeekDateInMillis 
	 * 			returns the date in millis of start of week (Monday) 
	 * 			based on current date
	 * 			so, if current day is Friday, it will find the date of the last Monday.
	 * 			If current day is Sunday, it goes back six days.
	 */

	public final long getStartOfWeek() {
		// DAY_OF_WEEK runs Sunday=1 to Saturday=7, so subtracting 2 makes Monday 0. Sunday gives
		// -1, wrapped to 6, so a Sunday steps back six days to the preceding Monday.
		int offset = (calendar.get(Calendar.DAY_OF_WEEK) - 2);
		if (offset < 0)
			offset += 7;
		
		long dateInMillis = this.getTime();
		
		dateInMillis -= (MILLIS_PER_DAY * offset);
		// Now I have the date for the Monday. Just need to find the start of it
		dateInMillis -= getCurrentTimeOfDayInMillis();
		return dateInMillis;
	}

	/**
	 * @return endOfWeekDateInMillis 
	 * 			returns the date in millis of end of week (Sunday) 
	 * 			based on current date
	 * 			so, if current day is Friday, it will find the date of the
	 *          upcoming Sunday. If current day is Sunday, it stays on it.
	 */    

	public final long getEndOfWeek() {

		// calculates offset to push to the next upcoming sunday 
		// (Calendar.SUNDAY value is 1)
		int offset = 0;
		if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY){
			offset = 0;
		}else {
			// Days forward to the next Sunday, counting Sunday as 8: Monday (2) gives 6, Saturday
			// (7) gives 1.
			offset = Calendar.SATURDAY + 1 - calendar.get(Calendar.DAY_OF_WEEK);
		}

		long dateInMillis = this.getTime();
		dateInMillis += (MILLIS_PER_DAY * offset);
		// Now I have the date for the Sunday. Just need to find the end of
		// it - so move to 23:59:59
		dateInMillis += getEndTimeOfDayDeltaInMillis();
		return dateInMillis;
	}

	/**
	 * Returns the start of the given weekday within the Monday-to-Sunday week that holds this
	 * date. Sunday is treated as the last day: if today is Sunday, the +7 moves offset so the
	 * target lies earlier in the week; if the target is Sunday, the -7 makes it lie later.
	 * Example: today Sunday (1), target Monday (2): offset -1 + 7 = 6 days back.
	 */
	public final long getStartOfDay(int dayOfWeek) {
		int currDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		// Positive offset steps back in time, negative steps forward, since it is subtracted
		// below.
		int offset = currDayOfWeek - dayOfWeek;
		if (currDayOfWeek == Calendar.SUNDAY && offset != 0)
			offset += 7;
		else
			if (dayOfWeek == Calendar.SUNDAY && offset != 0)
				offset -= 7;
		long dateInMillis = this.getTime();
		dateInMillis -= (MILLIS_PER_DAY * offset);
		// Now I have the date for the set day of week. Just need to find the 
		// start of it
		dateInMillis -= getCurrentTimeOfDayInMillis();
		return dateInMillis;
	}

	/**
	 * Same weekday offset rules as getStartOfDay(int), ending at 23:59:59.000 of the target day.
	 */
	public final long getEndOfDay(int dayOfWeek) {
		int currDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		int offset = currDayOfWeek - dayOfWeek;
		if (currDayOfWeek == Calendar.SUNDAY && offset != 0)
			offset += 7;
		else
			if (dayOfWeek == Calendar.SUNDAY && offset != 0)
				offset -= 7;
		long dateInMillis = this.getTime();
		dateInMillis -= (MILLIS_PER_DAY * offset);
		// Now I have the date for the set day of week. Just need to find the 
		// end of it
		dateInMillis += getEndTimeOfDayDeltaInMillis();
		return dateInMillis;
	}
	
	public final long getStartOfDay() {
		long dateInMillis = this.getTime();
		dateInMillis -= getCurrentTimeOfDayInMillis();
		return dateInMillis;
	}

	public final long getEndOfDay() {
		long dateInMillis = this.getTime();
		// Just need to find the end of current day - so move to 23:59:59
		dateInMillis += getEndTimeOfDayDeltaInMillis();
		return dateInMillis;
	}

	
	/**
	 * 86399000 is 23:59:59.000 in milliseconds (23*3600000 + 59*60000 + 59*1000). Adding this
	 * delta to getTime() lands on 23:59:59.000 of the same day, so the last 999 ms of the day fall
	 * after the value.
	 */
	private int getEndTimeOfDayDeltaInMillis(){
		// 23:59:59 in millis
		int endOfDateInMillis = 86399000;
		return endOfDateInMillis - getCurrentTimeOfDayInMillis();
	}
	
	/**
	 * Milliseconds elapsed since local midnight, built from the calendar fields; maximum 86399999,
	 * which fits in an int. Subtracting it from getTime() gives local midnight in the shifted
	 * scale.
	 */
	private int getCurrentTimeOfDayInMillis(){
		int currentTimeInMillis = this.getHrOfDay()*MILLIS_PER_HR;
		currentTimeInMillis += this.getMinute()*MILLIS_PER_MIN;
		currentTimeInMillis += this.getSecond()*1000;
		currentTimeInMillis += this.getMilliSecond();
		return currentTimeInMillis;
	}
	
	public String getStartOfWeekInString(boolean shortLabel){
		long weekStartTime = this.getStartOfWeek();
		DateTime weekStarteDateTime = new DateTime(weekStartTime);
		return weekStarteDateTime.getDayOfWeek(shortLabel) + ", " + weekStarteDateTime.getDayOfMonth() + " " + 
				weekStarteDateTime.getMonth(false, shortLabel) + " " + weekStarteDateTime.getYear(shortLabel);	
	}

	public String getEndOfWeekInString(boolean shortLabel){
		long weekEndTime = this.getEndOfWeek();
		DateTime weekEndDateTime = new DateTime(weekEndTime);
		return weekEndDateTime.getDayOfWeek(shortLabel) + ", " + weekEndDateTime.getDayOfMonth() + " " + 
			weekEndDateTime.getMonth(false, shortLabel) + " " + weekEndDateTime.getYear(shortLabel);		
	}
	
	public String getDate(boolean shortLabel) {
		return getDayOfWeek(shortLabel) + ", " + getDayOfMonth() + " "
				+ getMonth(false, shortLabel) + " " + getYear(shortLabel);
	}

	/**
	 * Returns the hour of the day
	 */
	public int getHrOfDay() {
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * Returns the minute of the hour
	 */
	public int getMinute() {
		return calendar.get(Calendar.MINUTE);
	}

	/**
	 * Returns current second of the minute
	 */
	public int getSecond() {
		return calendar.get(Calendar.SECOND);
	}

	/**
	 * Returns the milli second of the second
	 */
	public int getMilliSecond() {
		return calendar.get(Calendar.MILLISECOND);
	}

	/**
	 * Array of the day characters starting with Monday.
	 */
	public char[] getDayCharacters() {
		// Each label must be non-empty, or charAt(0) throws.
		char[] dayCharacters = { 
				ResourceManager.getString("mondayFirstCharacter").charAt(0), 
				ResourceManager.getString("tuesdayFirstCharacter").charAt(0),
				ResourceManager.getString("wednesdayFirstCharacter").charAt(0), 
				ResourceManager.getString("thursdayFirstCharacter").charAt(0), 
				ResourceManager.getString("fridayFirstCharacter").charAt(0),
				ResourceManager.getString("saturdayFirstCharacter").charAt(0), 
				ResourceManager.getString("sundayFirstCharacter").charAt(0) };
		return dayCharacters;
	}

	/**
	 * @param shortLabels - if labels should be short
	 * 
	 * @return An array of all the days of the week, starting with Monday
	 */
	public String[] getDaysOfWeek(boolean shortLabels) {
		String[] days = new String[7];
		days[0] = shortLabels ? ResourceManager.getString("mondayShortLabel") : ResourceManager.getString("mondayLongLabel");
		days[1] = shortLabels ? ResourceManager.getString("tuesdayShortLabel") : ResourceManager.getString("tuesdayLongLabel");
		days[2] = shortLabels ? ResourceManager.getString("wednesdayShortLabel") : ResourceManager.getString("wednesdayLongLabel");
		days[3] = shortLabels ? ResourceManager.getString("thursdayShortLabel") : ResourceManager.getString("thursdayLongLabel");
		days[4] = shortLabels ? ResourceManager.getString("fridayShortLabel") : ResourceManager.getString("fridayLongLabel");
		days[5] = shortLabels ? ResourceManager.getString("saturdayShortLabel") : ResourceManager.getString("saturdayLongLabel");
		days[6] = shortLabels ? ResourceManager.getString("sundayShortLabel") : ResourceManager.getString("sundayLongLabel");
		return days;
	}
		
	/**
	 * @param shortLabels - if labels should be short
	 * 
	 * @return An array of all the months
	 */
	public String[] getMonths(boolean shortLabels) {
		String[] months = new String[12];
		
		months[0] = shortLabels ? ResourceManager.getString("januaryShortLabel") : ResourceManager.getString("januaryLongLabel");
		months[1] = shortLabels ? ResourceManager.getString("februaryShortLabel") : ResourceManager.getString("februaryLongLabel");
		months[2] = shortLabels ? ResourceManager.getString("marchShortLabel") : ResourceManager.getString("marchLongLabel");
		months[3] = shortLabels ? ResourceManager.getString("aprilShortLabel") : ResourceManager.getString("aprilLongLabel");
		months[4] = shortLabels ? ResourceManager.getString("mayShortLabel") : ResourceManager.getString("mayLongLabel");
		months[5] = shortLabels ? ResourceManager.getString("juneShortLabel") : ResourceManager.getString("juneLongLabel");
		months[6] = shortLabels ? ResourceManager.getString("julyShortLabel") : ResourceManager.getString("julyLongLabel");
		months[7] = shortLabels ? ResourceManager.getString("augustShortLabel") : ResourceManager.getString("augustLongLabel");
		months[8] = shortLabels ? ResourceManager.getString("septemberShortLabel") : ResourceManager.getString("septemberLongLabel");
		months[9] = shortLabels ? ResourceManager.getString("octoberShortLabel") : ResourceManager.getString("octoberLongLabel");
		months[10] = shortLabels ? ResourceManager.getString("novemberShortLabel") : ResourceManager.getString("novemberLongLabel");
		months[11] = shortLabels ? ResourceManager.getString("decemberShortLabel") : ResourceManager.getString("decemberLongLabel");
		
		return months;
	}
	
	/**
	 * @param month The month that you wish to find the first day of month for
	 * @param year the year of the month
	 * @return integer representing the day of the week of the first day of the
	 *         month (0 = Monday ... 6 = Sunday)
	 */
	public int getFirstWeekdayOfTheMonth(int month, int year){
		// Uses the default zone and the current time of day; only month, year and day are
		// overwritten.
		Calendar tmp = Calendar.getInstance();
		try{
			// An out-of-range month is only logged; tmp then keeps the current date, so the result
			// is the current weekday rather than an error.
			if(month>11 || month <0){
				throw new IllegalArgumentException("DT::GST you've passed in incorrect parameters!");
			}
			tmp.set(Calendar.MONTH, month);
			tmp.set(Calendar.YEAR, year);
			tmp.set(Calendar.DAY_OF_MONTH, 1);
		} catch(IllegalArgumentException iae){
			Debug.debugWrite("DT::GST IllegalArgumentException: " + iae);
		}
		// DAY_OF_WEEK 1..7 (Sunday first) becomes 0 = Monday ... 6 = Sunday: Monday (2) gives
		// (2+5)%7 = 0, Sunday (1) gives 6.
		return (tmp.get(Calendar.DAY_OF_WEEK)+5)%7;
	}
	
	/**
	 * 
	 * @return the number of days in the current month
	 */
	public int getNumberOfDaysForCurrentMonth(){
		return getNumberOfDaysForMonth(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
	}
	
	public int getNumberOfDaysForMonth(int month, int year){
		int retVal = 0;
		try{
			// An out-of-range month is logged and 0 is returned rather than an exception.
			if(month>11 || month <0){
				throw new IllegalArgumentException("DT::GNODFM you've passed in incorrect parameters!");
			}
			// Months are 0-based as in Calendar: 1 is February; 3, 5, 8 and 10 are April, June,
			// September and November.
			switch(month){
				// Feb is the only one that depends on leap years
				case 1: if((year%4 == 0 && year%100 != 0) || year%400 == 0)
							retVal = 29;
						else retVal = 28;
						break;
				case 3:
				case 5:
				case 8:
				case 10:retVal = 30;
						break;
				default:retVal = 31;
			}
		} catch(IllegalArgumentException iae){
			Debug.debugWrite("DT::GNODFM IllegalArgumentException: " + iae);
		}
		return retVal;
	}

	public void setTime(Date date){
		calendar.setTime(date);
	}
	
	public void setTime(long timeInGmt){
		setTime(new Date(timeInGmt));
	}
	
	public Calendar getCalendar(){
		return calendar;
	}
	
	/**
	 * The returned value is not a plain epoch instant: the zone offset is added, so it is
	 * wall-clock time expressed as if it were GMT millis. Every start/end-of-day, week and month
	 * method builds on this and then reads fields back through new DateTime(long), which uses a
	 * GMT calendar, so the shifted value yields the local date fields.
	 */
	public long getTime(){
		Date date = calendar.getTime(); //Note, this is GMT time
        long localTime = date.getTime() + getTimeZoneRawOffset();
        return localTime;
    }
	
	public String getTimeZoneID(){
		return calendar.getTimeZone().getID();
	}
	/**
	 * 
	 * @return timezone offset from GMT (including DST), in milliseconds, at this specific time.
	 */
	public long getTimeZoneRawOffset(){
		 return calendar.getTimeZone().getOffset(calendar.getTimeInMillis());
	}
	
    /**
     * Returns System.currentTimeMillis() shifted by the default zone's offset, the same
     * local-as-GMT convention used by getTime(). As in getTimeZoneRawOffset, the offset is taken
     * at the calendar's instant.
     */
    public static long getCurrentTimeInLocalTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        Calendar timeOffsetCalc = Calendar.getInstance(tz);
        int offset = tz.getOffset(timeOffsetCalc.getTimeInMillis());
        long epochTime = System.currentTimeMillis() + offset;

        return epochTime; 
    }

    /**
     * 
     * @return format in the following way 
     * 			yyyy-mm-ddThhhmmmsssSSms
     * 			where SS are milliseconds
     */
    public String getDateStringForFileNameUse(){
    	String dateString = "";
    	dateString += calendar.get(Calendar.YEAR) + "-";
    	dateString += convertToTwoDigits(calendar.get(Calendar.MONTH) + 1) + "-";
    	dateString += convertToTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "T";
    	
    	dateString += convertToTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + "h";
    	dateString += convertToTwoDigits(calendar.get(Calendar.MINUTE)) + "m";
    	dateString += convertToTwoDigits(calendar.get(Calendar.SECOND)) + "s";
    	// Milliseconds are padded only to two digits, so values of 100 or more print as three
    	// digits and the field width varies.
    	dateString += convertToTwoDigits(calendar.get(Calendar.MILLISECOND)) + "ms";

    	return dateString;
    }
    
    public String getDateFormatString(){
    	return getDateFormatString(false);
    }

    /**
     * 
     * @param isUTCTime
     * @return format in the following way 
     * 			yyyy-mm-ddThh:mm:ssZ or yyyy-mm-ddThh:mm:ss
     */
    public String getDateFormatString(boolean isUTCTime){
    	String dateString = "";
    	// Both branches format the calendar's own fields; the flag only controls whether "Z" is
    	// appended, no zone conversion is done.
    	if(!isUTCTime){
	    	dateString += calendar.get(Calendar.YEAR) + "-";
	    	dateString += convertToTwoDigits(calendar.get(Calendar.MONTH) + 1) + "-";
	    	dateString += convertToTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "T";
	    	dateString += convertToTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":";
	    	dateString += convertToTwoDigits(calendar.get(Calendar.MINUTE)) + ":";
	    	dateString += convertToTwoDigits(calendar.get(Calendar.SECOND));
    	} else {
	    	dateString += calendar.get(Calendar.YEAR) + "-";
	    	dateString += convertToTwoDigits(calendar.get(Calendar.MONTH) + 1) + "-";
	    	dateString += convertToTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "T";
	    	dateString += convertToTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":";
	    	dateString += convertToTwoDigits(calendar.get(Calendar.MINUTE)) + ":";
	    	dateString += convertToTwoDigits(calendar.get(Calendar.SECOND)) + "Z";
    	}

    	return dateString;
    }
    
    /**
     * 
     * @param singleDigitInt
     * @return String that has at least 2 digits
     */
    private String convertToTwoDigits(int singleDigitInt){
    	String retVal = singleDigitInt + "";
    	if(retVal.length()==1) retVal = "0" + retVal;
    	return retVal;
    }
    
    /**
     * 
     * @return format in the following way 
     * 			mm/dd/yyyy
     */
    public String getDateOnlyString(){
    	String dateString = "";
    	dateString += convertToTwoDigits(calendar.get(Calendar.MONTH) + 1) + "/";
    	dateString += convertToTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "/";
    	dateString += calendar.get(Calendar.YEAR);

    	return dateString;
    }
    
    /**
     * Parses a RFC 2445-formatted duration string and returns the corresponding
     * number of seconds.
     *   
     *   Only hours, minutes, and seconds are currently supported in the
     *   duration string. Weeks, days and years are not supported.
     *   
     * @param durationStr   A string representation of a duration
     * @return              The number of seconds represented by the string,
     *                      or 0 if it does not match
     */
     public static int parseTimeDuration(String durationStr) {
        int seconds = 0;
        // Accepts only the hour, minute and second designators, in that order, each optional,
        // matched case-insensitively. "PT" alone matches and yields 0. A null string throws.
        Pattern pattern = Pattern.compile("^PT(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?$", Pattern.CASE_INSENSITIVE);
        Matcher fieldMatcher = pattern.matcher(durationStr);

        if (fieldMatcher.find()) {
            String hourPart = fieldMatcher.group(1);
            String minutePart = fieldMatcher.group(2);
            String secondsPart = fieldMatcher.group(3);
            // Float is used for the sum, so very large totals lose precision before the cast to
            // int. Digits too long for the sum still parse as float without throwing.
            float hours = (hourPart != null) ? Float.parseFloat(hourPart) : 0;
            float minutes = (minutePart != null) ? Float.parseFloat(minutePart) : 0;
            float seconds_float = (secondsPart != null) ? Float.parseFloat(secondsPart) : 0;

            seconds_float += minutes * 60;
            seconds_float += hours * 60 * 60;
            
            seconds = (int)seconds_float;
        }
        
        return seconds;
    }
}
