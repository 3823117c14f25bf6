/*
 * Row container that forwards Checkable to its checkBox1 child, so list choice handling checks and
 * unchecks the row's checkbox. Each call looks the checkbox up again and requires the child to
 * exist.
 */
package com.solritra.onehandclick;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        final CheckBox checkBox = findViewById(R.id.checkBox1);
        return checkBox.isChecked();
    }

    @Override
    public void toggle() {
        final CheckBox checkBox = findViewById(R.id.checkBox1);
        setChecked(!checkBox.isChecked());
    }

    @Override
    public void setChecked(boolean checked) {

        final CheckBox checkBox = findViewById(R.id.checkBox1);

        // Calls setChecked only on a real change, so the checkbox's listener is not triggered for
        // a state it already has.
        if(checkBox.isChecked() != checked) {
            checkBox.setChecked(checked);
        }
    }
}
