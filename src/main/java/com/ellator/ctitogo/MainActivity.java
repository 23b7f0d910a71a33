/*
 * Hosts the three tabs and links them to CtiService. onStart starts the service in the foreground
 * and binds it; the connection callback stores the service statically, gives it this activity and
 * passes it, or null on disconnect, to each existing tab. The service reaches back through
 * OnServiceMsg, which moves to the UI thread to refresh the Info or Journal tab, and through its
 * queued dial messages, which PostShowDialPrepare drains into the Dial tab. Permissions missing at
 * creation are requested, and the answer is passed on to the service.
 */
package com.ellator.ctitogo;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.ellator.ctitogo.ui.main.AboutActivity;
import com.ellator.ctitogo.ui.main.CallItem;
import com.ellator.ctitogo.ui.main.DialTab;
import com.ellator.ctitogo.ui.main.InfoTab;
import com.ellator.ctitogo.ui.main.JourTab;
import com.ellator.ctitogo.ui.main.SectionsPagerAdapter;
import com.ellator.ctitogo.ui.main.SettingsActivity;

import java.util.ArrayList;

/**
 * The app's start: the Dial, Journal and Info tabs in a ViewPager. CtiService is started in the
 * foreground and bound while the activity is visible; the bound service is handed to the tabs.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Checked one by one in RequestPermissions; only the ones not yet granted are asked for, so
     * with all granted no request is made.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.BLUETOOTH_CONNECT};

    /**
     * Static so code without a reference to the activity can reach it; onDestroy clears it only
     * while it still points to that same instance, since a newer activity may have replaced it.
     */
    private static MainActivity myInst = null;
    /**
     * Set on connect and cleared only in onServiceDisconnected; unbindService does not call that,
     * so after onStop the field still holds the service.
     */
    public static CtiService ctiService = null;

    /**
     * The tab fields stay null until the pager builds each tab; every use in this class checks for
     * null first.
     */
    public DialTab tabDial = null;
    public JourTab tabJour = null;
    public InfoTab tabInfo = null;
    public int appFlags = 0;

    private ViewPager viewPager = null;

    public static MainActivity GetInst() {
        return myInst;
    }

    public static CtiService GetSrv() {
        return ctiService;
    }

    private final ServiceConnection srvConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.v("#CtiApp", "app onServiceConnected");
            // The cast to MyBinder holds only because the service is bound in the same process and
            // returns its own binder.
            ctiService = ((CtiService.MyBinder) binder).getService();
            // The service gets the activity before the tabs get the service, and the queued dial
            // messages are drained last, after OnServiceBind has reached the Dial tab.
            ctiService.mainActivity = MainActivity.this;
            OnServiceBind(ctiService);
            PostShowDialPrepare();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.v("#CtiApp", "app onServiceDisconnected");
            ctiService = null;
            // Tabs get null so they can stop actions that need the service; AppTest sees the Dial
            // button disabled this way.
            OnServiceBind(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs call GetInst() in their constructors, also when super.onCreate restores them.
        myInst = this;
        super.onCreate(savedInstanceState);
        Log.v("#CtiApp", "app onCreate");
        setContentView(R.layout.activity_main);
        viewPager = findViewById(R.id.view_pager);
        // All three tabs stay built, so the service's messages always reach them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        // Runs on every creation; once everything is granted, a recreation asks for nothing.
        RequestPermissions();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent srvIntent = new Intent(this, CtiService.class);
        srvIntent.putExtra("inputExtra", getString(R.string.srv_notify_text));
        // ContextCompat picks startForegroundService on Android 8 and later and startService
        // before; the inputExtra text is what the service shows in its notification.
        ContextCompat.startForegroundService(this, srvIntent);
        // A second intent with no extra; BIND_AUTO_CREATE creates the service if the start has not
        // done so yet, and onStop undoes this bind, so binding follows the visible lifetime.
        bindService(new Intent(this, CtiService.class), srvConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // Unbinding before super.onStop pairs it with the bind made after super.onStart.
        unbindService(srvConnection);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The service learns the activity is going away while the static references are still set.
        if (ctiService != null) ctiService.onAppDestroy();
        if (myInst == this) myInst = null;
        super.onDestroy();
    }

    /**
     * Called with null on disconnect; each tab that exists gets the same value.
     */
    public void OnServiceBind(CtiService srv) {
        if (tabDial != null) tabDial.OnServiceBind(srv);
        if (tabJour != null) tabJour.OnServiceBind(srv);
        if (tabInfo != null) tabInfo.OnServiceBind(srv);
    }

    public void RequestPermissions() {
        ArrayList<String> missing = new ArrayList<>();
        for (String perm : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
                missing.add(perm);
        }
        // With nothing missing no dialog appears and onRequestPermissionsResult is not called for
        // this code.
        if (!missing.isEmpty())
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), CtiService.MY_PERMISSIONS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any answer with this code, granted or not, is passed to the service; an answer arriving
        // while no service is bound is dropped.
        if (requestCode == CtiService.MY_PERMISSIONS_REQUEST && ctiService != null)
            ctiService.OnPermissionsChanged();
    }

    public void SetSelTab(int tab) {
        if (viewPager != null) viewPager.setCurrentItem(tab);
    }

    public void BringAppToFront() {
        Intent intent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings the running instance forward instead of stacking a new one on
        // top.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        PostShowDialPrepare();
    }

    /**
     * The queued dialPrepare messages go to the Dial tab once the pager has built its views.
     */
    private void PostShowDialPrepare() {
        // Posting to the pager's queue delays the drain until after the current UI work, when the
        // pager has built the Dial tab; if the service or tab is still missing then, the messages
        // stay queued for a later call.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                if (ctiService == null || tabDial == null) return;
                Message msg;
                // GetNextMsg takes each message off the list, so each queued call is shown once.
                while ((msg = ctiService.msgList.GetNextMsg()) != null) {
                    tabDial.SetDialInfo((CallItem) msg.obj, true);
                }
            }
        });
    }

    /**
     * May be called off the UI thread.
     */
    public void OnServiceMsg(Message msg) {
        // Only the code is copied into a final local, so the runnable, which may run later, does
        // not read msg after this returns.
        final int what = msg.what;
        // runOnUiThread runs at once when already on the UI thread and posts otherwise; the tabs'
        // views may only be touched there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Codes other than these two are ignored.
                switch (what) {
                    case CtiService.MSG_INFO_UPDATE:
                        if (tabInfo != null) tabInfo.InfoListUpdate();
                        break;
                    case CtiService.MSG_JOUR_UPDATE:
                        if (tabJour != null) tabJour.JourMgrUpdate();
                        break;
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (id == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }
        // Items not handled here go to the superclass, which returns false for those it does not
        // know.
        return super.onOptionsItemSelected(item);
    }
}
