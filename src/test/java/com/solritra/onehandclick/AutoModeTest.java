/*
 * Drives AccessibilityService directly with window-change events and handler messages. It checks
 * when the service starts or stops WindowViewService: for a picked app, in manual mode and with
 * the main screen's list open. It also checks the overlay's taps and global actions. Each test
 * starts with both permissions granted, two fake apps installed, Camera picked, and a service that
 * only went through onCreate and initHandler.
 */
package com.solritra.onehandclick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

public class AutoModeTest extends AppTest {
    static final String CAMERA = "com.example.camera";
    static final String MAPS = "com.example.maps";
    AccessibilityService service;

    /** Global actions fail, as when the accessibility permission is gone. */
    @Implements(android.accessibilityservice.AccessibilityService.class)
    public static class ShadowRevokedAccessibilityService extends ShadowAccessibilityService {
        /**
         * Returning false for every global action is what the permission-loss test needs; the rest
         * behaves as ShadowAccessibilityService.
         */
        @Implementation
        @Override
        protected boolean performGlobalAction(int action) {
            return false;
        }
    }

    /**
     * JUnit runs AppTest.freshApp first, so these grants and installs land on a clean state.
     */
    @Before
    public void connect() {
        grantAccessibility();
        grantOverlay();
        installApp(CAMERA, "Camera");
        installApp(MAPS, "Maps");
        // Picked apps are stored with the package name as both key and value, and commit writes
        // them before the service is created.
        app.getSharedPreferences("checked", Context.MODE_PRIVATE).edit().putString(CAMERA, CAMERA).commit();
        service = Robolectric.buildService(AccessibilityService.class).create().get();
        // The service is never connected by the system, so the handler the tests post to through
        // AccessibilityService.shandler is set up by hand.
        service.initHandler();
    }

    void comesToTop(String pkg, String className) {
        // The event carries the package and class of the window now on top. Idling then lets
        // anything the service posted run before the assertions.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(className);
        service.onAccessibilityEvent(event);
        idle();
    }

    void opens(String pkg) {
        comesToTop(pkg, pkg + ".Main");
    }

    @Test
    public void aPickedAppStartsTheOverlayAndAnotherAppStopsIt() {
        opens(CAMERA);
        assertStarted();
        // Coming to the top again in the same app must start nothing new.
        opens(CAMERA);
        assertNull(shadowOf(app).getNextStartedService());

        opens(MAPS);
        assertEquals(WindowViewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void manualModeStartsTheOverlayOnceForAnyAppOnceItMayDraw() {
        app.getSharedPreferences("manual", Context.MODE_PRIVATE).edit().putBoolean("manual", true).commit();
        // With the overlay permission denied, manual mode alone must not start the overlay.
        ShadowSettings.setCanDrawOverlays(false);
        opens(MAPS);
        assertNull(shadowOf(app).getNextStartedService());
        grantOverlay();
        opens(CAMERA);
        assertStarted();
        // Once the overlay is started in manual mode, switching apps neither starts nor stops it.
        opens(MAPS);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void windowsThatAreNoActivityAreIgnored() {
        // A window class that is not an activity leaves sLastPackage at its reset value.
        comesToTop(CAMERA, "android.widget.FrameLayout");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("", AccessibilityService.sLastPackage);
    }

    @Test
    public void withTheMainScreenOpenItsListDecides() {
        openMain();
        // Drops whatever opening the main screen started, so only the camera's start is checked.
        shadowOf(app).clearStartedServices();
        opens(CAMERA);
        assertStarted();
        assertTrue(MainFragment.runningServiceByPackageChanged);
        opens(MAPS);
        assertEquals(WindowViewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(MainFragment.runningServiceByPackageChanged);
    }

    @Test
    public void turningManualOnAndOffLetsAPickedAppStartTheOverlayAgain() {
        app.getSharedPreferences("checked", Context.MODE_PRIVATE).edit().putString(PKG, PKG).commit();
        View manualRow = openMain().get().findViewById(R.id.switch1_layout);
        comesToTop(PKG, MainActivity.class.getName());
        // Each ACTION_DOWN on the manual row toggles the switch, so these two turn manual mode on
        // and back off.
        touch(manualRow, MotionEvent.ACTION_DOWN, 1, 1);
        touch(manualRow, MotionEvent.ACTION_DOWN, 1, 1);
        shadowOf(app).clearStartedServices();
        opens(CAMERA);
        assertStarted();
    }

    @Test
    public void theOverlaysTapsAndGlobalActionsArePerformed() {
        // Message.obtain puts 10 and 20 in arg1 and arg2 as the tap's x and y; the second message
        // asks for global action 3.
        AccessibilityService.shandler.sendMessage(Message.obtain(AccessibilityService.shandler, AccessibilityService.CLICK_MSG, 10, 20));
        AccessibilityService.shandler.sendMessage(Message.obtain(AccessibilityService.shandler, AccessibilityService.GLOBAL_ACTION_MSG, 3, 0));
        idle();
        assertEquals(1, shadowOf(service).getGesturesDispatched().size());
        // The tap gives one dispatched gesture and the action one performed global action, 3. A
        // successful action leaves the permission flag set.
        assertEquals(List.of(3), shadowOf(service).getGlobalActionsPerformed());
        assertTrue(WindowViewService.hasAccessibilityPermission);
    }

    @Test
    @Config(shadows = ShadowRevokedAccessibilityService.class)
    public void aFailedGlobalActionMarksThePermissionLost() {
        AccessibilityService.shandler.sendMessage(Message.obtain(AccessibilityService.shandler, AccessibilityService.GLOBAL_ACTION_MSG, 2, 0));
        idle();
        assertFalse(WindowViewService.hasAccessibilityPermission);
    }
}
