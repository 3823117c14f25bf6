/*
 * Watches window-state changes and, when an activity from a different package comes to the front,
 * decides whether WindowViewService should run. Each switch becomes a TOP_PACKAGE_CHANGED message,
 * sent to MainFragment.sHandler when that handler exists and otherwise to this service's own
 * main-looper handler built by initHandler. The same handler also performs taps (CLICK_MSG) and
 * global actions (GLOBAL_ACTION_MSG) posted to it by other code. sLastPackage, the two running
 * flags and intentServiceWindow are static and shared across calls. initHandler must run before
 * anything is posted to shandler; onServiceConnected runs it, and onAccessibilityEvent runs it if
 * shandler is still null.
 */
package com.solritra.onehandclick;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.GestureDescription;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

public class AccessibilityService extends android.accessibilityservice.AccessibilityService {
    private static final String TAG = "AccessibilityService";
    public static BroadcastReceiver sReceiver;
    /**
     * Package of the last foreground activity seen; it starts empty and is overwritten on every
     * activity event.
     */
    public static String sLastPackage = "";
    public static final String CHANGE_APP_EVENT = "com.solritra.intent.changepackage";
    public static final String ACTION_EVENT = "com.solritra.action";
    public static final String TOUCH_EVENT = "com.solritra.touch";

    /**
     * Values for Message.what on shandler; CLICK_MSG carries x and y in arg1 and arg2, and
     * GLOBAL_ACTION_MSG carries the action id in arg1.
     */
    public static final int CLICK_MSG = 1;
    public static final int GLOBAL_ACTION_MSG = 2;
    public static final int TOP_PACKAGE_CHANGED = 3;

    /**
     * Main-looper handler that initHandler creates; setHandler replaces it, and messages already
     * queued stay with the old instance.
     */
    public static Handler shandler;
    /**
     * Gesture callback that initHandler creates and that every CLICK_MSG dispatch passes along.
     */
    public static GestureResultCallback callback;

