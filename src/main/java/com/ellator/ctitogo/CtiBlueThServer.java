/*
 * Runs a Bluetooth RFCOMM server for the CtiService that serves one client at a time. StartSrv
 * starts an AcceptThread that opens a listening socket and passes each accepted socket to a
 * ConnectedThread, whose CtiAppProt reads incoming data until the link drops. StartSrv, CloseSrv,
 * StartNewConnection, SendActionUrl and ConnectedThread.cancel all lock this object, the same lock
 * setState takes, so the thread references and srvState change together. A broadcast receiver
 * registered in OnCreate calls CloseSrv when the adapter turns off and StartSrv when it turns on.
 * A new client is closed at once while the current link still checks as live.
 */
package com.ellator.ctitogo;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.ellator.ctitogo.ui.main.InfoList;

import java.io.IOException;
import java.util.UUID;

public class CtiBlueThServer extends CtiConnServerBase{
    private static final String SOCKET_NAME = "Cti-Bluetooth-Server";

    /**
     * Clients must look up this same UUID to reach the listening socket, so changing it cuts off
     * every existing client.
     */
    private static final UUID SOCKET_UUID = UUID.fromString("fb46c0e0-afac-11de-8a39-0802200c8a87");

    /**
     * Stays null on a device without Bluetooth; isDeviceReady and GetSrvSocket then report not
     * ready and return no socket.
     */
    public BluetoothAdapter btAdapter = null;

    /**
     * A new AcceptThread is created for each listen, because a Thread can be started only once;
     * CloseSrv and acceptEnded set this to null.
     */
    private AcceptThread acceptThr = null;
    private ConnectedThread connectedThr = null;

    public CtiBlueThServer(){
     }

    public void OnCreate(CtiService svc){
        ctiService = svc;
      	btAdapter = BluetoothAdapter.getDefaultAdapter();
		stateInfo = svc.infoList.AddInfo(InfoList.INF_TYPE_INFO,
				InfoList.INF_BT_SRV_STATE,
				svc.getString(R.string.bt_srv_info_head),"");
        // The text shows server off or device off depending on the adapter.
        setState(SRVS_NONE);

        // Once registered, adapter on and off events restart or close the server without the
        // caller polling; RegisterReceiver(false) undoes this.
        RegisterReceiver(true);
    }

    public synchronized void StartSrv(){
        if(!CheckPermissions())
            return;

        // A disabled server is closed rather than left listening, so calling StartSrv after
        // SetEnable(false) does no harm.
        if((srvFlags & SRVF_ENABLED)==0){
            CloseSrv();
            return;
        }

        // With the adapter off the state stays as it is; the STATE_ON broadcast calls StartSrv
        // again later.
        if(!isDeviceReady()){
            SrvLog(InfoList.INF_BT_SRV_STATE,"is not enabled");
            return;
        }

        // Any state other than SRVS_NONE means a listener or a connection already exists, so
        // repeated calls never start a second AcceptThread.
        if(srvState!=SRVS_NONE)
            return;

        if(connectedThr!=null) {
            connectedThr.cancel();
            connectedThr = null;
        }

        if(acceptThr == null)
            acceptThr = new AcceptThread();

        // The state is set before the thread runs, so a later StartSrv stops at the state check
        // above.
        setState(SRVS_LISTEN);
        acceptThr.start();
    }

    /**
     * Cancelling the connection runs connectionLost, which sets SRVS_LISTEN, so
     * setState(SRVS_NONE) has to come last. acceptThr is set to null here, so when the cancelled
     * accept thread reaches acceptEnded it no longer matches and does not close the server a
     * second time.
     */
    public synchronized void CloseSrv(){
        if(connectedThr!=null) {
            connectedThr.cancel();
            connectedThr = null;
        }
        if(acceptThr!=null) {
            acceptThr.cancel();
            acceptThr = null;
        }
        setState(SRVS_NONE);
    }

    /**
     * Enabling only sets the flag, and listening begins on the next StartSrv; disabling closes the
     * server at once.
     */
    public void SetEnable(boolean enableflag){
        if(enableflag)
            srvFlags|=SRVF_ENABLED;
        else {
            srvFlags&=~SRVF_ENABLED;
            CloseSrv();
        }
    }

