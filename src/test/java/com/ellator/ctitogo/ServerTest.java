/*
 * Runs the CTI server through its clients. A TLS client on port 4451 logs in, dials, drops,
 * answers and prepares calls, reads device info, and competes with a second client. A Bluetooth
 * client connects through Robolectric's socket shadows, and settings changes are applied by
 * rebinding the service. CountingTelecom, installed for every test by @Config, counts endCall and
 * acceptRingingCall. Several tests poll server state with Thread.sleep in 20 ms steps, up to five
 * seconds, before idling the host and checking the info lines.
 */
package com.ellator.ctitogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.ellator.ctitogo.host.AppHost;
import com.ellator.ctitogo.ui.main.CallItem;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerTest.CountingTelecom.class)
public class ServerTest extends AppTestBase {

    /**
     * Robolectric's TelecomManager ignores endCall and acceptRingingCall; this one counts them.
     */
    @Implements(TelecomManager.class)
    public static class CountingTelecom extends ShadowTelecomManager {
        /**
         * Static counters; DialDropAndAnswerReachTelecom zeroes both before counting.
         */
        static int ended = 0;
        static int accepted = 0;

        @Implementation
        public boolean endCall() {
            ended++;
            // Reports the call as ended.
            return true;
        }

        @Implementation
        protected void acceptRingingCall() {
            accepted++;
        }
    }

    /**
     * Returns what follows the first newline, the body after the status line; with no newline,
     * indexOf gives -1 and the whole message is returned.
     */
    private static String Body(String msg) {
        return msg.substring(msg.indexOf('\n') + 1);
    }

    @Test
    public void LoginRulesAndUnknownCommand() throws Exception {
        CtiClient client = CtiClient.Tls(4451);
        // A wrong password gets this exact error body, and nothing further is expected on that
        // connection.
        assertEquals("{\"result\":\"Error\",\"info\":\"Passord Error\"}", Body(client.Send("cmd=login&username=admin&pwd=wrong")));
        assertNull(client.Read(""));

        client = CtiClient.Tls(4451);
        JSONObject answer = new JSONObject(Body(client.Send(CtiClient.LOGIN)));
        assertEquals("OK", answer.getString("result"));
        // The login reply carries the protocol version from CtiAppProt.
        assertEquals(CtiAppProt.APP_PROT_VERSION, answer.getString("protVersion"));
        assertEquals("Command unknown", new JSONObject(Body(client.Send("cmd=transfer"))).getString("info"));
        // the client's own ping is answered, and a bare percent sign costs only its parameter
        assertEquals("Pong", new JSONObject(Body(client.Send("cmd=ping"))).getString("info"));
        assertEquals("OK", new JSONObject(Body(client.Send("cmd=dialPrepare&number=0301234567&name=50%off"))).getString("result"));
        client.Close();

        client = CtiClient.Tls(4451);
        // A new connection can log in with the current session ID instead of a password.
        assertEquals("OK", new JSONObject(Body(client.Send("cmd=login&sid=" + CtiService.sessionID))).getString("result"));
        client.Close();
    }

    @Test
    public void OneClientAtATimeUntilItLeaves() throws Exception {
        CtiService srv = host.srv.get();
        CtiClient first = CtiClient.Tls(4451);
        first.Send(CtiClient.LOGIN);

        // the first client still answers the ping: the second is turned away
        CtiClient second = CtiClient.Tls(4451);
        // The server pings the logged-in client, which answers with a 4-byte Pong body.
        assertTrue(first.Read("POST /cti?cmd=ping").length() > 0);
        first.Write("HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\nPong");
        try {
            // The second client may get no reply or a broken connection; both count as turned
            // away.
            assertNull(second.Send(CtiClient.LOGIN));
        } catch (IOException turnedAway) {
        }

        // the end of the first client's stream ends its connection
        first.Close();
        // Waits up to 250 × 20 ms, five seconds, for the server to return to listening.
        for (int i = 0; i < 250 && srv.httpSrv.getState() != CtiConnServerBase.SRVS_LISTEN; i++) Thread.sleep(20);
        assertEquals(CtiConnServerBase.SRVS_LISTEN, srv.httpSrv.getState());
        AppHost.Idle(0);
        assertTrue(host.InfoLines().contains("TCP server: Waiting for a client"));

        CtiClient third = CtiClient.Tls(4451);
        assertTrue(third.Send(CtiClient.LOGIN).contains("\"OK\""));
        third.Close();
    }

