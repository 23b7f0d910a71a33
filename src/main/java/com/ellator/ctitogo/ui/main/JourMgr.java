/*
 * Keeps the call log of the last maxDays days in memory, newest first, and reports changes to the
 * service. StartCallLogListener registers a content observer once READ_CALL_LOG is granted; it and
 * the observer both reload through LoadCallLog, which swaps the list contents under this object's
 * lock, hands each new entry to the call manager and posts MSG_JOUR_UPDATE. DelCallLogItem removes
 * one row from the provider and from the list, and GetJourInfoThr reads the list under the same
 * lock on a worker thread to answer a client. The name cache is set up in OnCreate and read and
 * written by OnLoad and OnSave.
 */
package com.ellator.ctitogo.ui.main;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Message;
import android.provider.CallLog;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.ellator.ctitogo.AppUtil;
import com.ellator.ctitogo.CtiAppProt;
import com.ellator.ctitogo.CtiService;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The call journal: the call log of the last maxDays days as JourItems, newest first, with the
 * names of the name cache.
 */
public class JourMgr extends CtiMgrBase {
    /**
     * Days kept; at the initial 0 the cutoff is the current time, so a load finds no past entries.
     */
    public int maxDays = 0;
    /**
     * True until the first load; StartCallLogListener loads only while it is set, later changes
     * arrive through the observer.
     */
    public boolean needReload = true;
    public NameList nameList = new NameList();

    /**
     * Registered at most once per manager and removed in OnDestroy; null means not registered.
     */
    private ContentObserver callLogObserver = null;

    @Override
    public void OnCreate(CtiService ctiService) {
        super.OnCreate(ctiService);
        nameList.NameListInit(ctiService);
    }

    @Override
    public void OnLoad() {
        nameList.NameList_LoadFromFile(ctiService);
    }

    @Override
    public void OnSave() {
        nameList.NameList_SaveToFile(ctiService);
    }

    @Override
    public void OnDestroy() {
        super.OnDestroy();
        if (callLogObserver != null) {
            ctiService.getContentResolver().unregisterContentObserver(callLogObserver);
            callLogObserver = null;
        }
    }

