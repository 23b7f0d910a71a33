/*
 * Shows the call journal as a tab: a list bound to JourAdapter, whose data comes from the journal
 * manager of the bound CtiService. The fragment registers itself with the MainActivity singleton
 * when it is constructed. It builds the adapter in onCreate and attaches it in onCreateView, where
 * it also picks up the current service, and later OnServiceBind calls swap the manager. A long
 * press opens a context menu that dials an entry, passes it to the dial tab, renames its number or
 * deletes it.
 */
package com.ellator.ctitogo.ui.main;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ellator.ctitogo.CtiService;
import com.ellator.ctitogo.MainActivity;
import com.ellator.ctitogo.R;

public class JourTab extends Fragment
{
  /**
   * Item ids of the context menu commands, matched in onContextItemSelected; all four sit in the
   * R.id.jour_menu group.
   */
  public  static final int CMD_JOUR_DIAL   = 2001;
  public  static final int CMD_JOUR_SEND   = 2002;
  public  static final int CMD_JOUR_EDIT   = 2003;
  public  static final int CMD_JOUR_DELETE = 2004;

  public  MainActivity mainActivity = null;
  public  JourMgr    jourMgr    = null;

  private View  tabView   = null;
  public  ListView jourView = null;
  public  JourAdapter jourAdapter = null;

  public  JourTab()
  {
    // MainActivity.GetInst must already return the activity, because the tab stores itself in it
    // at once.
    mainActivity = MainActivity.GetInst();
    mainActivity.tabJour = this;
    Log.v("#CtiApp", "app JourTab::constructor mainActivity="+mainActivity);
  }

  public static JourTab newInstance()
  {
    JourTab tabJour = new JourTab();
    return tabJour;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Log.v("#CtiApp", "app JourTab::onCreate="+this);
    // Built here, before onCreateView runs, so the list gets a ready adapter; it holds this tab
    // and reads jourMgr through it.
    jourAdapter = new JourAdapter(this);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    Log.v("#CtiApp", "app JourTab::onCreateView jourMgr="+jourMgr);

    tabView = inflater.inflate(R.layout.fragment_jour_tab, container, false);
    jourView = tabView.findViewById(R.id.lvJour);
    jourView.setAdapter(jourAdapter);
    registerForContextMenu(jourView);

    mainActivity.appFlags |= 0x200;
    // Picks up a service that may have bound before the view existed, so the list is filled right
    // away.
    OnServiceBind(MainActivity.ctiService);

    return tabView;
  } // onCreateView

  public void OnServiceBind(CtiService ctiService)
  {
    Log.v("#CtiApp", "app JourTab::OnServiceBind="+ctiService);
    // Refresh only when the manager actually changes. Example: the first bind, from null to
    // manager A, refreshes; a second bind with A does nothing; a bind with a null service drops
    // back to null and refreshes, and the adapter then reports zero rows.
    JourMgr srvJourMgr = jourMgr;
    jourMgr = ctiService != null ? ctiService.jourMgr : null;
    if (srvJourMgr != jourMgr) JourMgrUpdate();
  }

  public void JourMgrUpdate()
  {
    if (jourAdapter != null)
    {
      jourAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);

    menu.add(R.id.jour_menu, CMD_JOUR_DIAL,   0, R.string.jour_menu_dial);
    menu.add(R.id.jour_menu, CMD_JOUR_SEND,   0, R.string.jour_menu_send);
    menu.add(R.id.jour_menu, CMD_JOUR_EDIT,   0, R.string.jour_menu_edit);
    menu.add(R.id.jour_menu, CMD_JOUR_DELETE, 0, R.string.jour_menu_delete);
  } // onCreateContextMenu

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    if (mainActivity == null) return false;

    AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    int groupId = item.getGroupId();
    int itemId  = item.getItemId();

