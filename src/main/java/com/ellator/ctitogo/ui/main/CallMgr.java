/*
 * Tracks phone calls as CallItem objects and connects them to the platform telephony services. A
 * PhoneStateListener registered by StartTapiListener turns ringing, off-hook and idle events into
 * new or updated items. MakeCall places outgoing calls through TelecomManager after adding the
 * item. SendCallStateToClient reports a call's state to the client as an event query string
 * through the service. OnCreate must run first, since it fetches the telephony and telecom
 * managers and reads the SIM list; OnDestroy unregisters the listener and drops all pending
 * callTimer work.
 */
package com.ellator.ctitogo.ui.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.ellator.ctitogo.AppUtil;
import com.ellator.ctitogo.CtiService;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the calls as a raw list. Index 0 is the current call (GetCurrCall), and AddCall inserts
 * there, so older calls move to the higher indexes.
 */
public class CallMgr extends CtiMgrBase {
    /**
     * 5000 ms: the most a call's time and its journal entry's time may differ, and the delay
     * before the follow-up zombie sweep that StartTimer_ClearZombieCalls schedules.
     */
    public final static int CALL_TIME_DIFF = 5000;

    public int autoConnSec = 10;
    /**
     * Refreshed by ReadSimInfo at creation and before each GetDevInfoJSON; SendCallStateToClient
     * looks up an idle call's SIM here by ID.
     */
    public SimList simList = new SimList();

    //--------------------------------------------------------------------------
    // Calls
    private TelephonyManager telephonyManager = null;
    private TelecomManager telecomManager = null;
    /**
     * Stays null until StartTapiListener registers successfully, and is reset by StopTapiListener,
     * so the pair can be called repeatedly without registering twice.
     */
    private PhoneStateListener callStateListener = null;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the manager; it runs the delayed zombie sweep, and OnDestroy removes all of its pending
     * callbacks and messages.
     */
    public Handler callTimer = new Handler();

    //--------------------------------------------------------------------------
    @Override
    public void OnCreate(CtiService ctiService) {
        super.OnCreate(ctiService);
        // Both system services are fetched once here; every later telephony call checks them for
        // null and does nothing if a service was unavailable.
        telephonyManager = (TelephonyManager) ctiService.getSystemService(Context.TELEPHONY_SERVICE);
        telecomManager = (TelecomManager) ctiService.getSystemService(Context.TELECOM_SERVICE);
        ReadSimInfo();
     }

    @Override
    public void OnLoad() {
        Log.v("#CtiApp", "callMgr OnLoad");
    }

    @Override
    public void OnSave() {
    }

    @Override
    public void OnDestroy() {
        Log.v("#CtiApp","callMgr onDestroy");
        StopTapiListener();
        // Passing null removes every pending callback and message on callTimer, including a
        // scheduled zombie sweep, so no sweep runs after destruction.
        callTimer.removeCallbacksAndMessages(null);
    }

    //----------------------------------------------------------
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @SuppressLint("MissingPermission")
    public void ReadSimInfo() {
        simList.ReadSimInfo(ctiService);
     }

