/*
 * Feeds the call journal list of JourTab. Each call reads the manager through the tab, so when the
 * tab swaps or refreshes its manager, a notifyDataSetChanged shows the new entries without
 * rebuilding the adapter. Rows are inflated once and then recycled, and a ViewHolder on each row's
 * tag caches its five child views. With no tab or no manager the list shows zero rows.
 */
package com.ellator.ctitogo.ui.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellator.ctitogo.R;

public class JourAdapter extends BaseAdapter
{
 private LayoutInflater layoutInflater = null;
 public JourTab tabJour = null;

 public JourAdapter(JourTab tabJour)
 {
   this.tabJour = tabJour;
   // Uses the application context of the tab's activity, so mainActivity must already be set when
   // the adapter is built, as JourTab's constructor does.
   layoutInflater = LayoutInflater.from(tabJour.mainActivity.getApplicationContext());
 }

 public JourMgr GetJourMgr()
 {
   return tabJour != null ? tabJour.jourMgr : null;
 }

 @Override
 public int getCount()
 {
   JourMgr jourMgr = GetJourMgr();

   if (jourMgr != null)
   {
     return jourMgr.size();
   }

   return 0;
 }

 @Override
 public Object getItem(int position)
 {
   JourMgr jourMgr = GetJourMgr();

   if (jourMgr != null)
   {
     return jourMgr.get(position);
   }

   return null;
 }

 @Override
 public long getItemId(int position)
 {
  return position;
 }

 @Override
 public View getView(int position, View convertView, ViewGroup parent)
 {
   ViewHolder viewHolder;

   if (convertView == null)
   {
     convertView = layoutInflater.inflate(R.layout.jour_list_row, null);

     viewHolder = new ViewHolder();

     viewHolder.vName     = convertView.findViewById(R.id.name);
     viewHolder.vType     = convertView.findViewById(R.id.type);
     viewHolder.vNumber   = convertView.findViewById(R.id.number);
     viewHolder.vTime     = convertView.findViewById(R.id.time);
     viewHolder.vDuration = convertView.findViewById(R.id.duration);

     convertView.setTag(viewHolder);
   }
   else
   {
     // A recycled row already carries its holder from the branch above, so no findViewById lookups
     // repeat.
     viewHolder = (ViewHolder) convertView.getTag();
   }

   JourMgr jourMgr = GetJourMgr();

   if (jourMgr != null)
   {
     JourItem jourItem = (JourItem) jourMgr.get(position);

     // A null item leaves a recycled row showing whatever it showed before.
     if (jourItem != null)
     {
       viewHolder.vName.setText(jourItem.getName());
       viewHolder.vType.setImageResource(jourItem.getTypeImg());
       viewHolder.vNumber.setText(jourItem.getNumber());
       viewHolder.vTime.setText(jourItem.getTimeStr());
       viewHolder.vDuration.setText(jourItem.getDurationStr());
     }
   }

   return convertView;
 }

 static class ViewHolder
 {
   TextView          vName;
   ImageView         vType;
   TextView          vNumber;
   TextView          vTime;
   TextView          vDuration;
 } // class ViewHolder
} // class JourAdapter