    /**
     * From API level S on, a missing BLUETOOTH_CONNECT grant returns false and StartSrv stops
     * there; on older levels a missing BLUETOOTH grant is logged and the method still returns
     * true.
     */
    public boolean CheckPermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (ActivityCompat.checkSelfPermission(ctiService,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.v("#CtiSrv","NO Manifest.permission.BLUETOOTH_CONNECT");
            return false;
        }
        }
        else
        if (ActivityCompat.checkSelfPermission(ctiService,
                Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            Log.v("#CtiSrv","NO Manifest.permission.BLUETOOTH");
        }

        Log.v("#CtiSrv","OK Manifest.permission.BLUETOOTH_CONNECT");
        return true;
    }

    @Override
    public boolean isDeviceReady(){
        Log.v("#CtiSrv","isDeviceReady BT");
        // Overrides the base check, so setState(SRVS_NONE) shows the device-off text while the
        // adapter is missing or disabled.
        return btAdapter!=null && btAdapter.isEnabled();
    }

    public void SrvLog(int type,String msg){
        Log.v("#CtiSrv",msg);
    }

    public boolean CheckConnection(){
        // False when no connection thread exists; the accept loop uses the result to decide
        // whether to turn a new client away.
        return connectedThr!=null? connectedThr.CheckConnection():false;
    }

    /**
     * Runs on the accept thread, and a null socket is ignored. Cancelling the old connection sets
     * SRVS_LISTEN through connectionLost, so SRVS_CONNECTED is set only after the new thread has
     * started.
     */
    public synchronized void StartNewConnection(BluetoothSocket sock){
        if(sock == null)
            return;

        if(connectedThr!=null){
            Log.v("#CtiSrv"," connectedThr.cancel()");
            connectedThr.cancel();
            connectedThr=null;
        }

        connectedThr=new ConnectedThread(sock);
        connectedThr.start();
        Log.v("#CtiSrv"," connectedThr.start()");

        setState(SRVS_CONNECTED);
    }

    private void connectionFailed() {
        setState(SRVS_LISTEN);
        SrvLog(InfoList.INF_BT_SRV_STATE,"connectionFailed");
    }

    /**
     * An accept thread that ends on its own, not through CloseSrv, closes the server, so that the
     * next StartSrv listens again.
     */
    private synchronized void acceptEnded(AcceptThread thr){
        if(acceptThr==thr)
            CloseSrv();
    }

    /**
     * Runs inside ConnectedThread.cancel while this object is locked; the state returns to
     * listening because the accept thread keeps accepting.
     */
    private void connectionLost(){
        setState(SRVS_LISTEN);
        SrvLog(InfoList.INF_BT_SRV_STATE,"connectionLost");
    }

    public void SendActionUrl(String action, String url,String file){
        synchronized (this) {
            // Holding the lock keeps connectedThr from being replaced or cleared during the send;
            // without a connection the call does nothing.
            if (connectedThr != null)
                connectedThr.ctiProt.SendActionUrl(action, url, file);
        }
    }

    /**
     * Owns the listening socket; cancel closes it, which makes a blocked accept throw and ends the
     * loop.
     */
    private class AcceptThread extends Thread {
        private BluetoothServerSocket srvSocket;

        public AcceptThread() {
            srvSocket = null;
        }

        public void run() {
            setName("AcceptThread");

            BluetoothSocket socket ;

            // Closes any socket left from before; normally srvSocket is still null at this point.
            cancel();

            srvSocket=GetSrvSocket();

            // Without a listening socket (adapter off, no permission, or the open failed) the
            // thread ends at once, and acceptEnded returns the state to SRVS_NONE.
            if(srvSocket==null) {
                acceptEnded(this);
                return;
            }

            setState(SRVS_LISTEN);

            while (srvSocket!=null && !Thread.currentThread().isInterrupted()) {
                try {
                    socket=srvSocket.accept();
                    Log.v("#CtiSrv","srvSocket.accept()");

                    // While a live connection exists the new client is closed; otherwise it
                    // replaces any dead connection.
                    if(CheckConnection()){
                        Log.v("#CtiSrv","isConnected() -> socket.close()");
                        socket.close();
                    }
                    else
                        StartNewConnection(socket);

                } catch (IOException e) {
                    // Any IOException ends the loop, including the one raised when cancel closes
                    // the socket.
                    Log.v("#CtiSrv","AcceptThread IOException");
                    break;
                }
            }
            cancel();
            acceptEnded(this);
            Log.v("#CtiSrv","AcceptThread ended");
        }

