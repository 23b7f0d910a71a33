/*
 * Holds the state shared by the Bluetooth and TLS servers: the server state, the enable flag, the
 * port, and an info item whose text setState keeps in step with the state. isDeviceReady picks the
 * off text for SRVS_NONE; here it always returns true, and a subclass can override it.
 */
package com.ellator.ctitogo;

import android.util.Log;

import com.ellator.ctitogo.ui.main.InfoItem;

public class CtiConnServerBase {
    public static final int SRVS_NONE = 0;
    public static final int SRVS_LISTEN = 1;
    public static final int SRVS_CONNECTING = 2;
    public static final int SRVS_CONNECTED = 3;

    public CtiService ctiService = null;

    public InfoItem stateInfo = null;
    public int srvState = SRVS_NONE;
    public int srvFlags = 0;
    public int srvPort = 0;

    public static final int SRVF_ENABLED =1;

    /**
     * Each change rewrites the info text and refreshes the list. SRVS_CONNECTING matches no case,
     * so the old text stays. Before stateInfo is set, only srvState changes.
     */
    public synchronized void setState(int newState) {
        srvState = newState;

        if(stateInfo!=null) {
            switch (newState){
                case SRVS_LISTEN:
                    stateInfo.text =ctiService.getString(R.string.srv_state_wait);
                    break;
                case SRVS_CONNECTED:
                    stateInfo.text =ctiService.getString(R.string.srv_state_conn);
                    break;
                case SRVS_NONE:
                    stateInfo.text =isDeviceReady()?
                            ctiService.getString(R.string.srv_state_off) :
                            ctiService.getString(R.string.srv_state_dev_off);
                    break;
            }

            ctiService.infoList.InfoListUpdate();
        }
    }

    public synchronized int getState() {
        return srvState;
    }

    public synchronized boolean isConnected(){
        return getState()==SRVS_CONNECTED;
    }

    public boolean isDeviceReady(){
        Log.v("#CtiSrv","isDeviceReady Base");
        return true;
    }
}
