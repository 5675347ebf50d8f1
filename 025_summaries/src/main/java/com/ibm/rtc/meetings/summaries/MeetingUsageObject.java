/*
 * Holds a meeting's start and end as epoch milliseconds and renders them as locale-formatted
 * weekday, short date and short time range. The three formatters are built once in the constructor
 * with the default locale. startTime must be non-null for every formatting method and for
 * getLongStartTime. endTime may be null, and the formatting then leaves out the end time.
 */
package com.ibm.rtc.meetings.summaries;

import com.ibm.rtc.meetings.summaries.strings.Messages;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MeetingUsageObject {
	protected Long startTime = null;
	protected Long endTime = null;
	
	
	protected SimpleDateFormat weekdayFormatter = null;
	protected DateFormat dateFormatter = null;
	protected DateFormat timeFormatter = null;
	protected String weekdayFormat = "EEEE";
	
	public MeetingUsageObject(Long startTime, Long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
		/* Create Java data format objects */
		weekdayFormatter = new SimpleDateFormat(weekdayFormat, Locale.getDefault()); 
		dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
	}
	
	public String getDayOfMeeting() {
		// DateFormat.format accepts the Long as a Number of milliseconds.
		return weekdayFormatter.format(this.startTime);
		
	}
	
	public String getDateOfMeeting() {
		String dateStr = null;
		try {
			dateStr = dateFormatter.format(this.startTime);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		return dateStr;
	}
	
	/**
	 * Gives e.g. "9:00 AM - 10:30 AM", or just "9:00 AM" when endTime is null.
	 */
	public String getMeetingTimes () {
		StringBuffer buff = new StringBuffer();
		buff.append(timeFormatter.format(this.startTime));
		if (this.endTime != null) {
			buff.append(" - ");
			buff.append(timeFormatter.format(this.endTime));
		};
		return buff.toString();
	}
	
	/**
	 * Returns the label shown for the current session
	 */
	public String getCurrentSessionDisplay() {
		StringBuffer buff = new StringBuffer();
		buff.append(Messages.currentSessionTxt);
		return buff.toString();
	}
	
	public String getFormattedDateTimeDisplay() {
		StringBuffer buff = new StringBuffer();
		
		
		
		/* Add the weekday */
		buff.append(weekdayFormatter.format(this.startTime));
		
		buff.append("        ");
		/* Add the date */
		try {
			buff.append(dateFormatter.format(this.startTime));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		buff.append("        ");
		/*
		 * Add the time range
		 */
		buff.append(timeFormatter.format(this.startTime));
		// The separator is added even with no end time, so the text then ends in " - ".
		buff.append(" - ");
		
		
		if (this.endTime != null) {
			buff.append(timeFormatter.format(this.endTime));
		}
		
		return buff.toString();
	}

	public long getLongStartTime() {
		// Unboxing throws NullPointerException if startTime is null.
		return this.startTime;
	}
	
	public long getLongEndTime() {
		// A null end is stored as 0, the value DownloadSummaryJob and GetEventsForTimes read as no
		// end time. After this call the display methods format 0 as a time instead of omitting it.
		if (this.endTime == null) {
			this.endTime = new Long("0");
		}
		return this.endTime;
	}


}
