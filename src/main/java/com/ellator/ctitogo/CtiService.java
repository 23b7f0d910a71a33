/*
 * Runs the app's long-lived background service, which keeps one static instance and owns the call,
 * journal, info and message managers plus an HTTPS and a Bluetooth command server. onCreate
 * registers a preference listener and calls OnCreate on every component, and onStartCommand puts
 * the service in the foreground and schedules a start message 600 ms later. That message runs
 * LoadConfig, which rereads preferences only when they changed and then restarts the listeners and
 * the HTTPS server. All messages go through OnSyncMessage, either directly, posted to the handler,
 * delayed, or on a new thread; call commands are handled here and the rest go to the bound
 * activity. srvFlags records lifecycle progress as bits.
 */
package com.ellator.ctitogo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.ellator.ctitogo.ui.main.CallItem;
import com.ellator.ctitogo.ui.main.CallMgr;
import com.ellator.ctitogo.ui.main.InfoList;
import com.ellator.ctitogo.ui.main.JourMgr;
import com.ellator.ctitogo.ui.main.MsgList;

public class CtiService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final int MSG_INFO_ITEM_CLICK = 1012;
    public static final int MSG_LOAD_CFG_THREAD = 1007;
    public static final int MSG_CALLLOG_CHANGED = 1009;
    public static final int MSG_JOUR_UPDATE = 1001;
    public static final int MSG_INFO_UPDATE = 1002;
    public static final int MSG_CTI_MSG = 1000;

    public static final String CHANNEL_ID = "CtiServiceChannel";
    public static final int MSG_START_APP_TIMER = 1006;
    public static final int MSG_START_SRV_TIMER = 1005;
    public static final int MSG_CTI_URL_ANSWER = 1004;
    public static final int MSG_CTI_URL_CMD = 1003;
    public static final int MSG_CTI_EVENT_RES = 1008;

    public static final int MY_PERMISSIONS_REQUEST = 1;
    /**
     * Bit values held in srvFlags; each lifecycle step ORs its bit in, so the steps can be tested
     * independently.
     */
    public static final int SRVF_PREFS_CHANGED = 1;
    public static final int SRVF_SRV_CREATED = 2;
    public static final int SRVF_SRV_STARTED = 4;
    public static final int SRVF_SRV_LOADED = 8;

    /**
     * The three bits are distinct, so the sum equals their OR: 2+4+8 = 14. onDestroy clears
     * exactly these bits and leaves SRVF_PREFS_CHANGED alone.
     */
    public static final int SRVF_SRV_READY = SRVF_SRV_CREATED+SRVF_SRV_STARTED+SRVF_SRV_LOADED;

    /**
     * Set by the constructor and cleared in onDestroy; the static accessors below read it instead
     * of binding.
     */
    public static CtiService myInst = null;
    /**
     * Replaced with the current time as a string on every onCreate, so each service instance gets
     * a new value.
     */
    public static String sessionID = "";
    /**
     * Returns the instance when it is non-null; GetInstPing always returns true, so in effect only
     * the null check decides, and a NullPointerException is swallowed into a null result.
     */
    public static CtiService GetInst() {
        try {
            if (myInst != null && myInst.GetInstPing())
                return myInst;
        }
        catch (NullPointerException ignore) {}
        return null;
    }
    /**
     * Returns the instance only after onStartCommand has set SRVF_SRV_STARTED; a service that is
     * only created or bound yields null.
     */
    public static CtiService GetRunningSrv() {
        CtiService inst = GetInst();
        if (inst == null)
            return null;
        if ((inst.srvFlags & SRVF_SRV_STARTED) == SRVF_SRV_STARTED)
            return inst;
        return null;
    }
    /**
     * Ready here means started and also having an attached activity, which onUnbind and onDestroy
     * clear.
     */
    public static boolean IsSrvReady() {
        CtiService inst = GetInst();
        if (inst == null)
            return false;
        if ((inst.srvFlags & SRVF_SRV_STARTED) != SRVF_SRV_STARTED)
            return false;
        return inst.mainActivity != null;
    }

    /**
     * Uses the HTTPS server while it reports a connection and otherwise the Bluetooth server; the
     * result is always 0.
     */
    public int SendActionUrl(String actName, String serialNumber, String phone) {
        if (httpSrv.isConnected()) {
            httpSrv.SendActionUrl(actName, serialNumber, phone);
        } else {
            blthSrv.SendActionUrl(actName, serialNumber, phone);
        }
        return 0;
    }

    /**
     * The static instance is published here, before onCreate has initialised prefs or the
     * components.
     */
    public CtiService() {
        myInst = this;
        srvFlags = 0;
    }

    /**
     * Default port, replaced by LoadConfig from the string preference pref_key_tcp_port.
     */
    public int serverPort = 4451;
    public String serverUsername = "";
    public String serverPassword = "";

    public MainActivity mainActivity = null;

    public int srvFlags = 0;
    private final IBinder mBinder = new MyBinder();

    public CallMgr callMgr = new CallMgr();
    public JourMgr jourMgr = new JourMgr();
    public Handler srvTimer = new Handler();
    public InfoList infoList = new InfoList();
    public MsgList msgList = new MsgList();
    public CtiHttpsServer httpSrv = new CtiHttpsServer();
    public CtiBlueThServer blthSrv = new CtiBlueThServer();

    public SharedPreferences prefs = null;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        srvFlags |= SRVF_PREFS_CHANGED;
        Log.v("#CtiApp", "srv onSharedPreferenceChanged str="+key);
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26 on; older versions skip this step and use
        // the builder's channel id unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "CTI Service Channel",
                    NotificationManager.IMPORTANCE_NONE
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Null values and a missing prefs are ignored. commit writes synchronously, and because this
     * service is registered as listener, a changed value also sets SRVF_PREFS_CHANGED.
     */
    public void SetPref_Str(String key, String str) {
        if (prefs == null) return;
        if (str == null) return;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(key, str);
        ed.commit();
    }
    public void SetPref_Int(String key, int iVal) {
        if (prefs == null) return;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(key, iVal);
        ed.commit();
    }

    /**
     * Restarts the telephony and call log listeners and the Bluetooth server; LoadConfig calls it
     * on every pass, not only after permission changes.
     */
    public void OnPermissionsChanged() {
        callMgr.StartTapiListener();
        jourMgr.StartCallLogListener();
        blthSrv.StartSrv();
    }

    @Override
    public void onCreate() {
        // prefs is fetched and the listener registered before the components' OnCreate, and
        // SRVF_PREFS_CHANGED is set so the first LoadConfig reads every setting.
        super.onCreate();
        Log.v("#CtiApp", "srv onCreate");
        sessionID = String.valueOf(AppUtil.GetCurrTime());
        mainActivity = null;
        srvFlags |= SRVF_PREFS_CHANGED;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        infoList.OnCreate(this);
        msgList.OnCreate(this);
        callMgr.OnCreate(this);
        jourMgr.OnCreate(this);
        httpSrv.OnCreate(this);
        blthSrv.OnCreate(this);

        srvFlags |= SRVF_SRV_CREATED;
    }
    public void LoadConfig() {
        // The flag is cleared before the settings are read, so a preference change during the load
        // sets it again and is picked up next time.
        if (prefs != null && (srvFlags & SRVF_PREFS_CHANGED) > 0) {
            srvFlags &= ~SRVF_PREFS_CHANGED;
            callMgr.OnLoad();
            jourMgr.OnLoad();
            callMgr.autoConnSec = prefs.getInt("pref_key_auto_conn_sec", 15);
            Log.v("#CtiApp", "GetConfigParams autoConnSec="+callMgr.autoConnSec);
            serverUsername = prefs.getString("pref_key_username", "admin");
            serverPassword = prefs.getString("pref_key_password", "admin");
            // The port is stored as a string and parsed by AppUtil.StrToInt, with 4451 passed as
            // the second argument.
            int newPort = AppUtil.StrToInt(prefs.getString("pref_key_tcp_port", "4451"), 4451);
            Log.v("#CtiApp", "GetConfigParams phonePort="+newPort);
            // Example: the stored port changes from 4451 to 5000; serverPort becomes 5000, the old
            // server is closed here, and StartSrv(5000) below opens it on the new port.
            if (serverPort != newPort) {
                serverPort = newPort;
                httpSrv.CloseSrv();
            }

            int jourMaxDays = prefs.getInt("pref_key_max_jour_days", 100);
            Log.v("#CtiApp", "GetConfigParams jourMgr.maxDays="+jourMaxDays);
            // needReload is raised only when the limit actually differs, so an unchanged value
            // does not force a journal reload.
            if (jourMgr.maxDays != jourMaxDays) {
                jourMgr.maxDays = jourMaxDays;
                jourMgr.needReload = true;
            }

            blthSrv.SetEnable(prefs.getBoolean("pref_key_use_blt_srv", true));
            httpSrv.SetEnable(prefs.getBoolean("pref_key_use_tcp_srv", true));

            CheckConfigParams();
        }
        // These run whether or not settings changed, so every start-timer pass restarts the
        // listeners and the HTTPS server; SRVF_SRV_LOADED is set even when prefs is null.
        OnPermissionsChanged();
        httpSrv.StartSrv(serverPort);
        srvFlags |= SRVF_SRV_LOADED;
    }


    @Override
    public IBinder onBind(Intent intent) {
        Log.v("#CtiApp", "srv onBind mainActivity="+mainActivity);
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.v("#CtiApp", "srv onRebind mainActivity="+mainActivity);
        StartTimer_StartSrv();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v("#CtiApp", "srv onUnbind mainActivity="+mainActivity);
        if (mainActivity != null) {
            mainActivity = null;
        }
        StartTimer_StopSelf();
        return true;
    }

    /**
     * Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK, hence the flag
     * when no activity is attached.
     */
    public void StartAppInForeground() {
        Log.v("#CtiApp", "srv StartAppInForeground mainActivity="+mainActivity);
        if (mainActivity != null)
            mainActivity.BringAppToFront();
        else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Cases that break are forwarded to the attached activity after local handling; cases that
     * return skip it. So MSG_START_SRV_TIMER and MSG_CALLLOG_CHANGED reach the activity, while
     * MSG_LOAD_CFG_THREAD and MSG_CTI_EVENT_RES do not. The result is always 0.
     */
    public long OnSyncMessage(Message msg) {
        switch (msg.what) {
            case MSG_START_SRV_TIMER: {
                Log.v("#CtiApp", "srv::MSG_START_SRV_TIMER");
                LoadConfig();
                break;
            }

            case MSG_CALLLOG_CHANGED:
                Log.v("#CtiApp", "srv::MSG_CALLLOG_CHANGED");
                break;

            case MSG_LOAD_CFG_THREAD:
                Log.v("#CtiApp", "srv::MSG_LOAD_CFG_THREAD");
                return 0;

            case MSG_CTI_EVENT_RES:
                Log.v("#CtiSrv", "srv::MSG_CTI_EVENT_RES" + " resID=" + msg.arg1 +" res="+msg.arg2);
                return 0;

            case MSG_CTI_URL_CMD:
                // For this message arg1 carries the client's command: dial makes a call,
                // dialPrepare stores the message and raises the app, drop and answer act on the
                // call. Any other arg1 falls through to the activity.
                switch (msg.arg1) {
                    case CtiAppProt.CTI_CMD_DIAL:
                        callMgr.MakeCall((CallItem)msg.obj);
                        return 0;
                    case CtiAppProt.CTI_CMD_DIAL_PREPARE:
                        msgList.AddMsg(msg);
                        StartAppInForeground();
                        return 0;
                    case CtiAppProt.CTI_CMD_DROP:
                        callMgr.DropCall((CallItem)msg.obj);
                        return 0;
                    case CtiAppProt.CTI_CMD_ANSWER:
                        callMgr.AnswerCall((CallItem)msg.obj);
                        return 0;
                    default:break;
                }
                break;
        }
        if (mainActivity != null) {
            mainActivity.OnServiceMsg(msg);
        }
        return 0;
    }

    /**
     * Runs the message later on srvTimer's looper, which the no-argument Handler takes from the
     * thread that constructed the service.
     */
    public long PostMessage(Message msg) {
        srvTimer.post(new Runnable() {
            @Override
            public void run() {
                OnSyncMessage(msg);
            }
        });
        return 0;
    }
    public long TimerMessage(long ms, Message msg) {
        srvTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                OnSyncMessage(msg);
            }
        }, ms);
        return 0;
    }

    /**
     * Runs the message on a new thread, so the handlers here and the activity callback execute off
     * the handler's thread.
     */
    public long ThreadMessage(Message msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                OnSyncMessage(msg);
            }
        }).start();
        return 0;
    }
    /**
     * Handles the message on the caller's thread before returning.
     */
    public long SendMessage(Message msg) {
        return OnSyncMessage(msg);
    }

    public Runnable timerStartSrv = new Runnable() {
        @Override
        public void run() {
            SendMessage(Message.obtain(null, MSG_START_SRV_TIMER, 0, 0, null));
        }
    };

    public Runnable timerSrvStopSelf = new Runnable() {
        @Override
        public void run() {
            CheckSrvStopSelf();
        }
    };

    public Runnable timerSrvSave = new Runnable() {
        @Override
        public void run() {
            OnSave();
        }
    };

    /**
     * Removing the pending run first makes repeated calls within 600 ms collapse into one start
     * pass.
     */
    public void StartTimer_StartSrv() {
        srvTimer.removeCallbacks(timerStartSrv);
        srvTimer.postDelayed(timerStartSrv, 600);
    }

    /**
     * Repeated unbinds restart the 4-second wait instead of queuing several checks.
     */
    public void StartTimer_StopSelf() {
        srvTimer.removeCallbacks(timerSrvStopSelf);
        srvTimer.postDelayed(timerSrvStopSelf, 4000);
    }

    /**
     * Debounced save: with calls at 0, 2 and 4 seconds, OnSave runs once, at 14 seconds.
     */
    public void StartTimer_Save() {
        srvTimer.removeCallbacks(timerSrvSave);
        srvTimer.postDelayed(timerSrvSave, 10000);
    }

    /**
     * Stops the service only when no activity is attached and the background preference is false;
     * its default of true keeps the service running.
     */
    public void CheckSrvStopSelf() {
        Log.v("#CtiApp", "CtiService::::CheckSrvStopSelf");
        if (mainActivity == null && prefs != null) {
            if (!prefs.getBoolean("pref_key_run_srv_bkgr", true)) {
                stopSelf();
            }
        }
    }

    public void OnSave() {
        jourMgr.OnSave();
        callMgr.OnSave();
    }

    @Override
    public void onDestroy() {
        // Servers are closed before saving. Clearing srvTimer drops any pending start, stop-check
        // or save runnable, and clearing myInst makes GetInst return null from now on.
        Log.v("#CtiApp", "srv onDestroy");
        httpSrv.CloseSrv();
        blthSrv.CloseSrv();
        blthSrv.RegisterReceiver(false);
        OnSave();
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener( this );

        srvTimer.removeCallbacksAndMessages(null);

        jourMgr.OnDestroy();
        callMgr.OnDestroy();
        mainActivity = null;
        myInst = null;
        srvFlags &= ~SRVF_SRV_READY;
        super.onDestroy();
    }

    public void CheckConfigParams() {}

    private boolean GetInstPing() {return true;}
    public void onAppDestroy() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("#CtiApp", "srv onStartCommand");
        createNotificationChannel();
        Log.v("#CtiApp", "srv onStartCommand > createNotificationChannel");
        Intent notificationIntent = new Intent(this, MainActivity.class);
        int pendingFlags = PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, pendingFlags);
        Log.v("#CtiApp", "srv onStartCommand > createNotificationChannel2");
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(intent.getStringExtra("inputExtra"))
                .setSmallIcon(R.drawable.ic_cti_notify_icon)
                .setContentIntent(pendingIntent)
                .build();
        Log.v("#CtiApp", "srv onStartCommand > startForeground0");
        startForeground(1, notification);
        Log.v("#CtiApp", "srv onStartCommand > startForeground1");
        StartTimer_StartSrv();
        srvFlags |= SRVF_SRV_STARTED;
        return Service.START_NOT_STICKY;
    }

    /**
     * Lets local clients that bind obtain this service object through getService.
     */
    public class MyBinder extends Binder {
        CtiService getService() {
            return CtiService.this;
        }
    }
}
