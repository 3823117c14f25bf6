/*
 * Mutable holder for one list row: an icon, a label, a package name and a checked flag, filled by
 * the adapters' addItem and updated by their checkbox listeners.
 */
package com.solritra.onehandclick;

import android.graphics.drawable.Drawable;

public class ListViewItem {

    private Drawable icon;
    private String text;
    private String packageName;
    /**
     * Starts false until addItem or a checkbox listener sets it.
     */
    private boolean checked = false;

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
    public void setText(String text) {
        this.text = text;
    }
    public void setPackage(String _package) {
        this.packageName = _package;
    }
    public void setCheck(boolean checked) { this.checked = checked; }

    public Drawable getIcon() {
        return this.icon;
    }
    public String getText() {
        return this.text;
    }
    public String getPackage() { return this.packageName; }
    public boolean isChecked() { return this.checked; }


}
