/*
 * Base for the app's Robolectric tests. Before every test it puts the statics of the app's classes
 * back to a just-installed state. It also gives subclasses helpers that grant the overlay and
 * accessibility permissions, install fake launcher apps, open the main screen, drain the main
 * looper, send touches and read which services and activities were started. Subclasses call them
 * in that order: grant and install first, then open or drive the app, then assert.
 */
package com.solritra.onehandclick;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.Locale;

/**
 * The app keeps its state in statics, which outlive a test in Robolectric's sandbox: each test
 * starts from a freshly installed app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String PKG = "com.solritra.onehandclick";
    Application app;

    @Before
    public void freshApp() {
        // The helpers below all act on this application's settings, preferences and package
        // manager.
        app = RuntimeEnvironment.getApplication();
        MainFragment.sMainFragment = null;
        MainFragment.sHandler = null;
        MainFragment.listview = null;
        MainFragment.manualOnOffBtState = false;
        MainFragment.runningService = false;
        MainFragment.runningServiceByPackageChanged = false;
        MainFragment.intentServiceWindow = null;
        MainActivity.sMenu = null;
        MainActivity.overlayDialog = null;
        MainActivity.accessibilityDialog = null;
        SettingFragment.sSettingFragment = null;
        TipFragment.sTipFragment = null;
        AccessibilityService.sLastPackage = "";
        AccessibilityService.shandler = null;
        AccessibilityService.intentServiceWindow = null;
        AccessibilityService.runningServiceByPackageChanged = false;
        AccessibilityService.runningServiceByManualSetting = false;
        WindowViewService.enableLeftIndicator = false;
        WindowViewService.enableRightIndicator = false;
        WindowViewService.controlPadView = null;
        WindowViewService.cursorView = null;
        // These five match the initial values declared in WindowViewService, so a test sees the
        // defaults even after another test or the service's onCreate loaded saved settings.
        WindowViewService.SWIPE_PAD_SIZE = 20;
        WindowViewService.SWIPE_PAD_HEIGHT = 100;
        WindowViewService.SWIPE_PAD_POSITION = 50;
        WindowViewService.SENSITIVITY = 1.5f;
        WindowViewService.CONTROL_PAD_SIZE = 150;
        WindowViewService.LEFT_INDEX = SettingFragment.DEFAULT_LEFT_INDEX;
        WindowViewService.RIGHT_INDEX = SettingFragment.DEFAULT_RIGHT_INDEX;
        WindowViewService.BOTTOM_INDEX = SettingFragment.DEFAULT_BOTTOM_INDEX;
        WindowViewService.vibrateOnOff = true;
        WindowViewService.swipeShowHide = true;
        WindowViewService.hasAccessibilityPermission = true;
    }

    /**
     * A test that switches the default locale, such as the Korean prompt test, would otherwise
     * leave it for the next test.
     */
    @After
    public void defaultLocale() {
        Locale.setDefault(Locale.US);
    }

    static void grantOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * The value names this app's AccessibilityService in package/.Class form, the form in which
     * Settings.Secure lists enabled services.
     */
    void grantAccessibility() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                PKG + "/.AccessibilityService");
    }

    /**
     * Installs an app with one launcher activity, PKG.Main.
     */
    void installApp(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // PKG.Main is the class name that AutoModeTest.opens reports as coming to the top.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        // getLaunchIntentForPackage finds an activity only through a MAIN/LAUNCHER filter like
        // this one.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    ActivityController<MainActivity> openMain() {
        // The screen is launched by the package's launcher intent and then idled, so work posted
        // during setup has run before the test reads the screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(PKG)).setup();
        idle();
        return controller;
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant. x and y are in the view's own
        // coordinates, and the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    void assertStarted() {
        // Taking the next started service also removes it from the queue, so a later call sees
        // only later starts. With nothing started this is null, and the test fails.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WindowViewService.class.getName(), started.getComponent().getClassName());
    }

    Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }
}
