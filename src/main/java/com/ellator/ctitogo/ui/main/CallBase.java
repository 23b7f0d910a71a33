/*
 * Holds one call record (number, name, start time, duration, SIM and CallLog type), with getters
 * that turn a null string into "". Formatting helpers turn the fields into text: a timestamp, an
 * h:mm:ss duration, and an icon and status word chosen from the call type and whether the call had
 * any duration.
 */
package com.ellator.ctitogo.ui.main;

import android.provider.CallLog;

import com.ellator.ctitogo.AppUtil;
import com.ellator.ctitogo.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CallBase
{

	public int jourID = 0;
	/**
	 * getTimeStr reads this as milliseconds since the epoch.
	 */
	public long date = 0; // millisec
	public String name;

	public String number;
	/**
	 * Counted in seconds, as getDurationStr splits it by 3600 and 60; getTypeImg and getTypeStr
	 * treat an outgoing call with 0 as unanswered.
	 */
	public long duration = 0;

	/**
	 * Kept as text; getSimID converts it to a number.
	 */
	public String simID;
	public int type = 0;

	public CallBase()
	{
	}




	public boolean isName()
	{
		return (name != null && !name.isEmpty());
	}

	public String getName()
	{
		if (name == null) return "";
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}





	/**
	 * An outgoing call depends on duration: with duration > 0 it gets the cs_0 icon, otherwise
	 * cs_2. Missed, voicemail, rejected and blocked share cs_3. Any other type returns 0, meaning
	 * no image.
	 */
	public int getTypeImg()
	{
		int imgID = 0;
		switch (type)
		{
			case CallLog.Calls.INCOMING_TYPE:
				imgID = R.mipmap.cs_1;
				break;
			case CallLog.Calls.OUTGOING_TYPE:
				if (duration > 0)
					imgID = R.mipmap.cs_0;
				else
					imgID = R.mipmap.cs_2;
				break;
			case CallLog.Calls.MISSED_TYPE:
			case CallLog.Calls.VOICEMAIL_TYPE:
			case CallLog.Calls.REJECTED_TYPE:
			case CallLog.Calls.BLOCKED_TYPE:
				imgID = R.mipmap.cs_3;
				break;
			default:
		        break;
		}
			
		return imgID; 
	}

	public String getTypeStr()
	{
		// The same grouping as getTypeImg: connected calls give "CONN", unanswered ones "RING",
		// and unknown types "".
		String str = "";
		switch (type)
		{
			case CallLog.Calls.INCOMING_TYPE:
				str = "CONN";
				break;
			case CallLog.Calls.OUTGOING_TYPE:
				if (duration > 0)
					str = "CONN";
				else
					str = "RING";
				break;
			case CallLog.Calls.MISSED_TYPE:
			case CallLog.Calls.VOICEMAIL_TYPE:
			case CallLog.Calls.REJECTED_TYPE:
			case CallLog.Calls.BLOCKED_TYPE:
				str = "RING";
				break;
			default:
				 return "";
		}
			
		return str; 
	}

	public String getNumber()
	{
		if (number == null) return "";
		return number;
	}
	
	public void setNumber(String number)
	{
		this.number = number;
	}
	
	public long getTime()
	{
		return date;
	}
	
	public void setTime(long time)
	{
		this.date = time;
	}
	
	public String getTimeStr()
	{
		// Formats in the device's default time zone; for example, noon on the first of March
		// prints as "01.03.<year> 12:00:00".
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		return dateFormat.format(new Date(date));
	}

	public String getDurationStr()
	{
		String strDur = "";
		// Example: 3725 s gives 1 h, (3725 % 3600) / 60 = 2 min and 3725 % 60 = 5 s, printed as
		// "1:02:05"; hours are not zero-padded.
		long hours = duration / 3600;
		long minutes = (duration % 3600) / 60;
		long seconds = duration % 60;

		strDur = String.format("%d:%02d:%02d", hours, minutes, seconds);
		
		return strDur;
	}

	public String getSimIDStr()
	{
		if (this.simID == null) return "";
		return simID;
	}

	public int getSimID()
	{
		// A null simID reaches the conversion as "", with 0 passed as the second argument.
		return AppUtil.StrToInt(getSimIDStr(), 0);
	}

}
