/*
 * The app's start on its host. Robolectric plays Android here: this class does the system's and
 * the user's part and no more. It registers the call-log stand-in, turns the Bluetooth adapter
 * on, launches MainActivity, starts and binds the CtiService that the activity asks for, and
 * answers the permission request with Allow. Run() then keeps the main looper in step with real
 * time for -Dctitogo.seconds seconds, printing the Info tab's lines whenever they change:
 *   mvn -q test -Dtest=AppHost -Dctitogo.seconds=300
 * Its name matches no test pattern, so a plain build does not run it.
 */
package com.ellator.ctitogo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CallLog;

import calllog.CallLogProvider;

import com.ellator.ctitogo.CtiService;
import com.ellator.ctitogo.MainActivity;
import com.ellator.ctitogo.ui.main.InfoItem;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public ActivityController<MainActivity> app;
    public ServiceController<CtiService> srv;
    public CallLogProvider callLog;

    public static AppHost Launch() {
        Application context = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost();
        host.callLog = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        BluetoothAdapter.getDefaultAdapter().enable();

        // Android creates the service for the activity's start and bind requests; Robolectric
        // only records them, so the host creates it and hands out its binder.
        host.srv = Robolectric.buildService(CtiService.class).create();
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, CtiService.class), host.srv.get().onBind(null));
        host.app = Robolectric.buildActivity(MainActivity.class).setup();
        host.StartRequestedService();
        Idle(1000);

        // The user answers the permission request with Allow, after the service's first load.
        ShadowActivity.PermissionsRequest request = shadowOf(host.app.get()).getLastRequestedPermission();
        shadowOf(context).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        host.app.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        Idle(100);
        return host;
    }

    /**
     * Runs the service's onStartCommand for each start request the app made since the last call.
     * Robolectric lists bind requests among them too; a start request carries the notification
     * text.
     */
    public void StartRequestedService() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.hasExtra("inputExtra")) srv.withIntent(intent).startCommand(0, 1);
        }
    }

    /**
     * Runs the main looper's tasks due in the next ms milliseconds of its clock.
     */
    public static void Idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public String InfoLines() {
        StringBuilder lines = new StringBuilder();
        MainActivity activity = app.get();
        for (int i = 0; i < activity.tabInfo.infoAdapter.getCount(); i++) {
            InfoItem item = (InfoItem) activity.tabInfo.infoAdapter.getItem(i);
            lines.append(item.getHead()).append(": ").append(item.getText()).append('\n');
        }
        return lines.toString();
    }

    @Test
    public void Run() throws InterruptedException {
        AppHost host = Launch();
        long end = System.currentTimeMillis() + Long.getLong("ctitogo.seconds", 60) * 1000;
        String shown = "";
        while (System.currentTimeMillis() < end) {
            Idle(100);
            String lines = host.InfoLines();
            if (!lines.equals(shown)) {
                System.out.print("--- Info tab\n" + lines);
                System.out.flush();
                shown = lines;
            }
            Thread.sleep(100);
        }
    }
}
