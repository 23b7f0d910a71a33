/*
 * Tests the call journal under Robolectric: rows enter the call log through the content resolver,
 * and the tests then read the journal tab's list, drive its row menu and dialogs, feed states to
 * the phone listener, and query the CTI server as a TLS client on port 4451. AddCallLog idles the
 * host after each insert, so the next assertion sees the change. Menu items always point at list
 * position 0, the newest row.
 */
package com.ellator.ctitogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ellator.ctitogo.host.AppHost;
import com.ellator.ctitogo.ui.main.CallItem;
import com.ellator.ctitogo.ui.main.JourTab;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class JourTest extends AppTestBase {
    /**
     * Call-log dates are in milliseconds: an hour is 3,600,000 and DAY is 86,400,000.
     */
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    private void AddCallLog(String number, String name, long date, int type, long duration) {
        AddCallLog(number, name, date, type, duration, null);
    }

    /**
     * Duration is in seconds. Account is stored as the phone account ID;
     * CallStateEventsReachClient sets it to the second SIM's ICCID so the onhook event can name
     * that SIM. The five-argument form passes null.
     */
    private void AddCallLog(String number, String name, long date, int type, long duration, String account) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.PHONE_ACCOUNT_ID, account);
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.CACHED_NAME, name);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DURATION, duration);
        context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        // The idle step lets the journal react to the insert before the caller asserts.
        AppHost.Idle(0);
    }

    /**
     * Builds the row view anew, with no view to recycle, and reads one TextView; a missing id
     * throws instead of giving empty text.
     */
    private static String RowText(ListView list, int position, int viewId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    @Test
    public void JournalTabListsRecentCallsNewestFirst() {
        long now = System.currentTimeMillis();
        // The name is cached before row 222 exists; that row has no logged name, so it must show
        // "Cache Name".
        host.srv.get().jourMgr.AddNameCache("222", "Cache Name");
        AddCallLog("111", "Log Name", now - 2 * DAY, CallLog.Calls.INCOMING_TYPE, 65);
        AddCallLog("222", null, now - HOUR, CallLog.Calls.OUTGOING_TYPE, 0);
        AddCallLog("333", "Too Old", now - 200 * DAY, CallLog.Calls.INCOMING_TYPE, 10);

        ListView list = host.app.get().tabJour.jourView;
        // The 200-day-old call falls outside the journal, leaving two rows.
        assertEquals(2, list.getAdapter().getCount());
        // Rows are newest first, so row 0 is the call from an hour ago; durations print as
        // H:MM:SS, so 65 s gives 0:01:05.
        assertEquals("Cache Name 222 0:00:00", RowText(list, 0, R.id.name) + " " + RowText(list, 0, R.id.number) + " " + RowText(list, 0, R.id.duration));
        assertEquals("Log Name 111 0:01:05", RowText(list, 1, R.id.name) + " " + RowText(list, 1, R.id.number) + " " + RowText(list, 1, R.id.duration));
        // The expected row time is built from the same instant with the same pattern and the
        // default time zone.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(now - HOUR)), RowText(list, 0, R.id.time));
        ImageView type = list.getAdapter().getView(1, null, list).findViewById(R.id.type);
        assertEquals(R.mipmap.cs_1, shadowOf(type.getDrawable()).getCreatedFromResId());
    }

    /**
     * The menu info names adapter position 0 with ID 0 and no view, and the jour_menu group marks
     * the item as a journal row command.
     */
    private static RoboMenuItem RowMenuItem(int itemId) {
        RoboMenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        };
        item.setGroupId(R.id.jour_menu);
        return item;
    }

    /**
     * With text, fills the dialog's input, the first child of the AppCompat custom panel, and then
     * presses OK; null only confirms, as for delete.
     */
    private static void AnswerDialog(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.Idle(0);
    }

    @Test
    public void JournalRowMenuDialsSendsEditsAndDeletes() {
        AddCallLog("0301234567", "Log Name", System.currentTimeMillis() - HOUR, CallLog.Calls.INCOMING_TYPE, 30);
        MainActivity activity = host.app.get();
        JourTab tab = activity.tabJour;
        CtiService srv = host.srv.get();

        // Dial places a tel: call through TelecomManager; Send copies the number into the dial tab
        // after an idle.
        tab.onContextItemSelected(RowMenuItem(JourTab.CMD_JOUR_DIAL));
        assertEquals("tel:0301234567", shadowOf(context.getSystemService(TelecomManager.class)).getOnlyOutgoingCall().address.toString());
        tab.onContextItemSelected(RowMenuItem(JourTab.CMD_JOUR_SEND));
        AppHost.Idle(0);
        assertEquals("0301234567", ((EditText) activity.tabDial.getView().findViewById(R.id.editNumber)).getText().toString());

        // an emptied name leaves the cache, a new one is kept in name_cache.json
        tab.onContextItemSelected(RowMenuItem(JourTab.CMD_JOUR_EDIT));
        AnswerDialog("");
        assertNull(srv.jourMgr.nameList.GetNameByNum("0301234567"));
        tab.onContextItemSelected(RowMenuItem(JourTab.CMD_JOUR_EDIT));
        AnswerDialog("Bob Smith");
        // Ten idle seconds pass before the cache file is expected on disk.
        AppHost.Idle(10000);
        assertTrue(context.getFileStreamPath("name_cache.json").exists());

        tab.onContextItemSelected(RowMenuItem(JourTab.CMD_JOUR_DELETE));
        AnswerDialog(null);
        // Delete removes the row from the provider and, after the change, from the list.
        try (Cursor rows = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        assertEquals(0, tab.jourView.getAdapter().getCount());

        // a restarted service reads the name cache back
        host.srv.destroy();
        // A new service replaces the destroyed one; OnLoad is called directly to read
        // name_cache.json back.
        ServiceController<CtiService> restarted = Robolectric.buildService(CtiService.class).create();
        restarted.get().jourMgr.OnLoad();
        assertEquals("Bob Smith", restarted.get().jourMgr.nameList.GetNameByNum("0301234567"));
        restarted.destroy();
    }

    @Test
    public void CallStateEventsReachClient() throws Exception {
        CtiClient client = CtiClient.Tls(4451);
        client.Send(CtiClient.LOGIN);
        PhoneStateListener phone = shadowOf(context.getSystemService(TelephonyManager.class)).getListener();
        // two SIMs; the app can't read the first one's ICCID
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setIccId("").setDisplayName("Work").setCarrierName("Telco").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setIccId("8949002").setDisplayName("Home").setCarrierName("Telco").buildSubscriptionInfo());
        // This runs after the two subscriptions are set, so the call manager knows both SIMs,
        // including SIM 1 with its empty ICCID.
        host.srv.get().callMgr.ReadSimInfo();

        // outgoing: proceeding, connected after pref_key_auto_conn_sec, onhook with the journal's duration
        String callID = new JSONObject(client.Send("cmd=dial&number=0301234567&name=Bob").split("\n")[1]).getString("callid");
        AppHost.Idle(0);
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "0301234567");
        assertTrue(client.Read("POST /cti?event=callState&state=proceeding&number=0301234567&outbound=1&name=Bob").contains("&callid=" + callID));
        // The call is still proceeding 14,900 ms after off-hook; 100 ms more, 15 s in all, brings
        // connected.
        AppHost.Idle(14900);
        assertEquals(CallItem.CS_PROCEEDING, host.srv.get().callMgr.GetCallBycallID(callID).state);
        AppHost.Idle(100);
        client.Read("POST /cti?event=callState&state=connected&number=0301234567");
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "0301234567");
        // The log row supplies the onhook data: 42 s becomes duration=42, and account 8949002
        // matches SIM 2, Home.
        AddCallLog("0301234567", null, System.currentTimeMillis(), CallLog.Calls.OUTGOING_TYPE, 42, "8949002");
        assertTrue(client.Read("POST /cti?event=callState&state=onhook&number=0301234567").contains("&duration=42&simID=2&simName=Home"));

        // incoming, from abroad: incoming on ringing, connected when answered, onhook when idle
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "+4940998877");
        // The plus sign is URL-encoded as %2B; outbound=0 marks the call as incoming.
        client.Read("POST /cti?event=callState&state=incoming&number=%2B4940998877&outbound=0");
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "+4940998877");
        AppHost.Idle(1000);
        client.Read("POST /cti?event=callState&state=connected&number=%2B4940998877&outbound=0");
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "+4940998877");
        AppHost.Idle(3000);
        // No log row is added for this call, so its duration is 0.
        assertTrue(client.Read("POST /cti?event=callState&state=onhook&number=%2B4940998877&outbound=0").contains("&duration=0"));
        client.Close();
    }

    @Test
    public void JournalRequestsSendEntriesInRange() throws Exception {
        // Truncates now to whole seconds and goes back an hour. For example, 1,700,000,123,456 ms
        // gives 1,699,996,523,000, so base/1000 is exact and the second-based bounds hit the rows'
        // dates.
        long base = (System.currentTimeMillis() / 1000 - 3600) * 1000;
        AddCallLog("111", "Ann", base, CallLog.Calls.INCOMING_TYPE, 5);
        AddCallLog("222", "Bob", base + 60000, CallLog.Calls.OUTGOING_TYPE, 6);
        AddCallLog("333", "Cid", base + 120000, CallLog.Calls.MISSED_TYPE, 0);
        CtiClient client = CtiClient.Tls(4451);
        client.Send(CtiClient.LOGIN);

        // The range from base+60 s to base+120 s takes Bob and Cid but not Ann, so both bounds
        // count. The reply is only OK; the data follows as a POST with the same reqID.
        assertTrue(client.Send("cmd=jourGetData&reqID=7&from=" + (base / 1000 + 60) + "&to=" + (base / 1000 + 120)).contains("\"OK\""));
        JSONObject jour = new JSONObject(client.Read("POST /cti?cmd=jourGetData&reqID=7").split("\n")[1]);
        assertEquals(2, jour.getInt("Count"));
        JSONArray entries = jour.getJSONArray("JourData");
        // Newest first: Cid, a missed call, is sent with CallLog type value 3 and duration 0.
        assertEquals("333 Cid 0 3", entries.getJSONObject(0).getString("Number") + " " + entries.getJSONObject(0).getString("Name") + " "
                + entries.getJSONObject(0).getInt("Duration") + " " + entries.getJSONObject(0).getInt("Type"));
        // Dates go out in seconds.
        assertEquals(base / 1000 + 60, entries.getJSONObject(1).getLong("Date"));

        client.Send("cmd=jourGetInfo&reqID=8&count=1");
        JSONObject info = new JSONObject(client.Read("POST /cti?cmd=jourGetInfo&reqID=8").split("\n")[1]);
        assertEquals(1, info.getInt("Count"));
        // With count=1, the info reply carries a Count but no entries.
        assertFalse(info.has("JourData"));
        client.Close();
    }
}