    //----------------------------------------------------------
    public JSONObject GetDevInfoJSON() {
        // Re-reads the SIMs first so the JSON reflects the current cards rather than the state at
        // OnCreate.
        ReadSimInfo();
        JSONObject jObj = new JSONObject();
        // Builds
        // {"SimCount":n,"DefSimID":id,"SimInfo":[{Slot,ID,CarrierName,DisplayName,Number,IccID},…]};
        // if a put throws, the stack trace is printed and the partly filled object is still
        // returned.
        try {
            JSONArray simArr = new JSONArray();
            for (SimItem simItem : simList) {
                JSONObject simObj = new JSONObject();
                simObj.put("Slot", simItem.simSlot);
                simObj.put("ID", simItem.simID);
                simObj.put("CarrierName", simItem.getCarrName());
                simObj.put("DisplayName", simItem.getDispName());
                simObj.put("Number", simItem.getNumber());
                simObj.put("IccID", simItem.getIccID());
                simArr.put(simObj);
            }
            jObj.put("SimCount", simList.simCount);
            jObj.put("DefSimID", simList.defSimId);
            jObj.put("SimInfo", simArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;
    }

    //----------------------------------------------------------
    public CallItem AddCall(CallItem callitem) {
        // A null argument creates an empty item, which the telephony listener then fills through
        // InitCall.
        if (callitem == null) {
            callitem = new CallItem();
        }
        callitem.callMgr = this;
        // Inserting at index 0 makes this item the current call and shifts all others up by one.
        add(0, callitem);
        return callitem;
    }

    public void ClearZombieCalls() {
        // Removal goes through the iterator so the list can shrink during the walk without a
        // ConcurrentModificationException.
        Iterator<CallItem> itr = this.iterator();
        while (itr.hasNext()) {
            CallItem callItem = itr.next();
            if (callItem.IsZombie()) {
                itr.remove();
            }
        }
    }

    public void StartTimer_ClearZombieCalls() {
        ClearZombieCalls();
        // Cancelling first keeps at most one delayed sweep pending: calls at 0 s and 3 s give a
        // single delayed sweep at 8 s, not two.
        callTimer.removeCallbacks(timerOnIdleZombieCalls);
        callTimer.postDelayed(timerOnIdleZombieCalls, CALL_TIME_DIFF);
    }

    /**
     * A single shared Runnable instance is needed so removeCallbacks can find and cancel the
     * pending sweep.
     */
    public Runnable timerOnIdleZombieCalls = new Runnable() {
        public void run() {
            ClearZombieCalls();
        }
    };

    public CallItem GetCurrCall() {
        // Returns null on an empty list; otherwise the most recently added item.
        return (this.size() > 0) ? (CallItem) this.get(0) : null;
    }

    public CallItem GetCallBycallID(String _callID) {
        for (CallItem item : (Iterable<CallItem>) this) {
            // Items without a callID are skipped, and a null argument never matches because
            // equals(null) is false.
            if ((item.callID != null) && item.callID.equals(_callID)) {
                return item;
            }
        }
        return null;
   }

    public CallItem GetCallByNumber(String _number) {
        for (CallItem item : (Iterable<CallItem>) this) {
            // The first match in list order wins, so with two calls for the same number the newer
            // one is returned.
            if (item.getNumber().equals(_number)) {
                return item;
            }
        }
        return null;
    }

    public CallItem GetCallByJourItem(JourItem jourItem) {
        // A null journal entry returns null without walking the list; matching itself is left to
        // CallItem.IsCallByJourItem, newest item first.
        if (jourItem == null) {
            return null;
        }
        for (CallItem callItem : (Iterable<CallItem>) this) {
            // Idle items are skipped.
            if ((callItem.state != CallItem.CS_IDLE) && callItem.IsCallByJourItem(jourItem)) {
                return callItem;
            }
        }
        return null;
    }

    public int GetCallsCount() {
        return this.size();
    }

    public void ProcessIdleCallsByJour(JourItem jourItem) {
        // jourItem must not be null, because its number is read for this log line before
        // GetCallByJourItem checks it.
        Log.v("#CtiApp","ProcessIdleCallsByJour number=" + jourItem.number);
        CallItem callItem = GetCallByJourItem(jourItem);
        if (callItem != null) {
            callItem.OnIdle(jourItem);
        }
   }
   //------------------------------------------------------------
    @SuppressLint("MissingPermission")
    public void StartTapiListener() {
        // Returns silently when a listener is already registered, a manager is missing or
        // READ_PHONE_STATE is not granted. callStateListener stays null, so a later call can
        // register once permission is given.
        if (callStateListener != null) {
            return;
        }
        if (telephonyManager == null) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(ctiService, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        callStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String number) {
                // The number is replaced by an empty string so GetCallByNumber and InitCall always
                // receive a string.
                if (number == null) number = "";
                Log.v("#CtiApp", "CallStateChanged state=" + state + " number=" + number);
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                    {
                        CallItem callItem = GetCallByNumber(number);
                        if (callItem != null) {
                            // Delay idle handling by 3s
                            callItem.StartTimer_OnIdle(3000);
                        }
                    } break;
                    case TelephonyManager.CALL_STATE_RINGING:
                    {
                        // Every ringing event creates a new item at index 0; it is not matched
                        // against existing items.
                        CallItem callItem = AddCall(null);
                        callItem.InitCall(number);
                        callItem.OnRinging();
                    }
                    break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    {
                        // An outgoing call added by MakeCall or an incoming one added on ringing
                        // is reused when its number matches. Only if none matches is a fresh item
                        // created, and it is then initialised the same way.
                        CallItem callItem = GetCallByNumber(number);
                        if (callItem == null) {
                            callItem = AddCall(null);
                        }
                        callItem.InitCall(number);
                        callItem.OnOffhook();
                    }
                    break;
                }
            }
        };
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void StopTapiListener() {
        if (telephonyManager != null) {
            if (callStateListener != null) {
                telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
                callStateListener = null;
            }
        }
    }

    public void SendCallStateToClient(CallItem callItem) {
        // A null item sends nothing.
        if (callItem == null) return;

        // Number and name are URL-encoded, e.g.
        // "event=callState&state=…&number=%2B49…&outbound=1&name=…".
        String eventUrl = String.format("event=callState&state=%s&number=%s&outbound=%d&name=%s",
                callItem.GetCallStateStr(),
                AppUtil.EncUrlParam(callItem.getNumber()),
                callItem.isOutBound() ? 1 : 0,
                AppUtil.EncUrlParam(callItem.getName()));
        if (callItem.callID != null) {
            // The callID is appended as is, without URL encoding.
            eventUrl += String.format("&callid=%s", callItem.callID);
        }
        // Only idle calls report the duration and, if the SIM is known, its ID and encoded display
        // name.
        if (callItem.state == CallItem.CS_IDLE) {
            eventUrl += String.format("&duration=%d", callItem.duration);

            SimItem simItem = simList.GetSimItemByID(callItem.getSimID());
            if (simItem != null) {
                eventUrl += String.format("&simID=%d&simName=%s", simItem.simID, AppUtil.EncUrlParam(simItem.getDispName()));
            }
        }
        Log.v("#CtiApp", "onCallStateChanged=" + eventUrl);
        // The finished query string is handed to the service with null for its other two
        // arguments.
        ctiService.SendActionUrl(eventUrl, null, null);
    }

    @SuppressLint("MissingPermission")
    public int MakeCall(CallItem callItem) {
        // Returns 0 without side effects for a missing item or a null or empty number; 1 means the
        // call was handed to TelecomManager.
        if ((callItem == null) || (callItem.number == null) || callItem.number.isEmpty()) return 0;

        // The name is cached before the telecom and permission checks, so it is stored even when 0
        // is returned below.
        ctiService.jourMgr.AddNameCache(callItem.getNumber(), callItem.getName());

        Log.v("#CtiApp", "MakeCall number=" + callItem.getNumber() + " name=" + callItem.getName());

        if (telecomManager == null) {
            return 0;
        }
        if (ActivityCompat.checkSelfPermission(ctiService, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return 0;
        }
        // The URI uses the raw number field, not getNumber().
        Uri uri = Uri.fromParts("tel", callItem.number, null);
        Bundle bundle = new Bundle();
        bundle.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, true);//start with speakerphone

        // The sweep runs before the new item is added; the delayed sweep runs 5 s later.
        StartTimer_ClearZombieCalls();
        // Added before placeCall so an OFFHOOK event reporting the same number finds this item
        // through GetCallByNumber instead of creating a second one.
        AddCall(callItem);
        telecomManager.placeCall(uri, bundle);
        Log.v("#CtiApp", "MakeCall OK");
        return 1;
    }

    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.O)
    public void AnswerCall(CallItem callItem) {
        Log.v("#CtiApp", "AnswerCall");
        // acceptRingingCall acts on whatever call the system has ringing; below API 26 this method
        // only logs.
        if (telecomManager == null) return;
        if (ActivityCompat.checkSelfPermission(ctiService, android.Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            telecomManager.acceptRingingCall();
            Log.v("#CtiApp", "AnswerCall OK");
        }
    }


    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.P)
    public void DropCall(CallItem callItem) {
        Log.v("#CtiApp", "DropCall callItem=" + callItem);
        // The drop flag is set before the checks, so the item is marked even when endCall cannot
        // be called because the manager is missing, permission is not granted or the API level is
        // below 28.
        if (callItem != null) {
            callItem.flags |= CallItem.CF_DROP_CALL;
        }
        if (telecomManager == null) return;
        if (ActivityCompat.checkSelfPermission(ctiService, android.Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            telecomManager.endCall();
            Log.v("#CtiApp", "DropCall OK");
        }
    }
}
