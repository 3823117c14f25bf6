package com.solritra.onehandclick;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.IBinder;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Overlay service: two swipe pads on the screen edges. Swiping a pad away from its edge opens the
 * control pad and a cursor; dragging on the control pad moves the cursor, and its buttons tap at
 * the cursor or perform a global action through AccessibilityService. The settings are static so
 * SettingFragment can change them, and the open pad windows, while the service runs.
 */
public class WindowViewService extends Service {
    private static final String CHANNEL_ID = "onehandclick";
    private static final int NOTIFICATION_ID = 1;
    /**
     * A drag this far (dp) away from a pad's edge counts as a swipe.
     */
    private static final int SWIPE_DISTANCE = 30;
    private static final int CURSOR_SIZE = 12;

    public static WindowManager windowManager;
    public static View leftIndicatorView;
    public static View rightIndicatorView;
    public static WindowManager.LayoutParams leftIndicatorWindowParams;
    public static WindowManager.LayoutParams rightIndicatorWindowParams;
    public static boolean enableLeftIndicator = false;
    public static boolean enableRightIndicator = false;

    /**
     * Sizes are in dp. POSITION runs from 0 to 100 over the room left below the maximum height.
     */
    public static int SWIPE_PAD_SIZE = 20;
    public static int SWIPE_PAD_HEIGHT = 100;
    public static int SWIPE_PAD_MAX_HEIGHT = 300;
    public static int SWIPE_PAD_POSITION = 50;
    public static float SENSITIVITY = 1.5f;
    public static int CONTROL_PAD_SIZE = 150;

    /**
     * Action indexes into SettingFragment.items for the control pad's three buttons.
     */
    public static int LEFT_INDEX = SettingFragment.DEFAULT_LEFT_INDEX;
    public static int RIGHT_INDEX = SettingFragment.DEFAULT_RIGHT_INDEX;
    public static int BOTTOM_INDEX = SettingFragment.DEFAULT_BOTTOM_INDEX;

    public static boolean vibrateOnOff = true;
    public static boolean swipeShowHide = true;
    /**
     * Cleared by AccessibilityService when a gesture or global action fails.
     */
    public static boolean hasAccessibilityPermission = true;

