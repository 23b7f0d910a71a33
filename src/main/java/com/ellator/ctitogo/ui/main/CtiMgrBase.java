/*
 * Common base for the managers: a raw ArrayList that holds the manager's own items, plus lifecycle
 * hooks. OnCreate stores the service and the other hooks are empty defaults for subclasses to
 * override.
 */
package com.ellator.ctitogo.ui.main;

import android.os.Message;
import android.util.Log;

import com.ellator.ctitogo.CtiService;

import java.util.ArrayList;

public class CtiMgrBase extends ArrayList {
    public CtiService ctiService = null;
    //--------------------------------------------------------------------------
    public void OnCreate(CtiService _ctiService) {
        ctiService = _ctiService;
    }
    public void OnLoad() {
    }

    public void OnSave() {
    }

    public void OnAppMsg(Message msg) {
    }

    public void OnDestroy() {
        Log.v("#CtiApp", "CtiMgrBase onDestroy");
    }
}
