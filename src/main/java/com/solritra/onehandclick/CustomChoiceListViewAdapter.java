/*
 * Adapter for rows that show installed apps with a checkbox, where checking a row saves its
 * package name. A checked package is written to the "checked" preferences as a key equal to its
 * value, and unchecking removes the key. AccessibilityService reads that key when the app in front
 * changes. After each toggle the adapter asks MainActivity to prompt for accessibility access if
 * it is missing.
 */
package com.solritra.onehandclick;

import android.content.Context;
import android.content.SharedPreferences;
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

public class CustomChoiceListViewAdapter extends BaseAdapter {

    private ArrayList<ListViewItem> listViewItemList = new ArrayList<ListViewItem>();

    public CustomChoiceListViewAdapter() {

    }

    @Override
    public int getCount() {
        return listViewItemList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        // Recycled rows are reused; only new rows are inflated from listview_item.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_item, parent, false);
        }

        ImageView imageView = convertView.findViewById(R.id.imageView1);
        TextView textView = convertView.findViewById(R.id.textView1);
        CheckBox checkBox = convertView.findViewById(R.id.checkBox1);

        final ListViewItem listViewItem = listViewItemList.get(position);

        imageView.setImageDrawable(listViewItem.getIcon());
        textView.setText(listViewItem.getText());

        // A new listener, with its own preferences and editor, is attached on each bind, so the
        // callback always writes the package of the item now in this row.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            SharedPreferences sharedPreferences = context.getSharedPreferences("checked", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    listViewItem.setCheck(true);
                    // Key and value are both the package name, so a lookup by package returns that
                    // same package only when it is checked.
                    editor.putString(listViewItem.getPackage(), listViewItem.getPackage());
                    // commit writes synchronously, so the entry is on disk before the next
                    // package-change lookup.
                    editor.commit();

                } else {
                    listViewItem.setCheck(false);
                    editor.remove(listViewItem.getPackage());
                    editor.commit();
                }
                // Every toggle, checked or not, asks for accessibility access if the service is
                // not enabled yet.
                if(!MainActivity.checkAccessibilityPermissions()) {
                    MainActivity.setAccessibilityPermissions();
                }
            }
        });

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so ids are not stable.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return listViewItemList.get(position);
    }


    /**
     * Appends a row whose checkbox state and package come from the caller.
     */
    public void addItem(Drawable icon, String text, String _package, boolean checkBox) {
        ListViewItem item = new ListViewItem();
        item.setIcon(icon);
        item.setText(text);
        item.setPackage(_package);
        item.setCheck(checkBox);

        listViewItemList.add(item);
    }

}