    /**
     * Returns null when the package manager cannot resolve the component as an activity, so only
     * events from real activities are routed.
     */
    private ActivityInfo tryGetActivity(ComponentName component) {
        try {
            return getPackageManager().getActivityInfo(component, 0);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        if (accessibilityEvent == null) return;

        try {
            Log.d(TAG, "event : " + accessibilityEvent.getEventType());

            // A null package or class name throws here, and the outer catch only logs it.
            ComponentName componentName =
                    new ComponentName(
                            accessibilityEvent.getPackageName().toString(),
                            accessibilityEvent.getClassName().toString()
                    );

            ActivityInfo activityInfo = tryGetActivity(componentName);
            boolean isActivity = activityInfo != null;
            if (isActivity) {
                Log.d(TAG, "Catch Event Package Name : " + accessibilityEvent.getPackageName());
                // contains() is a substring test, so a package that is part of the stored name
                // also counts as the same. A repeat of the last package is only recorded; the
                // first event for another package routes.
                if(sLastPackage.contains(accessibilityEvent.getPackageName().toString())) {
                    sLastPackage = accessibilityEvent.getPackageName().toString();
                }
                else {
                    sLastPackage = accessibilityEvent.getPackageName().toString();

                    // Runs on each switch to a new package, before either handler is messaged.
                    WindowViewService.removeView();

                    if (MainFragment.sHandler == null) {
                        // No foreground handler: fall back to the service's own static handler.
                        if (shandler == null) {
                            initHandler();
                            Log.d(TAG, "init handler by changing package : " + accessibilityEvent.getPackageName());
                        }
                        Message msg = shandler.obtainMessage();
                        msg.what = TOP_PACKAGE_CHANGED;
                        msg.obj = accessibilityEvent.getPackageName();
                        shandler.sendMessage(msg);
                        Log.d(TAG, "bg run onehandclick : " + accessibilityEvent.getPackageName());
                    } else if (MainFragment.sHandler != null) {
                        // When the foreground handler takes over, both flags are cleared so that a
                        // later background TOP_PACKAGE_CHANGED starts the service again instead of
                        // assuming it is already running.
                        if (runningServiceByPackageChanged) {
                            runningServiceByManualSetting = false;
                            runningServiceByPackageChanged = false;
                        }

                        Message msg = MainFragment.sHandler.obtainMessage();
                        msg.what = MainFragment.TOP_PACKAGE_CHANGED;
                        msg.obj = accessibilityEvent.getPackageName();
                        MainFragment.sHandler.sendMessage(msg);
                        Log.d(TAG, "fg run onehandclick : " + accessibilityEvent.getPackageName());
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Intent from the last start of WindowViewService; finishOneHandeClickByPackageChanged needs
     * it to stop the same service, and it stays null until the first start.
     */
    public static Intent intentServiceWindow;

    public static void setHandler(Handler handler) {
        shandler = handler;
    }

    /**
     * True only between a successful runOneHandeClickByPackageChanged and
     * finishOneHandeClickByPackageChanged.
     */
    public static boolean runningServiceByPackageChanged = false;
    /**
     * In manual mode this copies runningServiceByPackageChanged after a start attempt; it is
     * cleared when manual mode is turned off.
     */
    public static boolean runningServiceByManualSetting = false;

    /**
     * Builds the gesture callback and a new shandler on the main looper; a second call replaces
     * both.
     */
    public void initHandler() {
        callback = new GestureResultCallback() {
            @Override
            public void onCompleted(GestureDescription gestureDescription) {
                super.onCompleted(gestureDescription);
                Log.d(TAG, "gesture completed");
            }

            @Override
            public void onCancelled(GestureDescription gestureDescription) {
                super.onCancelled(gestureDescription);
                Log.d(TAG, "gesture cancelled");
                // A cancelled gesture is treated as losing the service: it disables itself and
                // clears the permission flag in WindowViewService.
                disableSelf();
                WindowViewService.hasAccessibilityPermission = false;
                Log.d(TAG, "disableSelf / hasAccessibilityPermission = false");

            }
        };

        setHandler(new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                boolean result;
                switch (msg.what) {
                    case CLICK_MSG:
                        int focusX = msg.arg1;
                        int focusY = msg.arg2;
                        result = false;
                        try {
                            // An exception from building or dispatching the gesture is logged, and
                            // result then stays false.
                            result = dispatchGesture(createClick(focusX, focusY), callback, null);
                        } catch (Exception e) {
                            Log.d(TAG, "CLICK_MSG Exception = " + e.getMessage());
                        }
                        Log.d(TAG, "CLICK_MSG result = " + result);
                        break;

                    case GLOBAL_ACTION_MSG:
                        int action = msg.arg1;
                        result = performGlobalAction(action);
                        // performGlobalAction returning false is taken to mean accessibility
                        // permission is gone.
                        if (!result) {
                            WindowViewService.hasAccessibilityPermission = false;
                            Log.d(TAG, "accessibility permission revoked, because Global action : " + result);
                        }
                        Log.d(TAG, "GLOBAL_ACTION_MSG result = " + result);
                        break;

                    case TOP_PACKAGE_CHANGED:
                        // With the "manual" preference on, the service starts once whatever
                        // package is in front; if the overlay permission is missing, both flags
                        // stay false, so the next package change tries again.
                        boolean manual = getApplication().getSharedPreferences("manual", MODE_PRIVATE).getBoolean("manual", false);
                        if(manual) {
                            if(!runningServiceByManualSetting && !runningServiceByPackageChanged) {
                                runOneHandeClickByPackageChanged();
                                runningServiceByManualSetting = runningServiceByPackageChanged;
                            }
                        } else {
                            if(runningServiceByManualSetting) {
                                runningServiceByManualSetting = false;
                                finishOneHandeClickByPackageChanged();
                            }
                            // CustomChoiceListViewAdapter stores a checked package P under key P
                            // with value P, so getString(P) equals P only for checked apps; an
                            // unchecked app gets the default and the service is stopped if a
                            // package change had started it.
                            String pkgName = getApplication().getSharedPreferences("checked", MODE_PRIVATE).getString((String) msg.obj, "");
                            if (pkgName.equals((String) msg.obj)) {
                                if(!runningServiceByPackageChanged) {
                                    runOneHandeClickByPackageChanged();
                                }
                            } else {
                                if(runningServiceByPackageChanged) {
                                    finishOneHandeClickByPackageChanged();
                                }
                            }
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        AccessibilityServiceInfo info = getServiceInfo();
        // Only window-state changes are delivered, which are the events that mark an activity
        // switch.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;

        setServiceInfo(info);

        // Prepares the handler as soon as the service connects, so posted clicks and global
        // actions work before any package change.
        initHandler();
    }

    public void runOneHandeClickByPackageChanged() {
        // Starts only with the overlay permission; without it the flag stays false and nothing is
        // stored.
        if(Settings.canDrawOverlays(getApplication())) {
            intentServiceWindow = new Intent(getApplication(), WindowViewService.class);
            getApplication().startService(intentServiceWindow);
            runningServiceByPackageChanged = true;
        }
    }

    public void finishOneHandeClickByPackageChanged() {
        // Does nothing if the service was never started from here, and leaves the flag unchanged
        // in that case.
        if(intentServiceWindow != null) {
            getApplication().stopService(intentServiceWindow);
            runningServiceByPackageChanged = false;
        }
    }

    /**
     * A one-point stroke starting at 0 ms and lasting 2 ms, which acts as a tap at (x, y); it
     * returns null if building fails.
     */
    private static GestureDescription createClick(float x, float y) {
        GestureDescription result = null;
        try {
            Path clickPath = new Path();
            clickPath.moveTo(x, y);
            GestureDescription.StrokeDescription clickStroke =
                    new GestureDescription.StrokeDescription(clickPath, 0, 2);
            GestureDescription.Builder clickBuilder = new GestureDescription.Builder();
            clickBuilder.addStroke(clickStroke);
            result = clickBuilder.build();
        } catch (Exception e) {
            Log.d(TAG, "createClick Exception : " + e.getMessage());
        }
        return result;
    }

    @Override
    public void onInterrupt() {
        // Interruptions are only logged; the service keeps no feedback state to reset.
        Log.e("TEST", "OnInterrupt");
    }

}
