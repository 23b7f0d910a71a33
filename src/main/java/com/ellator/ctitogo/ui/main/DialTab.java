/*
 * Dial tab fragment with number and name fields and dial and clear buttons. The constructor
 * registers the fragment with MainActivity, and onCreateView binds the views. It then calls
 * OnServiceBind with the static service, so dialing is enabled only while a CallMgr is available.
 * Dial builds a CallItem from the fields and passes it to CallMgr.MakeCall; SetDialInfo fills the
 * fields from a call and can switch to this tab.
 */
package com.ellator.ctitogo.ui.main;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.ellator.ctitogo.AppUtil;
import com.ellator.ctitogo.CtiService;
import com.ellator.ctitogo.MainActivity;
import com.ellator.ctitogo.R;

public class DialTab extends Fragment {
    public MainActivity mainActivity = null;
    public CallMgr callMgr = null;


    private View tabView = null;
    private EditText editNumber = null;
    private EditText editName = null;
    private ImageButton btnDial = null;
    private ImageButton btnClear = null;

    public DialTab() {
        // MainActivity.GetInst() must return the activity by the time the fragment is constructed;
        // each new instance replaces mainActivity.tabDial.
        mainActivity = MainActivity.GetInst();
        mainActivity.tabDial = this;
        Log.v("#CtiApp", "app DialTab::constructor mainActivity=" + mainActivity);
    }

    public static DialTab newInstance() {
        DialTab fragment = new DialTab();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("#CtiApp", "app DialTab::onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("#CtiApp", "app DialTab::onCreateView mainActivity=" + mainActivity);
        tabView = inflater.inflate(R.layout.fragment_dial_tab, container, false);

        editName = tabView.findViewById(R.id.editName);
        editNumber = tabView.findViewById(R.id.editNumber);
        btnClear = tabView.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(btnOnClickList);
        btnClear.setOnTouchListener(btnOnTouchList);
        btnClear.setHapticFeedbackEnabled(true);

        btnDial = tabView.findViewById(R.id.btnDial);
        btnDial.setOnClickListener(btnOnClickList);
        btnDial.setOnTouchListener(btnOnTouchList);
        btnDial.setHapticFeedbackEnabled(true);
        // Binding here, after the views exist, applies the button state; an earlier OnServiceBind
        // call could not, because SetDialBtnState skips null views.
        OnServiceBind(MainActivity.ctiService);
        // Sets the 0x200 bit of appFlags, as InfoTab.onCreateView also does.
        mainActivity.appFlags |= 0x200;
        return tabView;
    }

    public void OnServiceBind(CtiService ctiService) {
        Log.v("#CtiApp", "app DialTab::OnServiceBind=" + ctiService);
        if (ctiService != null) {
            // A non-null service is assumed to carry its callMgr; a null service disables dialing
            // through SetDialBtnState.
            callMgr = ctiService.callMgr;
        } else {
            callMgr = null;
        }
        SetDialBtnState();
    }
    public void SetDialBtnState() {
        boolean isEnabled = false;
        int btnColorID = R.color.dial_btn_bkgr_off;
        if (callMgr != null) {
            isEnabled = true;
            btnColorID = R.color.dial_btn_bkgr_on;
        }
        // The state is only applied once the views are inflated, and both the dial button and the
        // number field follow callMgr's availability.
        if ((btnDial != null) && (editNumber != null)) {
            btnDial.setBackgroundResource(btnColorID);
            btnDial.setEnabled(isEnabled);
            editNumber.setEnabled(isEnabled);
        }
    }
    public void SetDialInfo(CallItem callItem, boolean showTab) {
        if (showTab) {
            // Tab 0 is selected even when the fields are not yet created; the field update is then
            // skipped.
            mainActivity.SetSelTab(0);
        }
        if ((editNumber != null) && (editName != null)) {
             // A null callItem clears both fields, which is how the clear button empties them.
             editNumber.setText(callItem != null ? callItem.getNumber() : "");
             editName.setText(callItem != null ? callItem.getName() : "");
        }
    }
    public View.OnClickListener btnOnClickList = new View.OnClickListener() {
        public void onClick(View v) {
            Log.v("#CtiApp", "app DialTab::onClick");
            int iActID = v.getId();
            // One listener serves both buttons and dispatches on the clicked view's id; other ids
            // are ignored.
            switch (iActID) {
                case R.id.btnClear:
                    OnClick_BtnClear(v);
                    break;
                case R.id.btnDial:
                    OnClick_BtnDial(v);
                    break;
            }
        }
    };

    public View.OnTouchListener btnOnTouchList = new View.OnTouchListener(){
        public boolean onTouch(View v, MotionEvent event) {
            AppUtil.ShowBtnClickEffect(v, event);
            // Returning false leaves the event unconsumed, so the click listener still fires after
            // the press effect.
            return false;
        }
    };

    public void OnClick_BtnDial(View view) {
        Log.v("#CtiApp", "app DialTab::OnBtnDial");
        AppUtil.SoftKeyboardClose(getActivity());
        if ((callMgr != null) && (editNumber != null) && (editName != null)) {
            CallItem callItem = new CallItem();
            callItem.number = editNumber.getText().toString();
            callItem.name = editName.getText().toString();
            // An empty number makes MakeCall return 0 without placing a call; the result is not
            // checked here.
            callMgr.MakeCall(callItem);
        }
    }
    public void OnClick_BtnClear(View view) {
        Log.v("#CtiApp", "app DialTab::OnBtnDial");
        if ((editNumber != null) && (editName != null)) {
            AppUtil.SoftKeyboardClose(getActivity());
            SetDialInfo(null, false);
       }
    }

}
