/*
 * Robolectric tests for the main activity's options menu, the settings screen and the guide
 * screen. Each test opens an item through the static menu and then checks widgets,
 * SharedPreferences and the overlay service's static fields. The settings rows toggle switches and
 * save them, while the seek bars update their labels, the saved values and any running pads.
 * Preview buttons open an action picker whose choice updates the saved index, the service and the
 * icon.
 */
package com.solritra.onehandclick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

public class SettingsTest extends AppTest {
    final float density = Resources.getSystem().getDisplayMetrics().density;

    /**
     * Idling after the menu action lets the expanded view or screen finish building before the
     * test looks up its views.
     */
    MainActivity openMenuItem(int id) {
        MainActivity activity = openMain().get();
        MainActivity.sMenu.performIdentifierAction(id, 0);
        idle();
        return activity;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Resource id the drawable was inflated from, compared against SettingFragment.icons.
     */
    static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void settingsShowSavedValuesAndTheirRowsToggle() {
        app.getSharedPreferences("swipe", Context.MODE_PRIVATE).edit().putInt("swipe", 25).commit();
        MainActivity activity = openMenuItem(R.id.action_settings);

        // The guide item is hidden while the settings view is expanded.
        assertFalse(MainActivity.sMenu.findItem(R.id.action_guide).isVisible());
        assertEquals(25, ((SeekBar) activity.findViewById(R.id.swipeSeekBar)).getProgress());
        assertEquals("   Swipe Pads Width (25dp)", text(activity, R.id.swipeSeekBar_setting));
        assertEquals("   Control Sensitivity (1.5)", text(activity, R.id.sensitivity_setting));
        // The sensitivity bar counts tenths: with nothing saved, progress 15 is shown as 1.5.
        assertEquals(15, ((SeekBar) activity.findViewById(R.id.sensitivityBar)).getProgress());

        // A touch-down on a row flips its switch and saves the value. Both default to true, so the
        // first touch turns them off and the second turns vibrate back on.
        touch(activity.findViewById(R.id.vibrate_layout), MotionEvent.ACTION_DOWN, 1, 1);
        touch(activity.findViewById(R.id.swipe_layout), MotionEvent.ACTION_DOWN, 1, 1);
        assertFalse(((Switch) activity.findViewById(R.id.vibrate_sw)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.showSwipe)).isChecked());
        assertFalse(app.getSharedPreferences("vibrate", Context.MODE_PRIVATE).getBoolean("vibrate", true));
        assertFalse(app.getSharedPreferences("show_swipe_pads", Context.MODE_PRIVATE).getBoolean("show_swipe_pads", true));
        touch(activity.findViewById(R.id.vibrate_layout), MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(((Switch) activity.findViewById(R.id.vibrate_sw)).isChecked());

        // Collapsing settings brings back the list and the guide item and removes the settings
        // widgets.
        MainActivity.sMenu.findItem(R.id.action_settings).collapseActionView();
        idle();
        assertTrue(MainActivity.sMenu.findItem(R.id.action_guide).isVisible());
        assertNull(activity.findViewById(R.id.swipeSeekBar));
        assertNotNull(activity.findViewById(R.id.listview1));
    }

    @Test
    public void barsUpdateLabelsPreferencesAndTheLivePads() {
        // A running service is needed so the bar changes can be seen on live pads.
        grantOverlay();
        Robolectric.buildService(WindowViewService.class).create();
        MainActivity activity = openMenuItem(R.id.action_settings);
        View left = WindowViewService.leftIndicatorView.findViewById(R.id.left_indicator_view);
        View right = WindowViewService.rightIndicatorView.findViewById(R.id.right_indicator_view);

        ((SeekBar) activity.findViewById(R.id.swipeSeekBar)).setProgress(40);
        ((SeekBar) activity.findViewById(R.id.heightSwipeSeekBar)).setProgress(200);
        ((SeekBar) activity.findViewById(R.id.positionSwipeSeekBar)).setProgress(10);
        ((SeekBar) activity.findViewById(R.id.sensitivityBar)).setProgress(23);
        ((SeekBar) activity.findViewById(R.id.control_seekBar)).setProgress(120);

        assertEquals((int) (40 * density), right.getLayoutParams().width);
        assertEquals((int) (200 * density), left.getLayoutParams().height);
        Point size = new Point();
        WindowViewService.windowManager.getDefaultDisplay().getSize(size);
        // Worked example: the range (300 - 200) gives 100 / 100 * 10 = 10, so the pad is placed at
        // screen height minus (200 + 10) dp in pixels.
        assertEquals(size.y - (int) ((200 + 10) * density), WindowViewService.rightIndicatorWindowParams.y);
        assertEquals("   Swipe Pads Height (200dp)", text(activity, R.id.heightSwipeSeekBar_setting));
        // Progress 23 is shown and saved as 2.3.
        assertEquals("   Control Sensitivity (2.3)", text(activity, R.id.sensitivity_setting));
        assertEquals(2.3f, app.getSharedPreferences("sensitivity", Context.MODE_PRIVATE).getFloat("sensitivity", 0), 0);
        assertEquals(40, app.getSharedPreferences("swipe", Context.MODE_PRIVATE).getInt("swipe", 0));
        assertEquals(10, app.getSharedPreferences("swipe_position", Context.MODE_PRIVATE).getInt("swipe_position", 0));
        assertEquals(120, app.getSharedPreferences("mouse", Context.MODE_PRIVATE).getInt("mouse", 0));
        // The control bar also resizes the preview layout, here to 120 dp.
        assertEquals((int) (120 * density), activity.findViewById(R.id.mouse_setting_layout).getLayoutParams().width);
    }

    @Test
    public void previewButtonsPickTheirActionFromTheDefaultsWrittenOnFirstUse() {
        MainActivity activity = openMenuItem(R.id.action_settings);
        // Opening settings writes the default indices as strings: 2 for the right button and 0 for
        // the bottom one.
        assertEquals("2", app.getSharedPreferences(SettingFragment.RIGHT_BT, Context.MODE_PRIVATE).getString("index", null));
        assertEquals("0", app.getSharedPreferences(SettingFragment.BOTTOM_BT, Context.MODE_PRIVATE).getString("index", null));
        ImageView leftIcon = activity.findViewById(R.id.mouse_view_image_l);
        assertEquals(SettingFragment.icons[SettingFragment.DEFAULT_LEFT_INDEX], icon(leftIcon));

        touch(activity.findViewById(R.id.mouse_left), MotionEvent.ACTION_DOWN, 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView actions = dialog.findViewById(R.id.listview);
        // The picker lists 10 actions and starts with the current one checked.
        assertEquals(10, actions.getAdapter().getCount());
        assertEquals(SettingFragment.DEFAULT_LEFT_INDEX, actions.getCheckedItemPosition());

        // Picking row 5 saves "5", sets WindowViewService.LEFT_INDEX and swaps the preview icon.
        actions.performItemClick(actions.getChildAt(5), 5, 5);
        assertEquals("5", app.getSharedPreferences(SettingFragment.LEFT_BT, Context.MODE_PRIVATE).getString("index", null));
        assertEquals(5, WindowViewService.LEFT_INDEX);
        assertEquals(SettingFragment.icons[5], icon(leftIcon));
    }

    @Test
    public void tipsShowTheTextInTheLocalesLanguageAndThePicture() {
        MainActivity activity = openMenuItem(R.id.action_guide);
        assertTrue(text(activity, R.id.content).contains("Swipe pads appear on both sides."));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.control_view_image).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.control_view_image)).getDrawable());

        // freshApp is called before the locale switches to Korean. The guide is then opened again
        // and shows the Korean text.
        freshApp();
        Locale.setDefault(Locale.KOREA);
        activity = openMenuItem(R.id.action_guide);
        assertTrue(text(activity, R.id.content).contains("Swipe 패드가 표시"));
    }
}
