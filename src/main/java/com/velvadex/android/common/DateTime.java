package com.velvadex.android.common;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Wraps a Calendar and formats it for the server and for display.
 */
public class DateTime implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd";
    public static final String SERVER_TIME_FORMAT = "kk:mm:ss";
    public static final String DISPLAY_TIME_FORMAT = "hh:mm a";
    public static final String DISPLAY_DATE_FORMAT = "MMM d, yyyy";
    public static final String DISPLAY_DATE_TIME_FORMAT = "hh:mm a";
    		

    /**
     * The Calendar is the only state. Serialization writes just its instant, so the time zone and
     * any other Calendar settings are not carried across.
     */
    private Calendar cal = null;
    
    /**
     * Serializes only the time in milliseconds.
     * @param out
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Only the epoch milliseconds are written, and readObject must read exactly one long back
        // in the same order.
        out.writeLong(cal.getTimeInMillis());
    }

    private void readObject(ObjectInputStream in) throws IOException {
       long millis = in.readLong();
       // Deserialization runs no constructor of this class, so the Calendar has to be created
       // here. It takes the reading device's default zone.
       cal = Calendar.getInstance();
       cal.setTimeInMillis(millis);
    }
    
    
    /**
     * Starts from the current date and time with seconds zeroed; milliseconds are kept. The static
     * factories build on this, so any field they don't set keeps the current value.
     */
    public DateTime() {
        cal = Calendar.getInstance();
        // drop the seconds of the current time
        cal.set(Calendar.SECOND, 0);
    }

    public DateTime(long timeInMillis) {
        cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
    }
    
    /**
     * Copies only the instant into a new Calendar, so the copy and the source never share a
     * Calendar.
     */
    public DateTime(DateTime dt) {
      cal = Calendar.getInstance();
      cal.setTimeInMillis(dt.getTimeInMillis());
  	}

    /**
     * Given SERVER_DATE_FORMAT yyyy-MM-dd
     * @param serverDate
     */
    public void setDate(String serverDate) {
        // Needs at least three numeric parts. Fewer parts throw ArrayIndexOutOfBoundsException and
        // non-numeric parts throw NumberFormatException. The month is 1-based in the text but
        // 0-based in Calendar: "2012-03-05" sets month 2, day 5. The time of day is left
        // unchanged.
        String[] dates = serverDate.split("-");

        cal.set(Integer.parseInt(dates[0]),//Year
                Integer.parseInt(dates[1]) - 1,//Month
                Integer.parseInt(dates[2]));//Date
    }
    
    /**
     * Sets date time from a timestamp in milliseconds.
     * 
     * @param timeStamp
     */
    public void setDateTime(long timeStamp) {
    	cal.setTimeInMillis(timeStamp);
    }
    
    /**
     * Given yyyy-MM-dd optionally followed by a space and hh:mm
     * @param serverTime
     */
    public void setDateTime(String serverTime) {
        // Input that Utils.isEmpty reports as empty leaves the value unchanged. Only the first two
        // space-separated tokens are used, and a date with no time keeps the existing time.
        if(!Utils.isEmpty(serverTime)) {
        	
    		String[] dateTime = serverTime.split(" ");
    		setDate(dateTime[0]);
    		
    		if(dateTime.length >= 2) {
    			
    			setTime(dateTime[1]);
    		}
    	}
    }
    
    /**
     * Given yyyy-MM-dd hh:mm followed by a +hh or -hh offset, sets the date and time
     * and backs the offset hours out of the result.
     * @param serverTimeZone
     */
    public void setDateTimeTimeZone(String serverTimeZone)
    {
    	// Holds the offset in whole hours. For "2012-03-05 10:30-05:00", the second token splits
    	// on "-" into "10:30" and "05:00", so offsetHours is -5. The time is set to 10:30 and then
    	// shifted by 5 hours to 15:30.
    	int offsetHours = 0;
    	String dateAndTime[] = serverTimeZone.split(" ");
    	String minusParts[];
    	String plusParts[];
    	String timeStr = null;
    	
    	setDate(dateAndTime[0]);
    	
    	// Offset minutes are ignored: "+05:30" shifts by 5 hours only. A time with neither sign
    	// leaves timeStr null, so no time is set and no shift is applied.
    	if( dateAndTime.length > 1 )
    	{
    			// split takes a regular expression, so both signs are escaped; an unescaped "+" is
    			// not a valid pattern. The "-" form is tested first.
    			minusParts = dateAndTime[1].split("\\-");
    			plusParts = dateAndTime[1].split("\\+");
    		
    			try
    			{
    				if( minusParts.length > 1 )
    				{
    					// timeStr is assigned before the offset is parsed, so a non-numeric offset
    					// still sets the time but skips the shift.
    					timeStr = minusParts[0];
    					offsetHours = Integer.parseInt(minusParts[1].split(":")[0]);
    					offsetHours *= -1;
    				}
    				else if( plusParts.length > 1 )
    				{
    					timeStr = plusParts[0];
    					offsetHours = Integer.parseInt(plusParts[1].split(":")[0]);
    				}
    			}
            	catch (NumberFormatException nfe) {/*do nothing*/}
    	}

    	setTime(timeStr);
    	
    	//now back out timezone
    	
    	if(offsetHours != 0)
    	{
    		// The product is int arithmetic: 24 hours is 86,400,000 ms. Offsets up to about 596
    		// hours fit before it would overflow.
    		setDateTime(getTimeInMillis() - (offsetHours*1000*60*60));
    	}
    	
    }
    
    /**
     * 
     * @param year
     * @param month Note: 0-11
     * @param day
     */
    public void setDate(int year, int month, int day) {
        // Calendar is lenient by default, so out-of-range values roll over instead of failing. For
        // example, month 12 becomes January of the next year.
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
    }
    
    
    /**
     * Given US format MM/dd/yyyy
     * If format is incorrect, won't set the date
     * 
     * @param usFormat
     */
    public void setDateFromUsFormat(String usFormat) {
        // Only empty input or missing parts are skipped. A non-numeric part still throws
        // NumberFormatException. "03/05/2012" gives year 2012, month 2 (0-based), day 5.
        if(!Utils.isEmpty(usFormat)) {
            String[] dates = usFormat.split("/");

            if(dates.length >= 3
               && !Utils.isEmpty(dates[0])
               && !Utils.isEmpty(dates[1])
               && !Utils.isEmpty(dates[2])) {
                setDate(Integer.parseInt(dates[2]),//Year
                        Integer.parseInt(dates[0]) - 1,//Month
                        Integer.parseInt(dates[1]));//Date
            }
        }
    }

    /**
     * Sets hours and minutes from a SERVER_TIME_FORMAT Date String.
     * @param serverTime
     */
    public void setTime(String serverTime) {
        // Any seconds part is ignored: "10:30:15" sets 10:30 and leaves the existing seconds.
        if(!Utils.isEmpty(serverTime)) {
            String[] times = serverTime.split(":");

            if(times.length >= 2
               && !Utils.isEmpty(times[0])
               && !Utils.isEmpty(times[1])) {
                setTime(Integer.parseInt(times[0]), Integer.parseInt(times[1]));
            }
        }
    }

    /**
     * hourOfDay is 0-23.
     */
    public void setTime(int hourOfDay, int minute) {
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
    }
    
    public void setTime(int hourOfDay, int minute, int second) {
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
    }
    
    /**
     * Returns date in DISPLAY_DATE_FORMAT Jan 1, 2012
     * @return
     */
    public String getDisplayDate() {
        // Formats in the Calendar's own time zone.
        return DateFormat.format(DISPLAY_DATE_FORMAT, cal).toString();
    }

    /**
     * Returns the date and time formatted according to the user's chosen
     * settings
     * @param c  Context
     * @return
     */
    public String getLocaleDateTime(Context c) {
    	return new StringBuilder()
    		.append(getLocaleDisplayDate(c))
    		.append(" ")
    		.append(getLocaleTime(c))
    		.toString();
    }
    
    /**
     * Returns the date formatted according to the user's chosen settings
     * @param c  Context
     * @return
     */
    public String getLocaleDisplayDate(Context c) {
        // Follows the user's date format from system settings, applied to the instant in the
        // default zone.
        java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(c);
        return df.format(new Date(cal.getTimeInMillis()));
    }

    /**
     * Return the time in DISPLAY_TIME_FORMAT hh:mm a 01:02 PM
     * @return
     */
    public String getDisplayTime() {
        return DateFormat.format(DISPLAY_TIME_FORMAT, cal).toString();
    }
    
    /**
     * Returns the time formatted according to the user's chosen
     * settings
     * @param c  Context
     * @return
     */
    public String getLocaleTime(Context c) {
    	java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(c);
        return df.format(new Date(cal.getTimeInMillis()));
    }

    /**
     * Return date in format yyyy-MM-dd
     * @return
     */
    public String getServerDate() {
        return DateFormat.format(SERVER_DATE_FORMAT, cal).toString();
    }

    /**
     * Return time in format kk:mm:ss, kk is 0-23
     * @return
     */
    public String getServerTime() {
        // android.text.format.DateFormat prints kk as HH, so midnight is "00:00:00".
        return DateFormat.format(SERVER_TIME_FORMAT, cal).toString();
    }

    public int getDay() {
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    public int getHour() {
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return cal.get(Calendar.MINUTE);
    }
    
    public int getSecond() {
        return cal.get(Calendar.SECOND);
    }

    /**
     * 0-based, matching setDate(int, int, int).
     */
    public int getMonth() {
        return cal.get(Calendar.MONTH);
    }

    public int getYear() {
        return cal.get(Calendar.YEAR);
    }
    
    public long getTimeInMillis() {
        return cal.getTimeInMillis();
        
    }
    
    /**
     * Returns DateTime with the date set from serverDate yyyy-MM-dd
     * @param serverDate
     * @return
     */
    public static final DateTime getDateTimeFromServerDate(String serverDate) {

        // The time of day stays the current time with seconds zeroed; only the date comes from
        // serverDate.
        DateTime dt = new DateTime();
        dt.setDate(serverDate);
        return dt;
    }
    
    /**
     * Returns DateTime with the date set from serverDateTime yyyy-MM-dd hh:mm
     * 
     * @param serverDateTime
     * @return
     */
    public static final DateTime getDateTimeFromServerDateTime(String serverDateTime) {

        DateTime dt = new DateTime();
        dt.setDateTime(serverDateTime);
        return dt;
    }

    /**
     * Return DateTime with the time set from time string hh:mm
     * @param serverTime
     * @return
     */
    public static final DateTime getDateTimeFromServerTime(String serverTime) {
        DateTime dt = new DateTime();
        dt.setTime(serverTime);
        return dt;
    }
    
    public static final String getDisplayDate(String serverDate) {
        DateTime dt = new DateTime();
        dt.setDate(serverDate);
        return dt.getDisplayDate();
    }
    
    /**
     * The timestamp is formatted in the device's default time zone.
     */
    public static final String getDisplayDate(long timestamp) {
        return DateFormat.format(DISPLAY_DATE_FORMAT, timestamp).toString();
    }
    
    public static final String getDisplayDate(Calendar c) {
        return DateFormat.format(DISPLAY_DATE_FORMAT, c).toString();
    }
    
    public static final String getDisplayDate(Date d) {
        return DateFormat.format(DISPLAY_DATE_FORMAT, d).toString();
    }
    
    @Override
    public String toString()
    {
    	// Produces "yyyy-MM-dd kk:mm:ss", e.g. "2012-03-05 14:30:00". setDateTime(String) reads
    	// this back, but without the seconds.
    	return getServerDate() + " " + getServerTime();
    }
}
