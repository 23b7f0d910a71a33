/*
 * Info tab fragment that lists InfoList entries through InfoAdapter. The constructor registers the
 * fragment with MainActivity, and onCreate builds the adapter before onCreateView attaches it to
 * the ListView. OnServiceBind takes the service's list and refreshes the view only when the list
 * object changed. InfoListUpdate refreshes the rows and selects tab 2 while warnings or errors
 * have not yet been drawn.
 */
package com.ellator.ctitogo.ui.main;

import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.ellator.ctitogo.CtiService;
import com.ellator.ctitogo.MainActivity;
import com.ellator.ctitogo.R;

public class InfoTab extends Fragment {
    public MainActivity mainActivity = null;
    public InfoList infoList = null;

    private View tabView = null;

    public ListView infoView = null;
    public InfoAdapter infoAdapter = null;
    public InfoTab() {
        // MainActivity.GetInst() must be non-null here; each new instance replaces
        // mainActivity.tabInfo.
        mainActivity = MainActivity.GetInst();
        mainActivity.tabInfo = this;
        Log.v("#CtiApp", "app InfoTab::constructor mainActivity=" + mainActivity);
    }

    public static InfoTab newInstance() {
        InfoTab fragment = new InfoTab();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("#CtiApp", "app InfoTab::onCreate mainActivity="+ mainActivity);
        // The adapter is created here, before onCreateView attaches it, and reads infoList through
        // this tab.
        infoAdapter = new InfoAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("#CtiApp", "app InfoTab::onCreateView mainActivity="+ mainActivity);
        tabView = inflater.inflate(R.layout.fragment_info_tab, container, false);

        infoView = tabView.findViewById(R.id.lvInfo);
        infoView.setAdapter(infoAdapter);
        mainActivity.appFlags |= 0x200;
        // Bound after the adapter is attached, so a list found here is shown at once.
        OnServiceBind(MainActivity.ctiService);
        infoView.setOnItemClickListener(onInfoItemClickListener);
        return tabView;
        }

    public void OnServiceBind(CtiService ctiService) {
        Log.v("#CtiApp", "app InfoTab::OnServiceBind=" + ctiService);

        InfoList prevInfoList = infoList;
        if (ctiService != null) {
            infoList = ctiService.infoList;
        } else {
            infoList = null;
        }
        // Comparing references avoids a redundant refresh and tab switch when the same list is
        // bound again.
        if (prevInfoList != infoList) {
            InfoListUpdate();
        }
    }

    public void InfoListUpdate() {
        // Nothing happens until both the adapter and a list exist.
        if ((infoAdapter != null) && (infoList != null)) {
            infoAdapter.notifyDataSetChanged();
            // Drawing rows marks them as shown, so after the unseen warnings and errors have been
            // displayed, later updates no longer force tab 2.
            if (infoList.NeedShowInfo()) {
                 mainActivity.SetSelTab(2);
            }
        }
    }


    private AdapterView.OnItemClickListener onInfoItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (infoList == null) return;
            InfoItem inf = (InfoItem) infoList.get(position);
          }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
   }
}
