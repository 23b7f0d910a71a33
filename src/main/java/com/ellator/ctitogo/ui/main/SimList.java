/*
 * Keeps a cached list of the device's active SIM subscriptions as SimItem records, read from
 * Android's SubscriptionManager. ReadSimInfo fills the list and the counters, at most once every
 * five minutes after a successful read. The lookups and the CSV export only see what the last read
 * stored. GetCleanSimIDStr turns a string that contains an ICCID into that SIM's subscription ID,
 * and GetSimItemByIDStr resolves such an ID back to its record.
 */
package com.ellator.ctitogo.ui.main;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.ellator.ctitogo.AppUtil;
import com.ellator.ctitogo.CtiService;

import java.util.ArrayList;

public class SimList extends ArrayList<SimItem> {
    public int defSimId = 0;
    public  int simCount = 0;
    /**
     * Time of the last successful read, in the units of AppUtil.GetCurrTime (divided by 1000 to
     * compare against 300 seconds); it stays 0 after a failed read, so the next call reads again.
     */
    public long lastTime = 0;

    public void ReadSimInfo(CtiService csrv) {
        int i;
        long currTime;
        SubscriptionInfo sinf;

        currTime = AppUtil.GetCurrTime();
        // SIM info is re-read at most every 5 minutes
        if (((currTime - lastTime) / 1000) < 300) return;
        // The list is cleared before the permission check, so without permission the list stays
        // empty.
        ClearSimInfos();
        if (ActivityCompat.checkSelfPermission(csrv, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SubscriptionManager sm = (SubscriptionManager)csrv.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (sm == null) return;
            simCount = sm.getActiveSubscriptionInfoCount();
            // The default subscription ID is stored even when no SIM is active.
            defSimId = SubscriptionManager.getDefaultSubscriptionId();
            if (simCount < 1) return;
            for(i = 0; i < simCount; i++) {
                sinf = sm.getActiveSubscriptionInfoList().get(i);
                if (sinf != null) {
                    SimItem sitem = new SimItem();
                    sitem.simIdx = i;
                    sitem.simSlot = sinf.getSimSlotIndex();
                    sitem.simID = sinf.getSubscriptionId();
                    sitem.simIccID = sinf.getIccId();
                    sitem.simNumber = sinf.getNumber();
                    sitem.simDispName = sinf.getDisplayName().toString();
                    sitem.simCarrName = sinf.getCarrierName().toString();
                    add(sitem);
                }
            }
            lastTime = currTime;
        }
    }

    public void ClearSimInfos() {
        clear();
        simCount = 0;
        defSimId = 0;
        lastTime = 0;
    }

    public String GetSimInfoCsv() {
        String s = "Slot;Name;DisplayName;Number;IccID;SimID\r\n";
        for (SimItem sim : this) {
            // Each row uses semicolons and ends in CRLF, with fields in the header's order.
            s += String.format("%d;%s;%s;%s;%s;%d\r\n",
                    sim.simSlot, sim.simCarrName, sim.simDispName,
                    sim.simNumber, sim.simIccID, sim.simID);
        }
        return s;
    }

    public String GetCleanSimIDStr(String usid) {
        if (usid == null) return "";
        if (usid.isEmpty()) return "";
        // Strings of four characters or fewer are returned as they are without matching, e.g. "2"
        // stays "2".
        if (usid.length() <= 4) return usid;
        for (SimItem sim : this) {
            // The first SIM whose ICCID occurs anywhere in usid wins, and its subscription ID is
            // returned as a decimal string. A SIM whose ICCID can't be read matches nothing.
            if (!TextUtils.isEmpty(sim.simIccID) && usid.contains(sim.simIccID)) {
                return String.format("%d", sim.simID);
            }
        }
        // If no ICCID matches, the input is returned unchanged.
        return usid;
    }

    public SimItem GetSimItemByID(int id) {
        // IDs below 1 are rejected, so the -1 fallback for a non-numeric string finds nothing.
        if (id < 1) return null;
        for (SimItem sim : this) {
            if (sim.simID == id) {
                return sim;
            }
        }
        return null;
    }

    public SimItem GetSimItemByIDStr(String ids) {
        if (ids == null) return null;
        if (ids.isEmpty()) return null;
        return GetSimItemByID(AppUtil.StrToInt(ids, -1));
    }
}