        public void cancel() {
            if(srvSocket!=null) {
                try{
                    Log.v("#CtiSrv","AcceptThread srvSocket.close()");
                    srvSocket.close();
                } catch (IOException e) { }

                srvSocket=null;
            }
        }
    }

    /**
     * Returns null rather than throwing when the adapter is missing or off, the permission is
     * absent, or opening fails; AcceptThread treats null as no listener.
     */
    public BluetoothServerSocket GetSrvSocket(){
        BluetoothServerSocket tmp = null;
        try {
            if(btAdapter==null || !btAdapter.isEnabled() || !CheckPermissions())
                return null;

            // Publishes a service record under SOCKET_NAME and SOCKET_UUID, so clients find the
            // RFCOMM channel without knowing its number.
            tmp=btAdapter.listenUsingRfcommWithServiceRecord(SOCKET_NAME, SOCKET_UUID);
        } catch (IOException e) {
        } catch (SecurityException e) {
            Log.v("#CtiSrv","GetSrvSocket -> SecurityException");
        }

        return tmp;
    }

    /**
     * Owns one client socket and its CtiAppProt; the protocol object is built in the constructor,
     * so SendActionUrl can use it as soon as connectedThr is assigned.
     */
    private class ConnectedThread extends Thread {
        private BluetoothSocket socket = null;
        public CtiAppProt ctiProt;

        public ConnectedThread(BluetoothSocket s) {
            ctiProt=new CtiAppProt();
            socket = s;

            try {
                ctiProt.Init(ctiService,socket.getInputStream(),socket.getOutputStream());
            } catch (IOException e) {
            }
        }

        public void run() {
            setState(SRVS_CONNECTED);

            // A negative ReadSocket result or an IOException ends the session, and cancel then
            // closes the socket and reports the loss.
            while (!currentThread().isInterrupted() && socket!=null){
                try {
                    if(ctiProt.ReadSocket()<0)
                        break;
                } catch (IOException e) {
                    break;
                }

            }
            cancel();
        }

        /**
         * The null check makes a second cancel do nothing, for example when run ends after
         * StartNewConnection or CloseSrv has already cancelled, so connectionLost fires once per
         * connection.
         */
        public void cancel() {
            synchronized (CtiBlueThServer.this) {
                if(socket==null)
                    return;

                try {
                    Log.v("#CtiSrv","Connection socket.close()");
                    socket.close();
                } catch (IOException e) { }

                socket=null;
                connectionLost();
            }
        }

        public boolean CheckConnection(){
            // Live only when the socket is open and connected and the protocol layer also reports
            // the link as alive.
            return socket!=null && socket.isConnected()? ctiProt.CheckConnection():false;
        }
    }

    private final BroadcastReceiver btReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only ACTION_STATE_CHANGED is registered, so any other action matches no case.
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // The state of the Bluetooth adapter.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    Log.v("#CtiSrv", "ACTION_STATE_CHANGED state=" + state);

                    // We have detected a Bluetooth status change
                    switch (state) {
                        // Only the settled states act; the turning-on and turning-off states match
                        // no case and are ignored.
                        case BluetoothAdapter.STATE_OFF: {
                            CloseSrv();
                            break;
                        }
                        case BluetoothAdapter.STATE_ON: {
                            // StartSrv still requires the enabled flag and the permission, so
                            // turning the adapter on does not start a disabled server.
                            StartSrv();
                            break;
                        }
                    }
            }
        }
    };

    /**
     * A false call must follow an earlier true call, because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    public void RegisterReceiver(boolean reg){
        if(!reg)
            ctiService.unregisterReceiver(btReceiver);
        else {
            Log.v("#CtiSrv", "Bluetooth -> registerReceiver()");
            // Register the BroadcastReceiver for the ACTION_STATE_CHANGED Intent to detect Bluetooth state transition events
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            ctiService.registerReceiver(btReceiver, filter);
        }
    }
}