    @Test
    public void DialDropAndAnswerReachTelecom() throws Exception {
        CountingTelecom.ended = CountingTelecom.accepted = 0;
        CtiClient client = CtiClient.Tls(4451);
        client.Send(CtiClient.LOGIN);
        // %20 in the name is decoded, so the call is named "Bob Smith".
        String callID = new JSONObject(Body(client.Send("cmd=dial&number=0301234567&name=Bob%20Smith"))).getString("callid");
        AppHost.Idle(0);
        ShadowTelecomManager telecom = shadowOf(context.getSystemService(TelecomManager.class));
        assertEquals("tel:0301234567", telecom.getOnlyOutgoingCall().address.toString());
        CallItem call = host.srv.get().callMgr.GetCallBycallID(callID);
        assertEquals("Bob Smith", call.name);

        client.Send("cmd=drop&callid=" + callID);
        client.Send("cmd=answer&callid=" + callID);
        AppHost.Idle(0);
        // Drop sets CF_DROP_CALL on the call and ends it once through TelecomManager; answer
        // accepts the ringing call once.
        assertEquals(CallItem.CF_DROP_CALL, call.flags & CallItem.CF_DROP_CALL);
        assertEquals(1, CountingTelecom.ended);
        assertEquals(1, CountingTelecom.accepted);
        client.Close();
    }

    @Test
    public void DialPrepareFillsDialTab() throws Exception {
        EditText number = host.app.get().tabDial.getView().findViewById(R.id.editNumber);
        EditText name = host.app.get().tabDial.getView().findViewById(R.id.editName);
        CtiClient client = CtiClient.Tls(4451);
        client.Send(CtiClient.LOGIN);
        client.Send("cmd=dialPrepare&number=0301234567&name=Bob");
        AppHost.Idle(0);
        assertEquals("0301234567 Bob", number.getText() + " " + name.getText());
        // Reads the UTF-8 bytes back as ISO-8859-1, one char per byte, so length() is the byte
        // count that Content-Length needs: 17 chars make 18 bytes, since ü takes two.
        String body = new String("{\"name\":\"J\u00fcrgen\"}".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        client.Write("POST /cti?cmd=dialPrepare&number=0301234567 HTTP/1.1\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
        client.Read("HTTP/1.1 200 OK");
        AppHost.Idle(0);
        // The name comes only in the body, so it must have been decoded as UTF-8.
        assertEquals("J\u00fcrgen", name.getText().toString());

        // with direct dial off, dial only prepares
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_call_direct_dial", false).commit();
        // With direct dial off, the reply has no callid, the fields are filled, and no outgoing
        // call is placed.
        assertFalse(client.Send("cmd=dial&number=040998877&name=Ann").contains("callid"));
        AppHost.Idle(0);
        assertEquals("040998877 Ann", number.getText() + " " + name.getText());
        assertTrue(shadowOf(context.getSystemService(TelecomManager.class)).getAllOutgoingCalls().isEmpty());
        client.Close();
    }

    @Test
    public void DevGetInfoListsSims() throws Exception {
        ShadowSubscriptionManager subscriptions = shadowOf(context.getSystemService(SubscriptionManager.class));
        subscriptions.setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                        .setIccId("8949001").setDisplayName("Work").setCarrierName("Telco").setNumber("0151111").buildSubscriptionInfo(),
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1)
                        .setIccId("8949002").setDisplayName("Home").setCarrierName("Telco").setNumber("0152222").buildSubscriptionInfo());
        // Subscription 2 is the default, which devGetInfo reports as DefSimID.
        ShadowSubscriptionManager.setDefaultSubscriptionId(2);
        CtiClient client = CtiClient.Tls(4451);
        client.Send(CtiClient.LOGIN);
        JSONObject devInfo = new JSONObject(Body(client.Send("cmd=devGetInfo"))).getJSONObject("devInfo");
        assertEquals(2, devInfo.getInt("SimCount"));
        assertEquals(2, devInfo.getInt("DefSimID"));
        JSONArray sims = devInfo.getJSONArray("SimInfo");
        assertEquals("1 0 Work 0151111 8949001", sims.getJSONObject(0).getInt("ID") + " " + sims.getJSONObject(0).getInt("Slot") + " "
                + sims.getJSONObject(0).getString("DisplayName") + " " + sims.getJSONObject(0).getString("Number") + " "
                + sims.getJSONObject(0).getString("IccID"));
        assertEquals("Home", sims.getJSONObject(1).getString("DisplayName"));
        client.Close();
    }