    public void StartCallLogListener() {
        // Without the permission nothing is registered or loaded; a later call after the grant
        // does both.
        if (ActivityCompat.checkSelfPermission(ctiService, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (callLogObserver == null) {
            // The observer is given the service's srvTimer handler, so onChange, and with it each
            // reload, runs on that handler's thread.
            callLogObserver = new ContentObserver(ctiService.srvTimer) {
                @Override
                public void onChange(boolean selfChange) {
                    Log.v("#CtiApp", "JourMgr call log changed");
                    LoadCallLog();
                }
            };
            // notifyForDescendants true also reports changes made to single-row URIs under
            // CONTENT_URI.
            ctiService.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);
        }
        // When a load already ran, a repeated call only makes sure the observer is registered.
        if (needReload) {
            LoadCallLog();
        }
    }

    /**
     * Reads the call log; each entry that was not listed before goes to the call manager, so an
     * ended call's event carries the journal's duration and SIM.
     */
    private void LoadCallLog() {
        // Cleared before the query, so a later StartCallLogListener does not load again.
        needReload = false;
        ArrayList<JourItem> items = new ArrayList<>();
        // The long constant makes the product long, so 30 days gives 30 * 86400000 = 2592000000 ms
        // without int overflow.
        long fromMs = AppUtil.GetCurrTime() - maxDays * 86400000L;
        String[] columns = {CallLog.Calls._ID, CallLog.Calls.DATE, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
                CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.PHONE_ACCOUNT_ID};
        // The cutoff is bound as a selection argument, and DATE DESC gives newest first, which
        // GetJourInfoThr relies on for its range and count.
        try (Cursor cursor = ctiService.getContentResolver().query(CallLog.Calls.CONTENT_URI, columns,
                CallLog.Calls.DATE + ">=?", new String[]{String.valueOf(fromMs)}, CallLog.Calls.DATE + " DESC")) {
            // A null cursor leaves the list empty, and that empty list still replaces the old
            // contents below.
            while (cursor != null && cursor.moveToNext()) {
                JourItem jourItem = new JourItem();
                // Column indexes follow the order of the columns array.
                jourItem.jourID = cursor.getInt(0);
                jourItem.date = cursor.getLong(1);
                jourItem.number = cursor.getString(2);
                String cachedName = nameList.GetNameByNum(jourItem.number);
                // A name from the app's own cache wins over the name the call log cached.
                jourItem.name = (cachedName != null) ? cachedName : cursor.getString(3);
                jourItem.duration = cursor.getLong(4);
                jourItem.type = cursor.getInt(5);
                jourItem.simID = ctiService.callMgr.simList.GetCleanSimIDStr(cursor.getString(6));
                items.add(jourItem);
            }
        }

        // IDs listed before this reload decide which entries are new; on the first load every
        // entry is new.
        HashSet<Integer> oldIDs = new HashSet<>();
        // The swap happens under the lock that DelCallLogItem and GetJourInfoThr also take, so
        // they see either the old or the new contents, not a partly filled list.
        synchronized (this) {
            for (JourItem jourItem : (Iterable<JourItem>) this) oldIDs.add(jourItem.jourID);
            clear();
            addAll(items);
        }
        // The call manager is called after the lock is released, once per new entry, in
        // newest-first order.
        for (JourItem jourItem : items) {
            if (!oldIDs.contains(jourItem.jourID)) ctiService.callMgr.ProcessIdleCallsByJour(jourItem);
        }
        // Posted after the swap, so the Journal tab, refreshed on MSG_JOUR_UPDATE, reads the new
        // contents.
        ctiService.PostMessage(Message.obtain(null, CtiService.MSG_JOUR_UPDATE, 0, 0, this));
    }

    public void AddNameCache(String number, String name) {
        nameList.AddNameItem(number, name);
    }

    public void DelCallLogItem(JourItem jourItem) {
        // Without WRITE_CALL_LOG nothing is deleted and no update is posted.
        if (ActivityCompat.checkSelfPermission(ctiService, Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Deleted by row id; the observer may then reload too, replacing the list once more.
        ctiService.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=?",
                new String[]{String.valueOf(jourItem.jourID)});
        synchronized (this) {
            // Removed from the list as well, so it is right before any reload the deletion
            // triggers.
            remove(jourItem);
        }
        ctiService.PostMessage(Message.obtain(null, CtiService.MSG_JOUR_UPDATE, 0, 0, this));
    }

    /**
     * Sends the client, on its own thread, the entries dated fromMs to toMs (0 leaves that end
     * open), at most count of them (0: all): their number and range, and with withData the
     * entries themselves.
     */
    public void GetJourInfoThr(String reqID, boolean withData, boolean offline, long fromMs, long toMs, int count) {
        // A new thread per request, so the caller does not wait for building or sending the
        // answer.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jObj = new JSONObject();
                try {
                    JSONArray jourArr = new JSONArray();
                    long oldest = 0, newest = 0;
                    synchronized (JourMgr.this) {
                        for (JourItem jourItem : (Iterable<JourItem>) JourMgr.this) {
                            // Both bounds are inclusive: fromMs 1000 and toMs 5000 keep dates 1000
                            // through 5000, and toMs 0 keeps everything from fromMs on.
                            if ((fromMs > 0 && jourItem.date < fromMs) || (toMs > 0 && jourItem.date > toMs)) continue;
                            // The limit counts only entries inside the range; with newest first,
                            // count 10 returns the ten newest of them.
                            if (count > 0 && jourArr.length() >= count) break;
                            // Because of the DESC order, newest is the first match and oldest the
                            // last; both stay 0 when nothing matches.
                            if (newest == 0) newest = jourItem.date;
                            oldest = jourItem.date;
                            JSONObject itemObj = new JSONObject();
                            itemObj.put("ID", jourItem.jourID);
                            // Dates go out in whole seconds: 5999 ms becomes 5.
                            itemObj.put("Date", jourItem.date / 1000);
                            itemObj.put("Number", jourItem.getNumber());
                            itemObj.put("Name", jourItem.getName());
                            itemObj.put("Duration", jourItem.duration);
                            itemObj.put("Type", jourItem.type);
                            itemObj.put("SimID", jourItem.getSimIDStr());
                            jourArr.put(itemObj);
                        }
                    }
                    jObj.put("Count", jourArr.length());
                    jObj.put("From", oldest / 1000);
                    jObj.put("To", newest / 1000);
                    if (withData) jObj.put("JourData", jourArr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The request id is URL-encoded, the command depends on withData, and offline is
                // sent as 1 or 0.
                String params = String.format("cmd=%s&reqID=%s&offline=%d",
                        CtiAppProt.GetCmdStr(withData ? CtiAppProt.CTI_CMD_JOUR_GET_DATA : CtiAppProt.CTI_CMD_JOUR_GET_INFO),
                        AppUtil.EncUrlParam(reqID), offline ? 1 : 0);
                // Sent from this worker thread, not the caller's.
                ctiService.SendActionUrl(params, jObj.toString(), "application/json");
            }
        }).start();
    }
}
