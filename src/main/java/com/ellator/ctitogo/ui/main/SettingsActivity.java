/*
 * Hosts the app's preference screens in one container. The root screen is added on first creation,
 * and each preference that names a fragment replaces it on a back stack, with the action bar title
 * following the screen. Up and back pop that stack, and an empty stack restores the root title.
 * The nested fragments load their screens from XML. The root screen also links to the system
 * device info, keeps at least one of the Bluetooth and TCP service switches on, and sets input
 * types for the port and password fields.
 */
package com.ellator.ctitogo.ui.main;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.ellator.ctitogo.CtiService;
import com.ellator.ctitogo.MainActivity;
import com.ellator.ctitogo.R;

public class SettingsActivity extends AppCompatActivity implements
        PreferenceFragmentCompat.OnPreferenceStartFragmentCallback
{
  private ActionBar actionBar = null;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.settings_activity);
    Log.v("#CtiApp", "CfgActivity::onCreate");

    // After recreation the fragment manager restores the shown fragment itself, so adding the root
    // again would stack a second copy.
    if (savedInstanceState == null)
    {
      getSupportFragmentManager().beginTransaction()
            .replace(R.id.settings, new RootPrefFrag())
            .commit();
    }

    getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
    {
      public void onBackStackChanged()
      {
        // Runs after every push and pop; only the return to the root screen needs its title reset
        // here, since each push sets its own title.
        int backCount = getSupportFragmentManager().getBackStackEntryCount();
        Log.v("#CtiApp", "CfgActivity::onBackStackChanged="+backCount);
        if (backCount == 0)
        {
          setTitle(R.string.pref_title_root_pref);
        }
      }
    });

    // show back arrow and set background color
    actionBar = getSupportActionBar();
    if (actionBar != null)
	{
      actionBar.setDisplayHomeAsUpEnabled(true);
      // The bar background is the primary color from resources, read with no theme.
      actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary, null)));
	}
  } // onCreate

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The title is set by hand for each screen, so it is saved here and restored in
    // onRestoreInstanceState; a missing key restores as "???".
    outState.putString("barTitle", getTitle().toString());
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState)
  {
    super.onRestoreInstanceState(inState);
    setTitle(inState.getString("barTitle", "???")) ;
  }

  @Override
  public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref)
  {
    // Instantiate the new Fragment
	Bundle prefExtras = pref.getExtras();
    // Creates the fragment class named in the preference's fragment attribute, and gives it the
    // preference's extras as arguments and the calling screen as its target.
    Fragment fragment = getSupportFragmentManager()
          .getFragmentFactory()
          .instantiate(
                getClassLoader(),
                pref.getFragment());
    fragment.setArguments(prefExtras);
    fragment.setTargetFragment(caller, 0);

    // Replace the existing Fragment with the new Fragment
    getSupportFragmentManager()
		  .beginTransaction()
          .replace(R.id.settings, fragment)
          .addToBackStack(null)
          .commit();

    // update actionBar title
    setTitle(pref.getTitle());

	Log.v("#CtiApp", "CfgActivity::onPreferenceStartFragment");

    return true;
  } // onPreferenceStartFragment


  @Override
  public boolean onSupportNavigateUp()
  {
    Log.v("#CtiApp", "CfgActivity::onSupportNavigateUp");
    // Up first pops one nested screen; only on the root screen, with an empty stack, does it fall
    // back to the default up navigation.
    if (getSupportFragmentManager().popBackStackImmediate())
    {
      return true;
    }

    return super.onSupportNavigateUp();
  }

  public static class RootPrefFrag extends PreferenceFragmentCompat
  {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
      setPreferencesFromResource(R.xml.root_pref, rootKey);
      Preference prefDeviceInfo = findPreference("pref_key_show_device_info");
      if (prefDeviceInfo != null)
      {
        prefDeviceInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
          @Override
          public boolean onPreferenceClick(Preference preference)
          {
            Log.v("#CtiApp", "ServicePrefFrag prefkey_show_bt_adress::onClick ");
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_DEVICE_INFO_SETTINGS);
            startActivity(intent);
            return true;
          }
        });
      }

      CtiService          ctiService   = MainActivity.GetSrv();
      SwitchPreferenceCompat bltSrvSwitch = findPreference("pref_key_use_blt_srv");
      SwitchPreferenceCompat tcpSrvSwitch = findPreference("pref_key_use_tcp_srv");

	  // The guard listeners are attached only while a service is bound and both switches exist.
	  if (ctiService != null && bltSrvSwitch != null && tcpSrvSwitch != null)
      {
        // at least one of both services stays enabled
        bltSrvSwitch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
          @Override
          public boolean onPreferenceClick(Preference preference)
          {
		    // The switch has already toggled when this listener runs, so both unchecked means the
		    // user just turned off the last service. Example: only Bluetooth is on and the user
		    // turns it off; both read false, and TCP is switched on instead.
		    if (!bltSrvSwitch.isChecked() && !tcpSrvSwitch.isChecked())
            {
              tcpSrvSwitch.setChecked(true);
            }
            return true;
          }
        });

        tcpSrvSwitch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
          @Override
          public boolean onPreferenceClick(Preference preference)
          {
		    // Mirror of the Bluetooth listener: turning off TCP while Bluetooth is off switches
		    // Bluetooth on.
		    if (!bltSrvSwitch.isChecked() && !tcpSrvSwitch.isChecked())
            {
              bltSrvSwitch.setChecked(true);
            }
            return true;
          }
        });
      } // if ctiService

	  Log.v("#CtiApp", "onCreatePreferences CFG");

      // The port field gets a numeric keyboard, and the password field masks its text. The
      // password summary is a fixed mask instead of the stored value.
      EditTextPreference prefTcpPort = findPreference("pref_key_tcp_port");
      SetPrefEditInputType(prefTcpPort, InputType.TYPE_CLASS_NUMBER);

      EditTextPreference prefPassword = findPreference("pref_key_password");
      SetPrefEditInputType(prefPassword, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      prefPassword.setSummary("*********");

    } // onCreatePreferences

  } // class RootPrefFrag

  public static class CallsPrefFrag extends PreferenceFragmentCompat
  {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
      setPreferencesFromResource(R.xml.call_pref, rootKey);
    }

  } // class CallsPrefFrag

  public static class JourPrefFrag extends PreferenceFragmentCompat
  {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
      setPreferencesFromResource(R.xml.jour_pref, rootKey);
    }

  } // class JourPrefFrag

    public static class ServicePrefFrag extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            setPreferencesFromResource(R.xml.service_pref, rootKey);

            Preference prefOpenAkkuOpt = findPreference("pref_key_open_akku_optimization");
            if (prefOpenAkkuOpt != null)
            {
                prefOpenAkkuOpt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        // The package name is only logged; the intent opens the general battery
                        // optimization list, not an entry for this app.
                        String appName = getActivity().getPackageName();
				        Log.v("#CtiApp", "pref_key_open_akku_optimization::onClick appName="+appName);

                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        startActivity(intent);

                        return true;
                    } // onPreferenceClick
                });

            } // if (prefOpenAkkuOpt != null)

        } // onCreatePreferences

    } // class ServicePrefFrag


  public static void SetPrefEditInputType(EditTextPreference prefEdit, final int inputType)
  {
    // A preference missing from the screen is ignored.
    if (prefEdit == null) return;

    prefEdit.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener()
    {
  	  @Override
	  public void onBindEditText(EditText editText)
      {
        // The listener runs each time the dialog binds its text field, so the type holds for every
        // opening of the dialog.
        editText.setInputType(inputType);
      }
	});
  } // SetPrefEditInputType

} // class SettingsActivity
