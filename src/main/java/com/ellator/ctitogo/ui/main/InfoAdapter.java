/*
 * Presents the InfoList shown in InfoTab as list rows. The list is fetched through tabInfo on
 * every call, so a list swapped by InfoTab.OnServiceBind shows after notifyDataSetChanged. getView
 * reuses rows through ViewHolder and marks each item it draws with INFF_HAS_SHOW.
 * InfoList.GetCriticalCount reads that flag to find warnings and errors not yet seen.
 */
package com.ellator.ctitogo.ui.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellator.ctitogo.R;

public class InfoAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater = null;
    public InfoTab tabInfo = null;

    public InfoAdapter(InfoTab _tabInfo) {
        tabInfo = _tabInfo;
        // The tab and its mainActivity must be non-null here; the inflater comes from the
        // application context.
        layoutInflater = LayoutInflater.from(tabInfo.mainActivity.getApplicationContext());
    }
    //--------------------------------------------------
    public InfoList GetInfoList() {
        return (tabInfo != null) ? tabInfo.infoList : null;
    }
    //--------------------------------------------------

    @Override
    public int getCount() {
        InfoList infoList = GetInfoList();
        return infoList != null ? infoList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        InfoList infoList = GetInfoList();
        return infoList != null ? infoList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when items are inserted at index
        // 0.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       ViewHolder vh;
        // A new row is inflated only when none is recycled; the ViewHolder stored as the tag saves
        // repeated findViewById lookups.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.info_list_row, null);
            vh = new InfoAdapter.ViewHolder();
            vh.vType = convertView.findViewById(R.id.type);
            vh.vHead = convertView.findViewById(R.id.info_head);
            vh.vText = convertView.findViewById(R.id.info_text);
            convertView.setTag(vh);
        } else {
            vh = (InfoAdapter.ViewHolder) convertView.getTag();
        }

        InfoList infoList = GetInfoList();
        InfoItem item = (infoList != null) ? (InfoItem) infoList.get(position) : null;
        if (item != null) {
            vh.vType.setImageResource(item.getTypeImg());
            vh.vHead.setText(item.getHead());
            vh.vText.setText(item.getText());

            int bkgrColor = item.getBkGrColor();
            // All four type colors have alpha below 128, so they are positive ints; types outside
            // 0 to 3 return 0 and leave the row's background unchanged.
            if (bkgrColor > 0) {
                convertView.setBackgroundColor(bkgrColor);
            }
            // Drawing the row marks the item as seen, which removes it from GetCriticalCount.
            item.flags |= InfoList.INFF_HAS_SHOW;
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView vType;
        TextView vHead;
        TextView vText;
    }
}