    @Test
    public void BluetoothServerSpeaksProtocolAndStopsWithAdapter() throws Exception {
        CtiBlueThServer blthSrv = host.srv.get().blthSrv;
        BluetoothServerSocket serverSocket = null;
        // The accept thread opens its server socket by itself, so the private acceptThr.srvSocket
        // field is read through reflection for up to five seconds.
        for (int i = 0; i < 250 && serverSocket == null; i++) {
            Thread.sleep(20);
            serverSocket = ReflectionHelpers.getField(ReflectionHelpers.getField(blthSrv, "acceptThr"), "srvSocket");
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothSocket socket = shadowOf(serverSocket).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
        ShadowBluetoothSocket shadowSocket = shadowOf(socket);
        // deviceConnected yields a connected socket. The client is wired to its shadow streams, so
        // it reads what the server writes and writes what the server reads.
        CtiClient client = new CtiClient(shadowSocket.getOutputStreamSink(), shadowSocket.getInputStreamFeeder());
        assertTrue(client.Send(CtiClient.LOGIN).contains("\"protVersion\""));
        assertEquals(CtiConnServerBase.SRVS_CONNECTED, blthSrv.getState());

        adapter.disable();
        // The test sends the adapter's STATE_OFF broadcast itself after disabling it; the server
        // must then drop to SRVS_NONE.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        AppHost.Idle(0);
        assertEquals(CtiConnServerBase.SRVS_NONE, blthSrv.getState());
        assertTrue(host.InfoLines().contains("Bluetooth server: Device off"));
    }

    @Test
    public void SettingsReloadRebindsPortAndStopsServer() throws Exception {
        // Connecting once shows that the server listens on 4451 before the port changes.
        CtiClient.Tls(4451).Close();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_tcp_port", "4452").commit();
        // the app comes back from the settings and binds again; while another program holds the
        // port, the server is off, and it listens at the next load once the port is free
        try (ServerSocket held = new ServerSocket(4452)) {
            host.srv.rebind();
            AppHost.Idle(1000);
            // Waits up to five seconds for the failed bind to leave the server in SRVS_NONE.
            for (int i = 0; i < 250 && host.srv.get().httpSrv.getState() != CtiConnServerBase.SRVS_NONE; i++) Thread.sleep(20);
            AppHost.Idle(0);
            assertTrue(host.InfoLines().contains("TCP server: Server off"));
        }
        host.srv.rebind();
        AppHost.Idle(1000);
        CtiClient client = CtiClient.Tls(4452);
        assertTrue(client.Send(CtiClient.LOGIN).contains("\"OK\""));
        client.Close();
        // The old port must now refuse connections; reaching it fails the test.
        try {
            CtiClient.Tls(4451);
            throw new AssertionError("the old port still listens");
        } catch (ConnectException expected) {
        }

        // With the TCP server switched off, a rebind leaves it off.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_use_tcp_srv", false).commit();
        host.srv.rebind();
        AppHost.Idle(1000);
        assertTrue(host.InfoLines().contains("TCP server: Server off"));
    }

    @Test
    public void ServiceStopsInBackgroundOnlyWhenSet() {
        // the app leaves; Android then unbinds the service
        host.app.pause().stop();
        host.srv.unbind();
        // With the default background setting, five idle seconds after the unbind leave the
        // service running.
        AppHost.Idle(5000);
        assertFalse(shadowOf(host.srv.get()).isStoppedBySelf());

        host.app.start();
        host.srv.rebind();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_run_srv_bkgr", false).commit();
        host.app.stop();
        host.srv.unbind();
        // With background running off, the service is still up at 3,900 ms and has stopped itself
        // by 4,100 ms after the unbind.
        AppHost.Idle(3900);
        assertFalse(shadowOf(host.srv.get()).isStoppedBySelf());
        AppHost.Idle(200);
        assertTrue(shadowOf(host.srv.get()).isStoppedBySelf());
    }
}
