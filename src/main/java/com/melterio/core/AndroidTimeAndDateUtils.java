/*
 * Supplies the current time in milliseconds and turns a past timestamp into a short relative
 * description, using localized strings for the connecting words.
 */
package com.melterio.core;

import android.content.Context;

import com.melterio.pluginsInterfaces.TimeAndDateUtils;
import com.kp.vbox.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AndroidTimeAndDateUtils implements TimeAndDateUtils
{
	private final Context mContext;
	
	/**
	 * Durations in milliseconds, used to bucket the difference between now and the timestamp.
	 */
	public static final long SECOND = 1000;
	public static final long MINUTE = 60 * SECOND;
	public static final long HOUR = 60 * MINUTE;
	
	public AndroidTimeAndDateUtils(Context context)
	{
		mContext = context;
	}
	
	@Override
	public long getCurrentTime()
	{
		return (new Date()).getTime();
	}
	
	@Override
	public String getTimeAndDateDiffDescription(long timeToDiffFrom)
	{
		
		Calendar nowCalendar = Calendar.getInstance();
		long now = getCurrentTime();
		nowCalendar.setTimeInMillis(now);
		
		int nowYear = nowCalendar.get(Calendar.YEAR);
		int nowMonth = nowCalendar.get(Calendar.MONTH);
		int nowDay = nowCalendar.get(Calendar.DAY_OF_MONTH);
		
		Calendar itemCalendar = Calendar.getInstance();
		itemCalendar.setTimeInMillis(timeToDiffFrom);
		
		int itemYear = itemCalendar.get(Calendar.YEAR);
		int itemMonth = itemCalendar.get(Calendar.MONTH);
		int itemDay = itemCalendar.get(Calendar.DAY_OF_MONTH);
		
		long timeDiff = now - timeToDiffFrom;
		
		Date date = new Date(timeToDiffFrom);
		SimpleDateFormat hourFormat = new SimpleDateFormat("hh:mm a");
		
		String description;
		
		// Cases are tried from coarse to fine: another calendar year gives "d MMM yyyy" with no
		// time; another month or more than one day earlier gives "d MMM" with the time; exactly
		// one day earlier gives yesterday with the time. Because only the fields are compared, 31
		// Dec against 1 Jan falls into the year case.
		if (nowYear != itemYear)
		{
			SimpleDateFormat yearDateFormat = 
					new SimpleDateFormat("d MMM yyyy");
			
			description = yearDateFormat.format(date);
		}
		else if (nowMonth != itemMonth || nowDay - itemDay > 1)
		{
			// no need to put the year if it is the current
			SimpleDateFormat monthDateFormat = 
					new SimpleDateFormat("d MMM");
			
			description = monthDateFormat.format(date) + " " + mContext.getString(R.string.fileBrowserPresenterAt) + " " + hourFormat.format(date);
		}
		else
		{
			if (nowDay - itemDay == 1) 
			{
				description = mContext.getString(R.string.fileBrowserPresenterYesterday) + " " + mContext.getString(R.string.fileBrowserPresenterAt) + " " + hourFormat.format(date);
			}
			else
			{
				// Same day, with now at 14:30: an item at 12:00 is 150 minutes old and shows today
				// at that hour; one at 14:05 shows 25 with the plural minutes-ago string; one at
				// 14:29:30, or any later time, gives the less-than-a-minute string, since a
				// negative difference fails both tests.
				if (timeDiff >= HOUR)
				{
					description =  mContext.getString(R.string.fileBrowserPresenterToday) + " " + mContext.getString(R.string.fileBrowserPresenterAt) + " " + hourFormat.format(date);
				}
				else if (timeDiff >= MINUTE)
				{
					long minutes = timeDiff /MINUTE; 
					String minuteAgoString = 
							1 == minutes ?
									mContext.getString(R.string.fileBrowserPresenterMinuteAgo) :
									mContext.getString(R.string.fileBrowserPresenterMinutesAgo);
					description = minutes + " " + minuteAgoString;
				}
				else
				{
					description =  mContext.getString(R.string.fileBrowserPresenterLessMinute);
				}
			} 
		}
		
		return description;
	}
}