    static View controlPadView;
    static View cursorView;
    static WindowManager.LayoutParams cursorParams;
    static float cursorX;
    static float cursorY;

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, createNotification());

        // The settings screen saves each value in its own file. Nothing saved keeps the static value.
        SWIPE_PAD_SIZE = getSharedPreferences("swipe", MODE_PRIVATE).getInt("swipe", SWIPE_PAD_SIZE);
        SWIPE_PAD_HEIGHT = getSharedPreferences("swipe_height", MODE_PRIVATE).getInt("swipe_height", SWIPE_PAD_HEIGHT);
        SWIPE_PAD_POSITION = getSharedPreferences("swipe_position", MODE_PRIVATE).getInt("swipe_position", SWIPE_PAD_POSITION);
        SENSITIVITY = getSharedPreferences("sensitivity", MODE_PRIVATE).getFloat("sensitivity", SENSITIVITY);
        CONTROL_PAD_SIZE = getSharedPreferences("mouse", MODE_PRIVATE).getInt("mouse", CONTROL_PAD_SIZE);
        vibrateOnOff = getSharedPreferences("vibrate", MODE_PRIVATE).getBoolean("vibrate", true);
        swipeShowHide = getSharedPreferences("show_swipe_pads", MODE_PRIVATE).getBoolean("show_swipe_pads", true);
        LEFT_INDEX = savedIndex(SettingFragment.LEFT_BT, LEFT_INDEX);
        RIGHT_INDEX = savedIndex(SettingFragment.RIGHT_BT, RIGHT_INDEX);
        BOTTOM_INDEX = savedIndex(SettingFragment.BOTTOM_BT, BOTTOM_INDEX);

        // SettingFragment starts the service without asking, and no window can be added without it.
        if (!Settings.canDrawOverlays(this)) {
            stopSelf();
            return;
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        leftIndicatorWindowParams = padParams(Gravity.LEFT);
        leftIndicatorView = createPad(R.id.left_indicator_view, 1);
        windowManager.addView(leftIndicatorView, leftIndicatorWindowParams);
        enableLeftIndicator = true;

        rightIndicatorWindowParams = padParams(Gravity.RIGHT);
        rightIndicatorView = createPad(R.id.right_indicator_view, -1);
        windowManager.addView(rightIndicatorView, rightIndicatorWindowParams);
        enableRightIndicator = true;
    }

    private int savedIndex(String title, int index) {
        return Integer.parseInt(getSharedPreferences(title, MODE_PRIVATE).getString("index", Integer.toString(index)));
    }

    private Notification createNotification() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.baseline_touch_app_white_24)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_text))
                .build();
    }

    private static WindowManager.LayoutParams overlayParams(int width, int height, int flags) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | flags,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }

    /**
     * Same place as SettingFragment's height and position listeners give: y is counted up from the
     * display height by the pad's height and its share of the room below the maximum height.
     */
    private WindowManager.LayoutParams padParams(int side) {
        WindowManager.LayoutParams params = overlayParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, 0);
        params.gravity = Gravity.TOP | side;
        int marginOffset = (int)(((SWIPE_PAD_MAX_HEIGHT - SWIPE_PAD_HEIGHT) / 100f) * SWIPE_PAD_POSITION);
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        params.y = size.y - (int)((SWIPE_PAD_HEIGHT + marginOffset) * scale);
        return params;
    }

    /**
     * The pad window holds one child with the given id, whose layout params carry the pad's size.
     * direction is 1 where a swipe goes right (the left pad) and -1 where it goes left.
     */
    private View createPad(int id, int direction) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        FrameLayout window = new FrameLayout(this);
        View pad = new View(this);
        pad.setId(id);
        pad.setBackgroundColor(swipeShowHide ? Color.GRAY : Color.TRANSPARENT);
        window.addView(pad, new FrameLayout.LayoutParams((int)(SWIPE_PAD_SIZE * scale), (int)(SWIPE_PAD_HEIGHT * scale)));
        pad.setOnTouchListener(new View.OnTouchListener() {
            float downX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getRawX();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE
                        && (event.getRawX() - downX) * direction > SWIPE_DISTANCE * scale) {
                    showControlPad();
                }
                return true;
            }
        });
        return window;
    }

    /**
     * Opens the control pad at the bottom centre and the cursor at the screen's centre. A pad
     * already open stays as it is.
     */
    void showControlPad() {
        if (controlPadView != null) return;
        final float scale = Resources.getSystem().getDisplayMetrics().density;

        controlPadView = LayoutInflater.from(this).inflate(R.layout.control_pad, null);
        setButton(R.id.mouse_left, R.id.mouse_view_image_l, LEFT_INDEX);
        setButton(R.id.mouse_right, R.id.mouse_view_image_r, RIGHT_INDEX);
        setButton(R.id.mouse_bottom, R.id.mouse_view_image_b, BOTTOM_INDEX);
        int padSize = (int)(CONTROL_PAD_SIZE * scale);
        WindowManager.LayoutParams controlPadParams = overlayParams(padSize, padSize, 0);
        controlPadParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        windowManager.addView(controlPadView, controlPadParams);

        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        cursorX = size.x / 2f;
        cursorY = size.y / 2f;
        int cursorSize = (int)(CURSOR_SIZE * scale);
        cursorParams = overlayParams(cursorSize, cursorSize, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        cursorParams.x = (int) cursorX;
        cursorParams.y = (int) cursorY;
        cursorView = new View(this);
        cursorView.setBackgroundColor(Color.RED);
        windowManager.addView(cursorView, cursorParams);
    }

    /**
     * Each button both moves the cursor when dragged and performs its action when tapped.
     */
    private void setButton(int buttonId, int imageId, int index) {
        ((ImageView) controlPadView.findViewById(imageId)).setImageResource(SettingFragment.icons[index]);
        final int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        controlPadView.findViewById(buttonId).setOnTouchListener(new View.OnTouchListener() {
            float lastX, lastY, moved;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        moved = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - lastX;
                        float dy = event.getRawY() - lastY;
                        moved += Math.abs(dx) + Math.abs(dy);
                        moveCursor(dx, dy);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (moved < touchSlop) performAction(index);
                        break;
                }
                lastX = event.getRawX();
                lastY = event.getRawY();
                return true;
            }
        });
    }

    /**
     * The cursor moves by the finger's movement times SENSITIVITY and stays on the screen.
     */
    void moveCursor(float dx, float dy) {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        cursorX = Math.max(0, Math.min(size.x - 1, cursorX + dx * SENSITIVITY));
        cursorY = Math.max(0, Math.min(size.y - 1, cursorY + dy * SENSITIVITY));
        cursorParams.x = (int) cursorX;
        cursorParams.y = (int) cursorY;
        windowManager.updateViewLayout(cursorView, cursorParams);
    }

    /**
     * Index 0 taps at the cursor; 1 to 9 are Android's GLOBAL_ACTION_* values in the order of
     * SettingFragment.items. The control pad and cursor go first, so the tap reaches the app
     * beneath them.
     */
    void performAction(int index) {
        if (vibrateOnOff) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE))
                    .vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        int x = (int) cursorX;
        int y = (int) cursorY;
        removeView();

        if (!hasAccessibilityPermission || AccessibilityService.shandler == null) return;
        Message msg = AccessibilityService.shandler.obtainMessage();
        if (index == 0) {
            msg.what = AccessibilityService.CLICK_MSG;
            msg.arg1 = x;
            msg.arg2 = y;
        } else {
            msg.what = AccessibilityService.GLOBAL_ACTION_MSG;
            msg.arg1 = index;
        }
        AccessibilityService.shandler.sendMessage(msg);
    }

    /**
     * Removes the control pad and cursor where they show; the swipe pads stay.
     */
    public static void removeView() {
        if (controlPadView != null) {
            windowManager.removeView(controlPadView);
            controlPadView = null;
        }
        if (cursorView != null) {
            windowManager.removeView(cursorView);
            cursorView = null;
        }
    }

    @Override
    public void onDestroy() {
        removeView();
        if (enableLeftIndicator) {
            windowManager.removeView(leftIndicatorView);
            enableLeftIndicator = false;
        }
        if (enableRightIndicator) {
            windowManager.removeView(rightIndicatorView);
            enableRightIndicator = false;
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
