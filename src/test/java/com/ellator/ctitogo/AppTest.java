/*
 * Robolectric tests of the whole app, each on an app that AppTestBase has launched through
 * AppHost, with permissions granted and the service bound. They check the tabs and the foreground
 * notification, a call placed from the Dial tab, the Info tab's rows and its jump on a warning,
 * the settings screens, and the About screen's version handling. Each test acts through views,
 * menus and shadows as a user or the system would, then reads the outcome back from the service,
 * the activity or the shadows.
 */
package com.ellator.ctitogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ellator.ctitogo.host.AppHost;
import com.ellator.ctitogo.ui.main.AboutActivity;
import com.ellator.ctitogo.ui.main.InfoList;
import com.ellator.ctitogo.ui.main.SettingsActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * AppTestBase launches a fresh host before each test and destroys the service after it, so tests
 * share no app state.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest extends AppTestBase {

    /**
     * Checks the start-up state that AppHost's Launch leaves behind, from tabs to listeners.
     */
    @Test
    public void StartShowsTabsAndBindsForegroundService() {
        MainActivity activity = host.app.get();
        PagerAdapter tabs = ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter();
        assertEquals(3, tabs.getCount());
        // Joining the titles lets one assertion check all three and their order.
        assertEquals("Dial Journal Info", tabs.getPageTitle(0) + " " + tabs.getPageTitle(1) + " " + tabs.getPageTitle(2));
        // All three views exist although only the Dial tab shows, because onCreate keeps two
        // off-screen pages built.
        assertNotNull(activity.tabDial.getView());
        assertNotNull(activity.tabJour.getView());
        assertNotNull(activity.tabInfo.getView());

        CtiService srv = host.srv.get();
        // The notification text comes from the start intent's inputExtra, which AppHost passed to
        // the service's onStartCommand.
        Notification notification = shadowOf(srv).getLastForegroundNotification();
        assertEquals("CTI service is running", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Both directions of the link that onServiceConnected sets up.
        assertSame(srv, MainActivity.GetSrv());
        assertSame(activity, srv.mainActivity);

        // asked for the permissions; the answer started the phone-state and call-log listeners
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // containsAll, because only permissions missing at start are asked for and their order
        // does not matter.
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG)));
        // A phone-state listener and a call-log observer are present only after the grant that
        // Launch answered with.
        assertNotNull(shadowOf(context.getSystemService(TelephonyManager.class)).getListener());
        assertFalse(shadowOf(context.getContentResolver()).getContentObservers(CallLog.Calls.CONTENT_URI).isEmpty());
    }

    @Test
    public void DialTabPlacesCallCachesNameAndClears() {
        MainActivity activity = host.app.get();
        View tab = activity.tabDial.getView();
        EditText number = tab.findViewById(R.id.editNumber);
        EditText name = tab.findViewById(R.id.editName);
        View btnDial = tab.findViewById(R.id.btnDial);
        ShadowTelecomManager telecom = shadowOf(context.getSystemService(TelecomManager.class));

        // With an empty number, Dial places no call.
        btnDial.performClick();
        assertTrue(telecom.getAllOutgoingCalls().isEmpty());

        number.setText("0301234567");
        name.setText("Bob Smith");
        btnDial.performClick();
        // getOnlyOutgoingCall fails unless exactly one call was placed.
        ShadowTelecomManager.OutgoingCallRecord call = telecom.getOnlyOutgoingCall();
        assertEquals("tel:0301234567", call.address.toString());
        assertTrue(call.extras.getBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE));
        // Dialing with a name stores it in the journal's name cache under that number.
        assertEquals("Bob Smith", host.srv.get().jourMgr.nameList.GetNameByNum("0301234567"));

        tab.findViewById(R.id.btnClear).performClick();
        // The two fields are joined so one assertion checks that both are empty.
        assertEquals("", number.getText().toString() + name.getText().toString());

        // the service goes away: no dialing
        shadowOf(context).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        assertFalse(btnDial.isEnabled());
    }

    @Test
    public void InfoTabListsServerStatesAndShowsWarnings() {
        MainActivity activity = host.app.get();
        ListView list = activity.tabInfo.infoView;
        // Row 1 is the second server row; getView builds it fresh with no view to recycle.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("TCP server", ((TextView) row.findViewById(R.id.info_head)).getText().toString());
        assertEquals("Waiting for a client", ((TextView) row.findViewById(R.id.info_text)).getText().toString());
        assertEquals(R.mipmap.infotype_info, shadowOf(((ImageView) row.findViewById(R.id.type)).getDrawable()).getCreatedFromResId());
        // An info row gets a faint green background, alpha 20 of 255.
        assertEquals(Color.argb(20, 0, 255, 0), ((ColorDrawable) row.getBackground()).getColor());
        // InfoLines reads the same adapter in order, Bluetooth first and then TCP.
        assertEquals("Bluetooth server: Waiting for a client\nTCP server: Waiting for a client\n", host.InfoLines());

        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(0, pager.getCurrentItem());
        // A warning switches the pager from the Dial tab to the Info tab at index 2, once Idle has
        // run the posted update.
        host.srv.get().infoList.AddInfo(InfoList.INF_TYPE_WARNING, 0, "Test", "a warning");
        AppHost.Idle(100);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void SettingsOpenFromMenuWithSubScreens() {
        MainActivity activity = host.app.get();
        // clickMenuItem goes through onOptionsItemSelected; Robolectric only records the started
        // activity, so the test builds SettingsActivity from that intent.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        FragmentManager fragments = settings.getSupportFragmentManager();
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) fragments.findFragmentById(R.id.settings);
        // The password's summary shows a mask, not the stored value.
        assertEquals("*********", root.findPreference("pref_key_password").getSummary());
        root.findPreference("pref_key_password").performClick();
        // Idle(0) runs the work already due, here showing the password dialog.
        AppHost.Idle(0);
        Dialog password = ShadowDialog.getLatestDialog();
        // Masking with TYPE_MASK_VARIATION isolates the variation bits, which must say password.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, ((EditText) password.findViewById(android.R.id.edit)).getInputType() & InputType.TYPE_MASK_VARIATION);
        password.dismiss();

        // one of the two servers stays on
        SwitchPreferenceCompat bltSrv = root.findPreference("pref_key_use_blt_srv");
        SwitchPreferenceCompat tcpSrv = root.findPreference("pref_key_use_tcp_srv");
        // Clicked in this order, the Bluetooth switch ends on and the TCP switch off.
        bltSrv.performClick();
        tcpSrv.performClick();
        assertTrue(bltSrv.isChecked());
        assertFalse(tcpSrv.isChecked());

        root.findPreference("pref_key_jour_pref").performClick();
        AppHost.Idle(0);
        // The sub-screen replaces the root in the same container, and the activity title follows
        // it.
        PreferenceFragmentCompat sub = (PreferenceFragmentCompat) fragments.findFragmentById(R.id.settings);
        assertTrue(sub instanceof SettingsActivity.JourPrefFrag);
        assertEquals("Journal", settings.getTitle().toString());
        assertNotNull(sub.findPreference("pref_key_max_jour_days"));
    }

    @Test
    public void AboutShowsVersionTellsNewOrCurrentAndOpensDownload() {
        MainActivity activity = host.app.get();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // The shown version is the running app's, 1.0.
        assertEquals("1.0", ((TextView) about.findViewById(R.id.curAppVersion)).getText().toString());
        // ReadAppInfoXml returns the Current attribute of the Version element.
        assertEquals("2.0", about.ReadAppInfoXml("<AppInfo><Version Current=\"2.0\" UrlApk=\"ctitogo.apk\"/></AppInfo>"));

        about.findViewById(R.id.appDownloadBtn).performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The download button opens a browser view on a page ending in /download.htm.
        assertTrue(web.getDataString().endsWith("/download.htm"));

        // a fetched version, kept over a recreation of the screen, is told as new or current
        Bundle state = new Bundle();
        state.putString("newAppVersion", "2.0");
        // 2.0 against the running 1.0 is reported as new; 1.0 itself is reported as current.
        assertEquals("New version: 2.0", NewVersionText(intent, state));
        state.putString("newAppVersion", "1.0");
        assertEquals("This version is current", NewVersionText(intent, state));
    }

    /**
     * Builds a new About screen from the saved state, as a recreation would, and lets posted work
     * run before reading the text.
     */
    private static String NewVersionText(Intent intent, Bundle state) {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup(state).get();
        AppHost.Idle(0);
        return ((TextView) about.findViewById(R.id.newAppVersion)).getText().toString();
    }
}
