/*
 * Maps the three pager positions to the dial, journal and info tabs, with titles from string
 * resources; any other position yields no fragment and no title.
 */
package com.ellator.ctitogo.ui.main;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ellator.ctitogo.MainActivity;
import com.ellator.ctitogo.R;

public class SectionsPagerAdapter extends FragmentPagerAdapter
{
  public  SectionsPagerAdapter(FragmentManager fm)
  {
    super(fm);
  }

  @Override
  public Fragment getItem(int position)
  {
	Log.v("#CtiApp", "app SectionsPagerAdapter position="+position);

    switch (position)
    {
      case 0:
	  {
        // A new fragment is built on each call; the pager asks for one only when it holds none for
        // that position.
        return DialTab.newInstance();
	  }

      case 1:
	  {
        return JourTab.newInstance();
	  }

      case 2:
	  {
        return InfoTab.newInstance();
	  }

    } // switch position

    return null;
  } // getItem

  @Override
  public CharSequence getPageTitle(int position)
  {
    // Titles come from the MainActivity singleton, which must exist by then.
    MainActivity mainActivity = MainActivity.GetInst();

    switch (position)
    {
      case 0:  return mainActivity.getString(R.string.tab_dial_text);
      case 1:  return mainActivity.getString(R.string.tab_jour_text);
      case 2:  return mainActivity.getString(R.string.tab_info_text);

    } // switch

    return null;
  }

  @Override
  public int getCount()
  {
    // Show 3 total pages.
    return 3;
  }
} // SectionsPagerAdapter
