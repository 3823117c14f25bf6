/*
 * Opens MainActivity through its launcher intent and checks what a user sees and does on the main
 * screen. It covers the app list, the manual switch row, the search and settings menu items, the
 * permission prompts and where their OK buttons lead, behaviour across a rotation, and which
 * choices end up in shared preferences. Each test relies on AppTest's reset statics and sets up
 * its own installed apps and granted permissions before opening the screen.
 */
package com.solritra.onehandclick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainScreenTest extends AppTest {

    /**
     * Row labels in adapter order, which is what the search test compares against.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((ListViewItem) list.getAdapter().getItem(i)).getText());
        return names;
    }

    /**
     * Gives -1 when no row carries that label.
     */
    static int row(ListView list, String name) {
        return names(list).indexOf(name);
    }

    @Test
    public void mainScreenOpensWithListSwitchAndMenu() {
        installApp("com.example.camera", "Camera");
        MainActivity activity = openMain().get();

        // The title comes from the action bar, and the settings item's action view is a TextView
        // whose text starts with a space.
        assertEquals("OneHandClick", activity.getSupportActionBar().getTitle());
        assertTrue(names(activity.findViewById(R.id.listview1)).contains("Camera"));
        assertFalse(((Switch) activity.findViewById(R.id.switch1)).isChecked());
        assertNotNull(MainActivity.searchView);
        assertEquals(" Settings", ((TextView) MainActivity.sMenu.findItem(R.id.action_settings).getActionView()).getText());
    }

    @Test
    public void missingPermissionsPromptAndOkOpensTheirSettingsPages() {
        // With neither permission granted, opening the screen creates both dialogs.
        openMain();

        MainActivity.overlayDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent overlayPage = nextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", overlayPage.getAction());
        // The overlay settings page is scoped to this package through a package: URI.
        assertEquals("package:" + PKG, overlayPage.getDataString());

        MainActivity.accessibilityDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStartedActivity().getAction());
        assertFalse(MainActivity.accessibilityDialog.isShowing());
    }

    @Test
    public void onlyTheMissingPermissionPromptsInKorean() {
        Locale.setDefault(Locale.KOREA);
        grantOverlay();
        openMain();

        // The overlay is granted, so only the accessibility dialog is built, and its message is
        // checked in Korean.
        assertNull(MainActivity.overlayDialog);
        TextView message = MainActivity.accessibilityDialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("접근성 권한을 필요로 합니다"));
    }

    @Test
    public void rotationDismissesDialogsAndRestartsARunningOverlay() {
        grantOverlay();
        app.getSharedPreferences("manual", Context.MODE_PRIVATE).edit().putBoolean("manual", true).commit();
        ActivityController<MainActivity> controller = openMain();
        // Manual mode plus overlay permission starts the overlay as soon as the screen opens.
        assertStarted();

        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After the configuration change the overlay has been stopped and started again. The
        // accessibility dialog stays hidden until a pause and resume.
        controller.configurationChange(landscape);

        assertFalse(MainActivity.accessibilityDialog.isShowing());
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertNotNull(shadowOf(app).getNextStartedService());
        controller.pause().resume();
        assertTrue(MainActivity.accessibilityDialog.isShowing());
    }

    @Test
    public void tappingARowChecksAndSavesItAndPromptsForAccessibility() {
        installApp("com.example.camera", "Camera");
        ActivityController<MainActivity> controller = openMain();
        MainActivity.accessibilityDialog.dismiss();
        ListView list = controller.get().findViewById(R.id.listview1);
        int camera = row(list, "Camera");

        // Position and id are both the row index here.
        list.performItemClick(list.getChildAt(camera), camera, camera);

        assertEquals("com.example.camera", app.getSharedPreferences("checked", Context.MODE_PRIVATE).getString("com.example.camera", ""));
        assertTrue(MainActivity.accessibilityDialog.isShowing());
        controller.pause().stop().destroy();

        // freshApp resets the statics but not the preferences, so reopening shows whether the
        // check was restored from what was saved.
        freshApp();
        list = openMain().get().findViewById(R.id.listview1);
        assertTrue(((CheckBox) list.getChildAt(row(list, "Camera")).findViewById(R.id.checkBox1)).isChecked());
    }

    @Test
    public void searchFiltersByNameInAnyCaseAndCollapsingShowsTheList() {
        installApp("com.example.camera", "Camera");
        installApp("com.example.calendar", "Calendar");
        installApp("com.example.maps", "Maps");
        MainActivity activity = openMain().get();
        MainActivity.sMenu.performIdentifierAction(R.id.action_search, 0);

        // "CA" matches Calendar and Camera but not Maps, so the filter ignores case. The empty
        // query brings back all four rows: the three installed apps and one more.
        MainActivity.searchView.setQuery("CA", false);
        assertEquals(List.of("Calendar", "Camera"), names(activity.findViewById(R.id.listview1)));
        MainActivity.searchView.setQuery("", false);
        assertEquals(4, names(activity.findViewById(R.id.listview1)).size());

        // Collapsing the search view brings the settings item back and leaves the list in place.
        MainActivity.sMenu.findItem(R.id.action_search).collapseActionView();
        idle();
        assertTrue(MainActivity.sMenu.findItem(R.id.action_settings).isVisible());
        assertNotNull(activity.findViewById(R.id.listview1));
    }

    @Test
    public void manualRowPromptsWithoutAccessibilityElseTogglesSavesAndRunsTheOverlay() {
        MainActivity activity = openMain().get();
        MainActivity.accessibilityDialog.dismiss();
        View row = activity.findViewById(R.id.switch1_layout);
        Switch manual = activity.findViewById(R.id.switch1);

        // Without accessibility the touch only prompts: the switch stays off and no service
        // starts.
        touch(row, MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(MainActivity.accessibilityDialog.isShowing());
        assertFalse(manual.isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        grantAccessibility();
        grantOverlay();
        // The switch flips on ACTION_DOWN; the ACTION_UP that follows must not flip it back.
        touch(row, MotionEvent.ACTION_DOWN, 1, 1);
        touch(row, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(manual.isChecked());
        assertTrue(app.getSharedPreferences("manual", Context.MODE_PRIVATE).getBoolean("manual", false));
        assertStarted();

        touch(row, MotionEvent.ACTION_DOWN, 1, 1);
        assertFalse(manual.isChecked());
        // Reading with a default of true shows that false was actually written, not merely absent.
        assertFalse(app.getSharedPreferences("manual", Context.MODE_PRIVATE).getBoolean("manual", true));
        assertEquals(WindowViewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
