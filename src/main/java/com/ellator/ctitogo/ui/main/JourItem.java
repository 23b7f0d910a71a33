package com.ellator.ctitogo.ui.main;

import android.provider.CallLog;

/**
 * One call-log entry: jourID is the row id, type one of CallLog.Calls' types.
 */
public class JourItem extends CallBase
{
	public JourItem()
	{
	}

	public boolean isOutBound()
	{
		return (type == CallLog.Calls.OUTGOING_TYPE);
	}
}
