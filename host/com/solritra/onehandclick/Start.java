/*
 * Launches the app the way a home screen would and reports its first screen. The single test
 * builds MainActivity from the package's launcher intent and drains the main looper. It then reads
 * the toolbar title, the manual switch, every list row with its checked state and whichever
 * permission dialogs are showing, and finally renders the decor view into a PNG. NATIVE graphics
 * mode is what makes the draw produce real pixels.
 */
package com.solritra.onehandclick;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Robolectric as the app's host: starts the app from the manifest's launcher intent as Android
 * would, prints what the main screen shows and writes a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solritra.onehandclick");
        ActivityController<? extends MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Runs what setup queued on the main looper, so the views and dialogs read below reflect
        // it.
        ShadowLooper.idleMainLooper();
        MainActivity activity = controller.get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        Switch manual = activity.findViewById(R.id.switch1);
        System.out.println("Switch: " + manual.getText() + " [" + (manual.isChecked() ? "on" : "off") + "]");
        ListView list = activity.findViewById(R.id.listview1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ListViewItem item = (ListViewItem) list.getAdapter().getItem(i);
            System.out.println("Row: " + item.getText() + " (" + item.getPackage() + ") [" + (list.isItemChecked(i) ? "x" : " ") + "]");
        }
        // The dialogs are statics that stay null when MainActivity never built them, so both the
        // null and the hidden case are skipped.
        if (MainActivity.overlayDialog != null && MainActivity.overlayDialog.isShowing())
            System.out.println("Dialog: " + ((TextView) MainActivity.overlayDialog.findViewById(android.R.id.message)).getText().toString().trim());
        if (MainActivity.accessibilityDialog != null && MainActivity.accessibilityDialog.isShowing())
            System.out.println("Dialog: " + ((TextView) MainActivity.accessibilityDialog.findViewById(android.R.id.message)).getText().toString().trim().replace("\n\n", " / "));

        View screen = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so this relies on setup() having
        // laid out the decor view.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
        controller.pause().stop().destroy();
    }
}
