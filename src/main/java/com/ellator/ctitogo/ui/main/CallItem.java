/*
 * Tracks one live call for CallMgr as a small state machine (idle, ringing, proceeding, connected)
 * and reports each change through callMgr.SendCallStateToClient. OnRinging marks a call as inbound
 * and ringing. OnOffhook either starts the outbound proceeding phase or arms a one-second connect
 * timer for inbound calls. The timer runnables, posted on callMgr.callTimer, later call
 * OnConnected or OnIdle. OnIdle cancels both timers, copies over the matching journal data, sends
 * the final state and removes the item from the manager. Every event method does nothing while
 * callMgr is null, so the manager must be set first.
 */
package com.ellator.ctitogo.ui.main;

import android.os.Message;
import android.util.Log;

import com.ellator.ctitogo.AppUtil;
import com.ellator.ctitogo.CtiAppProt;
import com.ellator.ctitogo.CtiService;

import org.json.JSONException;
import org.json.JSONObject;

public class CallItem extends CallBase
{

	public CallMgr callMgr = null;

	/**
	 * InitCall fills this from date when it is empty, so each call gets a text ID.
	 */
	public String callID = null;

	public int state = CS_IDLE;
	public static final int CS_IDLE = 0;
	public static final int CS_RINGING = 1;
	public static final int CS_CONNECTED = 2;
	public static final int CS_PROCEEDING = 3; // outbound

	/**
	 * Bit set; CF_INBOUND is set by OnRinging, and a call without it counts as outbound.
	 */
	public int flags = 0;
	public static final int CF_INBOUND = 0x0001;
	public static final int CF_DROP_CALL = 0x0002;

	/**
	 * Kept as fields so removeCallbacks can cancel exactly the instance that was posted.
	 */
	public Runnable timerOnConnected = new Runnable()
	{
		public void run()
		{
			OnConnected();
		}
	};

	public Runnable timerOnIdle = new Runnable()
	{
		public void run()
		{
			OnIdle(null);
		}
	};

	public CallItem()
	{
	}

	public CallItem(String inNumber, String inName)
	{
		this.number = inNumber;
		this.name = inName;
	}

	public void InitCall(String inNumber)
	{
		number = inNumber;

		// Sets date before callID because the ID is derived from it: a date of 123456 gives callID
		// "123456". Values that are already set are kept.
		if (date == 0)
			date = AppUtil.GetCurrTime();

		if (callID == null || callID.isEmpty())
			callID = String.valueOf(date);
	}

	public void InitByJsonStr(String inJsonStr)
	{
		if (inJsonStr == null || inJsonStr.isEmpty())
			return;

		try
		{
			JSONObject jsonObj = new JSONObject(inJsonStr);
			// Only "name" is read; a missing key or malformed JSON leaves name unchanged.
			name = jsonObj.getString("name");
		}
		catch (JSONException | NumberFormatException e)
		{
			return;
		}
	}

	public boolean isOutBound()
	{
		return !isInBound();
	}
	public boolean isInBound()
	{
		return ((flags & CF_INBOUND) > 0);
	}

	// number, direction, time < 5 sec
	public boolean IsCallByJourItem(JourItem inJourItem)
	{
		// The CALL_TIME_DIFF window applies in both directions. getNumber maps null to "", so two
		// calls without a number match each other.
		long absTimeDiff = Math.abs(date - inJourItem.date);
		return ((absTimeDiff < CallMgr.CALL_TIME_DIFF) && (inJourItem.isOutBound() == isOutBound()) && inJourItem.getNumber().equals(this.getNumber()));
	}






	public boolean IsIdle()
	{
		return (state == CS_IDLE);
	}

	// idle and older than one second
	public boolean IsZombie()
	{
		// Example: an idle call with date 1000 counts as a zombie once the current time passes
		// 2000.
		return (IsIdle() && AppUtil.GetCurrTime()-date > 1000);
	}

	public String GetCallStateStr()
	{
		String strState;
		switch (state)
		{
			case CS_IDLE:
				strState = "onhook";
			break;
			
			case CS_RINGING:
				strState = "incoming";
			break;

			case CS_CONNECTED:
				strState = "connected";
			break;

			case CS_PROCEEDING:
				strState = "proceeding";
			break;

			default:
				strState = "unknown";
				break;
		}
		return strState;
	}




	/**
	 * A delay of zero or less only cancels any pending run; OnIdle uses this to stop both timers.
	 */
	public void StartTimer_OnConnected(long msDelay)
	{
		if (callMgr == null) return;
		callMgr.callTimer.removeCallbacks(timerOnConnected);
		if (msDelay > 0)
			callMgr.callTimer.postDelayed(timerOnConnected, msDelay);
	}

	public void StartTimer_OnIdle(long msDelay)
	{
		if (callMgr == null) return;
		callMgr.callTimer.removeCallbacks(timerOnIdle);
		if (msDelay > 0)
			callMgr.callTimer.postDelayed(timerOnIdle, msDelay);
	}

	private void OnConnected()
	{
		if (callMgr == null) return;
		Log.v("#CtiApp", "CallItem::onConnectTimer");

		// An outbound call only moves from proceeding to connected, but its state is sent to the
		// client either way.
		if (isOutBound())
		{
			// outCall
			if (state == CallItem.CS_PROCEEDING)
			{
				state = CallItem.CS_CONNECTED;
			}
		}
		else
		{
			// inCall
			if (state == CallItem.CS_IDLE)
				return;
			state = CallItem.CS_CONNECTED;
		}

		callMgr.SendCallStateToClient(this);
	}

	public void OnIdle(JourItem inJourItem)
	{
		if (callMgr == null) return;
		Log.v("#CtiApp", "CallItem::OnIdle number=" + this.number);

		state = CallItem.CS_IDLE;

		// Cancelling both timers stops a pending OnConnected or OnIdle from running after the call
		// has ended.
		StartTimer_OnConnected(0);
		StartTimer_OnIdle(0);

		if (inJourItem != null)
		{
			// take over the journal data
			this.jourID = inJourItem.jourID;
			this.date = inJourItem.date;
			this.duration = inJourItem.duration;
			this.type = inJourItem.type;
			this.simID = inJourItem.simID;
		}

		if (callMgr != null)
		{
			callMgr.SendCallStateToClient(this);
			// Removed only after the final state is sent, so the client still receives the onhook
			// state.
			callMgr.remove(this);
		}
	}

	public void OnRinging()
	{
		if (callMgr == null) return;
		state = CallItem.CS_RINGING;
		// OnRinging is the only place that marks a call inbound, so a call that never rang counts
		// as outbound.
		flags |= CF_INBOUND;

		callMgr.SendCallStateToClient(this);
	}

	public void OnOffhook()
	{
		if (callMgr == null) return;
		if (isOutBound())
		{
			// outbound
			if ((flags & CallItem.CF_DROP_CALL) != 0)
			{
				// With CF_DROP_CALL the state stays unchanged and nothing is sent to the client.
				// Instead a drop command to ctiService is scheduled after 500 ms.
				callMgr.ctiService.TimerMessage(500, Message.obtain(null, CtiService.MSG_CTI_URL_CMD, CtiAppProt.CTI_CMD_DROP, 0, this));
			}
			else
			{
				state = CallItem.CS_PROCEEDING;
				// autoConnSec is in seconds: 5 arms a 5000 ms timer, and 0 arms none, leaving the
				// call in proceeding.
				StartTimer_OnConnected(callMgr.autoConnSec * 1000);
				callMgr.SendCallStateToClient(this);
			}
		}
		else
		{
			// inbound
			StartTimer_OnConnected(1000);
		}

	}

}
