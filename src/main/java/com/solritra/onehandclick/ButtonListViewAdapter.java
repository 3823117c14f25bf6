/*
 * Adapter for a list of icon, label and checkbox rows backed by in-memory ListViewItem objects.
 * Rows reuse the listview_item layout, and a checkbox change updates only the matching item's
 * checked flag, without persisting it.
 */
package com.solritra.onehandclick;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ButtonListViewAdapter extends BaseAdapter {
    private ArrayList<ListViewItem> listViewItemList = new ArrayList<ListViewItem>();

    @Override
    public int getCount() {
        return listViewItemList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        // Reuses a recycled row when the ListView passes one and inflates the layout only for new
        // rows.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_item, parent, false);
        }

        ImageView imageView = convertView.findViewById(R.id.imageView1);
        TextView textView = convertView.findViewById(R.id.textView1);
        CheckBox checkBox = convertView.findViewById(R.id.checkBox1);
        // 32dp in pixels
        int dp = (int) (32 * Resources.getSystem().getDisplayMetrics().density);
        imageView.getLayoutParams().height = dp;

        final ListViewItem listViewItem = listViewItemList.get(position);
        imageView.setImageDrawable(listViewItem.getIcon());
        textView.setText(listViewItem.getText());

        // The listener is replaced on every bind, so a recycled row updates the item it currently
        // shows and not the one it showed before.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    listViewItem.setCheck(true);
                } else {
                    listViewItem.setCheck(false);
                }
            }
        });

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return listViewItemList.get(position);
    }

    /**
     * Appends to the end of the list, and the new item's position is its index.
     */
    public void addItem(Drawable icon, String text, boolean checkBox) {
        ListViewItem item = new ListViewItem();
        item.setIcon(icon);
        item.setText(text);
        item.setCheck(checkBox);

        listViewItemList.add(item);
    }
}
