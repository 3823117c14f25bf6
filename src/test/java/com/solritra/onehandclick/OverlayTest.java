/*
 * Robolectric tests for the overlay service: pads are added to the window manager, a swipe opens
 * the control pad, and its buttons either tap at the cursor or run a global action. Each test
 * writes SharedPreferences first, starts the service and then reads the service's static fields.
 * Those fields include the pad views, their window params, the cursor params and the enable flags.
 * An accessibility service is connected before the overlay starts whenever a test inspects the
 * gestures dispatched or the global actions performed.
 */
package com.solritra.onehandclick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

public class OverlayTest extends AppTest {
    /**
     * Converts dp values to the pixel sizes and offsets the service is expected to produce.
     */
    final float density = Resources.getSystem().getDisplayMetrics().density;

    /**
     * Permission is granted before create, because without it the service stops itself (see
     * noPadsWithoutOverlayPermission).
     */
    ServiceController<WindowViewService> startOverlay() {
        grantOverlay();
        return Robolectric.buildService(WindowViewService.class).create();
    }

    /** The accessibility service created and connected as the system does it. */
    ShadowAccessibilityService connectAccessibility() {
        AccessibilityService service = Robolectric.buildService(AccessibilityService.class).create().get();
        service.initHandler();
        // The shadow records dispatched gestures and performed global actions, which the
        // assertions read.
        return shadowOf(service);
    }

