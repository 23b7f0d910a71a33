/*
 * Holds the info messages shown in the info tab, newest at index 0 and capped at 200. AddInfo
 * stamps the time, moves a re-added item to the front, trims the list and posts MSG_INFO_UPDATE to
 * the service. GetCriticalCount and NeedShowInfo report warnings and errors that InfoAdapter has
 * not drawn yet.
 */
package com.ellator.ctitogo.ui.main;

import android.os.Message;

import com.ellator.ctitogo.AppUtil;
import com.ellator.ctitogo.CtiService;

import java.util.Iterator;
import java.util.Objects;

public class InfoList extends CtiMgrBase {
    public static final int INF_ID_UNDEF               = 0;
    public static final int INF_ID_CONN_TO_CLIENT      = 1;
    public static final int INF_BT_DEV_FOUND           = 20;
    public static final int INF_BT_SRV_STATE           = 21;
    public static final int INF_BT_SRV_RECIEIV         = 22;
    public static final int INF_BT_SRV_TRACE           = 23;
    public static final int INF_SIM_INFO               = 24;

    public static final int INF_TYPE_INFO    = 0; // normal information
    public static final int INF_TYPE_HINT    = 1; // hint, advice, low warning
    public static final int INF_TYPE_WARNING = 2;
    public static final int INF_TYPE_ERROR   = 3;

    public static final int INFF_HAS_SHOW    = 1;

    @Override
    public void OnCreate(CtiService ctiService) {
        super.OnCreate(ctiService);
    }

     public void InfoListUpdate() {
        if (ctiService != null) {
            // Posts MSG_INFO_UPDATE carrying this list instead of updating the view directly.
            ctiService.PostMessage(Message.obtain(null, CtiService.MSG_INFO_UPDATE, 0, 0, this));
        }
    }

    /**
     * The type and id come in the order (type, id, …), which SetInfo also uses.
     */
    public InfoItem AddInfo(int type, int id, String head, String text) {
        InfoItem infoItem = new InfoItem();
        infoItem.SetInfo(type, id, head, text);
        AddInfo(infoItem);
        return infoItem;
     }
    public InfoItem AddInfo(InfoItem infoItem) {
        infoItem.time = AppUtil.GetCurrTime();
        // InfoItem does not override equals, so this matches the same instance only; re-adding an
        // item moves it to the front with a fresh time instead of duplicating it.
        if (this.contains(infoItem)) {
            this.remove(infoItem);
        }
        add(0, infoItem);
        // Because new items go to index 0, trimming removes the oldest ones from the end.
        ClearMax(200);
        InfoListUpdate();
        return infoItem;
    }

    public InfoItem GetInfo(int infoID) {
        // The newest item with the id is returned, or null if none has it.
        for(InfoItem infItem : (Iterable<InfoItem>) this) {
            if (infItem.id == infoID) {
                return infItem;
            }
        }
        return null;
    }

    public int GetCriticalCount() {
        int count = 0;
        if (this.size() > 0) {
            for (InfoItem infoItem : (Iterable<InfoItem>) this) {
                // Counts items of type WARNING (2) or ERROR (3) whose INFF_HAS_SHOW bit is still
                // clear; InfoAdapter sets that bit when it draws the row.
                if ((infoItem.type >= InfoList.INF_TYPE_WARNING) && ((infoItem.flags & InfoList.INFF_HAS_SHOW) == 0)) {
                    ++count;
                }
            }
        }
        return count;
    }

    // if need show errors / warnings
    public boolean NeedShowInfo() {
         return GetCriticalCount() > 0;
    }

    public void ClearMax(int maxCount) {
        int size = this.size();
        // Keeps indexes 0 to maxCount-1: with 205 items and maxCount 200, indexes 200 to 204 are
        // removed.
        if (size > maxCount) {
            this.removeRange(maxCount, size);
        }
    }

    public void ClearDouble(String text) {
        if (this.size() > 0) {
            Iterator<InfoItem> itr = this.iterator();
            while (itr.hasNext()) {
                InfoItem item = itr.next();
                // Objects.equals lets a null text match items whose text is null. This removal
                // does not post an update, unlike AddInfo.
                if (Objects.equals(item.text, text)) {
                    itr.remove();
                }
            }
        }
    }

}