    if (groupId == R.id.jour_menu)
    {
      // The position comes from the long-pressed list row; the item may be null, and each command
      // below then does nothing.
      JourItem jourItem = (JourItem) jourView.getItemAtPosition(menuInfo.position);

      switch (itemId)
      {
        case CMD_JOUR_DIAL:
	    {
		  if (MainActivity.ctiService != null && jourItem != null)
		  {
		    // Dials the stored number with the entry's name through the service's call manager;
		    // without a service nothing happens.
		    MainActivity.ctiService.callMgr.MakeCall(new CallItem(jourItem.number, jourItem.name));
		  }
		  return true;
	    }

        case CMD_JOUR_SEND:
        {
		  Log.v("#CtiApp", "app JourTab::CMD_JOUR_SEND tabDial="+mainActivity.tabDial);
		  Log.v("#CtiApp", "app JourTab::CMD_JOUR_SEND jourItem="+jourItem);

		  if (jourItem == null) return true;

		  if (mainActivity.tabDial != null)
		  {
		    // Hands number and name to the dial tab, if one exists, instead of dialing directly.
		    mainActivity.tabDial.SetDialInfo(new CallItem(jourItem.number, jourItem.name), true);
		  }

		  return true;
	    }

        case CMD_JOUR_EDIT:
	    {
		  JourItemEditDlg(jourItem);
		  return true;
	    }

        case CMD_JOUR_DELETE:
	    {
		  JourItemDelDlg(jourItem);
		  return true;
	    }

        default:
          break;
      } // switch (itemId)
    } // if (groupId == R.id.jour_menu)

    return super.onOptionsItemSelected(item);
  } // onContextItemSelected

  private void JourItemEditDlg(final JourItem jourItem)
  {
    if (jourItem == null) return;

    Context context = jourView.getContext();

    AlertDialog.Builder AD = new AlertDialog.Builder(context);

	// The dialog body is a single text field prefilled with the current name.
	final EditText input = new EditText(context);
	AD.setView(input);

	input.setText(jourItem.name);

	AD.setTitle(getString(R.string.jour_edit_dlg_title)+" ("+jourItem.number+")");

	AD.setNegativeButton(getString(R.string.cmd_cancel),
                         new DialogInterface.OnClickListener()
	{
      public void onClick(DialogInterface dialog, int id)
      {
	    ;
      }
	});

	AD.setPositiveButton(getString(R.string.cmd_ok),
                         new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id)
	  {
		// The item's name changes even when no manager is present; the name list is updated only
		// when there is one. When isName reports a name, the number-to-name pair is stored or
		// updated; otherwise the pair for that number is removed.
		jourItem.name = input.getText().toString();
		if (jourMgr != null)
        {
		  if (jourItem.isName())
          {
	        jourMgr.nameList.AddNameItem(jourItem.number, jourItem.name);
          }
		  else
          {
	        jourMgr.nameList.DelNameItem(jourItem.number);
          }
        }
	  } // onClick
	});

	AD.show();
  } // JourItemEditDlg

    private void JourItemDelDlg(final JourItem jourItem)
    {
      if (jourItem == null) return;

      Context context = jourView.getContext();

      AlertDialog.Builder AD = new AlertDialog.Builder(context);

      AD.setTitle(getString(R.string.jour_del_dlg_title));
      AD.setMessage(jourItem.number+", "+jourItem.name);
      AD.setNegativeButton(getString(R.string.cmd_cancel),
                           new DialogInterface.OnClickListener()
    	{
        public void onClick(DialogInterface dialog, int id)
        {
          ;
        }
    	});

      AD.setPositiveButton(getString(R.string.cmd_ok),
                           new DialogInterface.OnClickListener()
	    {
 	    public void onClick(DialogInterface dialog, int id)
 		{
          Log.v("#CtiApp", "JourItemDelDlg::OK");
          if (jourMgr != null)
          {
	        jourMgr.DelCallLogItem(jourItem);
          }
 		}
      });

      AD.show();
    } // JourItemDelDlg

} // class JourTab