    /**
     * Starts at (100, 100) and moves only horizontally. A positive distance moves right, so the
     * right pad is swiped with a negative one to move towards the screen centre.
     */
    static void swipe(View pad, float distance) {
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pad, MotionEvent.ACTION_MOVE, 100 + distance, 100);
        touch(pad, MotionEvent.ACTION_UP, 100 + distance, 100);
    }

    static void press(int button) {
        View view = WindowViewService.controlPadView.findViewById(button);
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
        // Runs work posted to the main looper so the button's action has finished before the
        // caller asserts.
        idle();
    }

    /**
     * Drags across the bottom button. No idle follows, and the second test shows a drag only moves
     * the cursor and dispatches no gesture.
     */
    static void drag(float dx, float dy) {
        View view = WindowViewService.controlPadView.findViewById(R.id.mouse_bottom);
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy);
        touch(view, MotionEvent.ACTION_UP, 10 + dx, 10 + dy);
    }

    /**
     * Display size in pixels, as the service's own window manager reports it.
     */
    static Point screen() {
        Point size = new Point();
        WindowViewService.windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    @Test
    public void padsShowAtTheSavedSizeAndPlaceUntilTheServiceStops() {
        app.getSharedPreferences("swipe", Context.MODE_PRIVATE).edit().putInt("swipe", 30).commit();
        app.getSharedPreferences("swipe_height", Context.MODE_PRIVATE).edit().putInt("swipe_height", 120).commit();
        app.getSharedPreferences("swipe_position", Context.MODE_PRIVATE).edit().putInt("swipe_position", 40).commit();
        ServiceController<WindowViewService> controller = startOverlay();

        View left = WindowViewService.leftIndicatorView.findViewById(R.id.left_indicator_view);
        assertEquals((int) (30 * density), left.getLayoutParams().width);
        assertEquals((int) (120 * density), left.getLayoutParams().height);
        // Worked example: the range (300 - 120) gives 180 / 100 * 40 = 72, so both pads sit at
        // screen height minus (120 + 72) = 192 dp in pixels.
        int y = screen().y - (int) ((120 + (int) ((300 - 120) / 100f * 40)) * density);
        assertEquals(y, WindowViewService.leftIndicatorWindowParams.y);
        assertEquals(y, WindowViewService.rightIndicatorWindowParams.y);
        // Gray is the visible colour when show_swipe_pads has not been set.
        assertEquals(Color.GRAY, ((ColorDrawable) left.getBackground()).getColor());
        assertTrue(WindowViewService.enableLeftIndicator && WindowViewService.enableRightIndicator);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        ShadowWindowManagerImpl windows = Shadow.extract(WindowViewService.windowManager);
        // Only the two pads are added at start, left then right. The control pad is added only
        // after a swipe.
        assertEquals(List.of(WindowViewService.leftIndicatorView, WindowViewService.rightIndicatorView), windows.getViews());

        // Destroying the service removes every window it added and clears both enable flags.
        controller.destroy();
        assertTrue(windows.getViews().isEmpty());
        assertFalse(WindowViewService.enableLeftIndicator || WindowViewService.enableRightIndicator);
    }

    @Test
    public void swipeOpensTheControlPadWhoseButtonsTapAtTheCursorOrActGlobally() {
        // With sensitivity 2, the drag of (30, -15) below moves the cursor by (60, -30).
        app.getSharedPreferences("sensitivity", Context.MODE_PRIVATE).edit().putFloat("sensitivity", 2f).commit();
        // Action 4 is saved for the left button. The right button has nothing saved and falls back
        // to the default.
        app.getSharedPreferences(SettingFragment.LEFT_BT, Context.MODE_PRIVATE).edit().putString("index", "4").commit();
        ShadowAccessibilityService accessibility = connectAccessibility();
        startOverlay();

        swipe(WindowViewService.rightIndicatorView.findViewById(R.id.right_indicator_view), -40 * density);
        assertNotNull(WindowViewService.controlPadView);
        Point centre = new Point(screen().x / 2, screen().y / 2);
        // The control pad places the cursor at the horizontal centre of the screen when it opens.
        assertEquals(centre.x, WindowViewService.cursorParams.x);

        drag(30, -15);
        assertEquals(centre.x + 60, WindowViewService.cursorParams.x);
        assertEquals(centre.y - 30, WindowViewService.cursorParams.y);
        assertTrue(accessibility.getGesturesDispatched().isEmpty());

        // The bottom button taps at the cursor and closes the control pad.
        press(R.id.mouse_bottom);
        assertNull(WindowViewService.controlPadView);
        RectF tap = new RectF();
        // The first stroke of the first dispatched gesture starts at the cursor position, so its
        // bounds' top-left equals the cursor.
        accessibility.getGesturesDispatched().get(0).description().getStroke(0).getPath().computeBounds(tap, true);
        assertEquals(centre.x + 60, tap.left, 0);
        assertEquals(centre.y - 30, tap.top, 0);
        // The tap also vibrates for 30 ms.
        assertEquals(30, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());

        // The pad is reopened before each press. The assertion lists the global actions in press
        // order: the saved 4, then the default right index.
        swipe(WindowViewService.leftIndicatorView.findViewById(R.id.left_indicator_view), 40 * density);
        press(R.id.mouse_left);
        swipe(WindowViewService.leftIndicatorView.findViewById(R.id.left_indicator_view), 40 * density);
        press(R.id.mouse_right);
        assertEquals(List.of(4, SettingFragment.DEFAULT_RIGHT_INDEX), accessibility.getGlobalActionsPerformed());
    }

    @Test
    public void shortOrBackwardSwipesOpenNothing() {
        startOverlay();
        View left = WindowViewService.leftIndicatorView.findViewById(R.id.left_indicator_view);
        // A 40 dp swipe away from the centre and a 10 dp swipe towards it both leave the control
        // pad closed, while 40 dp inward opens it elsewhere.
        swipe(left, -40 * density);
        swipe(left, 10 * density);
        assertNull(WindowViewService.controlPadView);
    }

    @Test
    public void cursorStaysOnTheScreen() {
        startOverlay();
        swipe(WindowViewService.leftIndicatorView.findViewById(R.id.left_indicator_view), 40 * density);
        // Oversized drags clamp the cursor to the last pixel on each axis, and to 0 in the other
        // direction.
        drag(100000, 100000);
        assertEquals(screen().x - 1, WindowViewService.cursorParams.x);
        assertEquals(screen().y - 1, WindowViewService.cursorParams.y);
        drag(-100000, -100000);
        assertEquals(0, WindowViewService.cursorParams.x);
        assertEquals(0, WindowViewService.cursorParams.y);
    }

    @Test
    public void hiddenPadsAreTransparent() {
        // With the pads hidden they are still added, but with a transparent background instead of
        // gray.
        app.getSharedPreferences("show_swipe_pads", Context.MODE_PRIVATE).edit().putBoolean("show_swipe_pads", false).commit();
        startOverlay();
        View right = WindowViewService.rightIndicatorView.findViewById(R.id.right_indicator_view);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) right.getBackground()).getColor());
    }

    @Test
    public void nothingIsSentWithoutAccessibilityPermission() {
        ShadowAccessibilityService accessibility = connectAccessibility();
        startOverlay();
        // The flag is cleared after startup, so it is read when a button is pressed. The pad still
        // opens and closes, but nothing reaches the accessibility service.
        WindowViewService.hasAccessibilityPermission = false;
        View left = WindowViewService.leftIndicatorView.findViewById(R.id.left_indicator_view);
        swipe(left, 40 * density);
        press(R.id.mouse_left);
        swipe(left, 40 * density);
        press(R.id.mouse_bottom);
        assertTrue(accessibility.getGlobalActionsPerformed().isEmpty());
        assertTrue(accessibility.getGesturesDispatched().isEmpty());
    }

    @Test
    public void noPadsWithoutOverlayPermission() {
        // No grantOverlay here, so the service stops itself during create and never enables the
        // left pad.
        ServiceController<WindowViewService> controller = Robolectric.buildService(WindowViewService.class).create();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(WindowViewService.enableLeftIndicator);
        controller.destroy();
    }
}
