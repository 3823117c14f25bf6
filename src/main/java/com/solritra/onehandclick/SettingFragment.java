/*
 * A settings screen that loads stored options into switches and seek bars, then writes each change
 * both to SharedPreferences and to static fields of WindowViewService. Changes to swipe pad width,
 * height and position are also applied at once to the overlay windows through the service's
 * WindowManager. onCreateView must run first, because every listener, the dialog and setMouseImage
 * read the static sView and sContext it sets. Touching one of the three button slots opens a list
 * of actions, and the chosen position in items/icons is saved in a preferences file named by that
 * slot's title. The overlay service is started on creation and stopped on destroy, unless
 * MainFragment's manual toggle is on.
 */
package com.solritra.onehandclick;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class SettingFragment extends Fragment implements View.OnTouchListener {
    public static final String TAG = "SettingFragment";

    /**
     * These titles serve three purposes: the dialog heading, the SharedPreferences file name and
     * the switch key in showDialog. Changing the text therefore moves the stored choice to a new
     * file.
     */
    public static final String LEFT_BT = "Set Left Button";
    public static final String RIGHT_BT = "Set Right Button";
    public static final String BOTTOM_BT = "Set Bottom Button";

    /**
     * An entry's position here is the value that gets stored. It is saved as a string under
     * "index" and copied to WindowViewService.*_INDEX, so reordering entries changes what saved
     * choices mean.
     */
    public static final String[] items = {
            "Touch",
            "Back",
            "Home",
            "Recents",
            "Notifications",
            "Quick Setting",
            "Power Dialog",
            "Split Screen",
            "Lock Screen",
            "Screen Shot"
    };

    /**
     * This array runs parallel to items, one icon per action. showDialog loops over icons.length
     * and reads items[i] at each step, so items needs at least as many entries.
     */
    public static final int[] icons = {
            R.drawable.outline_touch_app_black_24,
            R.drawable.outline_arrow_back_ios_black_24,
            R.drawable.outline_home_black_24,
            R.drawable.outline_menu_black_24,
            R.drawable.outline_notifications_black_24,
            R.drawable.outline_settings_black_24,
            R.drawable.outline_power_settings_new_black_24,
            R.drawable.outline_vertical_align_center_black_24,
            R.drawable.outline_screen_lock_portrait_black_24,
            R.drawable.outline_photo_camera_black_24
    };

    /**
     * Holds the single instance created by newinstance.
     */
    public static SettingFragment sSettingFragment;
    /**
     * sView and sContext are assigned in onCreateView and read by every listener, by the dialog
     * and by setMouseImage.
     */
    public static View sView;
    public static Context sContext;

    /**
     * setMouseImage writes these defaults when no choice is stored yet. Left gets items[1] "Back",
     * right gets items[2] "Home" and bottom gets items[0] "Touch".
     */
    public static final int DEFAULT_LEFT_INDEX = 1;
    public static final int DEFAULT_RIGHT_INDEX = 2;
    public static final int DEFAULT_BOTTOM_INDEX = 0;

    public static final int notUsed = 7;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SettingFragment newinstance() {
        if(sSettingFragment == null)
            sSettingFragment = new SettingFragment();

        return sSettingFragment;
    }

    public SettingFragment() {
        // The layout id goes to Fragment's constructor, but onCreateView below inflates the layout
        // itself and returns that view.
        super(R.layout.fragment_setting);
    }

    private AdView mAdView;

    /**
     * Becomes true only when showSwipeBar actually starts the service. onDestroy checks it, so it
     * only stops a service this fragment started.
     */
    public boolean runningService = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        sView = inflater.inflate(R.layout.fragment_setting, container, false);
        // The context comes from the container, so container must be non-null when this method
        // runs.
        sContext = container.getContext();

        Log.d(TAG, "onCreatView");

        // Starts the overlay service so the pads can be seen while adjusting them. It returns
        // without doing anything when the manual toggle is on.
        showSwipeBar();

        LinearLayout vibrateLayout = sView.findViewById(R.id.vibrate_layout);
        // Touches on the whole row go to onTouch, which flips the stored value and the switch
        // together.
        vibrateLayout.setOnTouchListener(this);

        Switch vibrate = sView.findViewById(R.id.vibrate_sw);
        SharedPreferences vibrateValue = sContext.getSharedPreferences("vibrate", Context.MODE_PRIVATE);
        // The stored value defaults to true when nothing has been saved.
        vibrate.setChecked(vibrateValue.getBoolean("vibrate", true));

        LinearLayout swipeLayout = sView.findViewById(R.id.swipe_layout);
        swipeLayout.setOnTouchListener(this);

        Switch swipe = sView.findViewById(R.id.showSwipe);
        SharedPreferences swipeValue = sContext.getSharedPreferences("show_swipe_pads", Context.MODE_PRIVATE);
        swipe.setChecked(swipeValue.getBoolean("show_swipe_pads", true));

        SeekBar swipeSeekbar = sView.findViewById(R.id.swipeSeekBar);
        SharedPreferences swipeProgressValue = sContext.getSharedPreferences("swipe", Context.MODE_PRIVATE);
        // A stored width replaces the service's static value, and the current static value is the
        // fallback when none is stored. The seek bar and the label then show the result.
        WindowViewService.SWIPE_PAD_SIZE = swipeProgressValue.getInt("swipe", WindowViewService.SWIPE_PAD_SIZE);
        swipeSeekbar.setProgress(WindowViewService.SWIPE_PAD_SIZE);
        TextView swipe_txt = sView.findViewById(R.id.swipeSeekBar_setting);
        swipe_txt.setText(getResources().getString(R.string.swipe_pads_width_start) + WindowViewService.SWIPE_PAD_SIZE + getResources().getString(R.string.swipe_pads_width_end));
        swipeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // One editor is created per listener and reused for every commit while dragging.
            SharedPreferences.Editor editor = swipeProgressValue.edit();
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress is a size in dp, and the service's static field is updated before the
                // pads are resized.
                WindowViewService.SWIPE_PAD_SIZE = progress;

                // 스와이프 패드 크기 변경
                final float scale = Resources.getSystem().getDisplayMetrics().density;
                // For example, 30 dp at density 2.75 gives 82.5, which the cast truncates to 82
                // px.
                int targetWidth = (int) (WindowViewService.SWIPE_PAD_SIZE * scale); // dip to pixels
                // Only enabled indicators are resized. updateViewLayout pushes the changed child
                // size into the attached overlay window.
                if (WindowViewService.enableLeftIndicator) {
                    WindowViewService.leftIndicatorView.findViewById(R.id.left_indicator_view).getLayoutParams().width = targetWidth;
                    WindowViewService.windowManager.updateViewLayout(WindowViewService.leftIndicatorView, WindowViewService.leftIndicatorWindowParams);
                }

                if (WindowViewService.enableRightIndicator) {
                    WindowViewService.rightIndicatorView.findViewById(R.id.right_indicator_view).getLayoutParams().width = targetWidth;
                    WindowViewService.windowManager.updateViewLayout(WindowViewService.rightIndicatorView, WindowViewService.rightIndicatorWindowParams);
                }

                TextView width_txt = sView.findViewById(R.id.swipeSeekBar_setting);
                width_txt.setText(getResources().getString(R.string.swipe_pads_width_start) + WindowViewService.SWIPE_PAD_SIZE + getResources().getString(R.string.swipe_pads_width_end));
                editor.putInt("swipe", WindowViewService.SWIPE_PAD_SIZE);
                // commit writes to disk synchronously on every progress step, so the last dragged
                // value is what stays stored.
                editor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                LinearLayout swipe_layout = sView.findViewById(R.id.swipe_width_layout);
                // Highlights the row while the thumb is held. onStopTrackingTouch fades it back.
                clickAnimation(swipe_layout, Color.DKGRAY, Color.TRANSPARENT);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                LinearLayout swipe_layout = sView.findViewById(R.id.swipe_width_layout);
                clickAnimation(swipe_layout, Color.TRANSPARENT, Color.DKGRAY);
            }
        });

        SeekBar heightSwipeSeekbar = sView.findViewById(R.id.heightSwipeSeekBar);
        SharedPreferences swipeHeightProgressValue = sContext.getSharedPreferences("swipe_height", Context.MODE_PRIVATE);
        // The stored height is loaded the same way as the width, with the current static value as
        // the fallback.
        WindowViewService.SWIPE_PAD_HEIGHT = swipeHeightProgressValue.getInt("swipe_height", WindowViewService.SWIPE_PAD_HEIGHT);
        heightSwipeSeekbar.setProgress(WindowViewService.SWIPE_PAD_HEIGHT);
        TextView heightSwipe_txt = sView.findViewById(R.id.heightSwipeSeekBar_setting);
        heightSwipe_txt.setText(getResources().getString(R.string.swipe_pads_height_start) + WindowViewService.SWIPE_PAD_HEIGHT + getResources().getString(R.string.swipe_pads_height_end));
        heightSwipeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            SharedPreferences.Editor editor = swipeHeightProgressValue.edit();
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                WindowViewService.SWIPE_PAD_HEIGHT = progress;

                // 스와이프 패드 크기 변경
                final float scale = Resources.getSystem().getDisplayMetrics().density;
                int targetHeight = (int) (WindowViewService.SWIPE_PAD_HEIGHT * scale);

                // The position is treated as a percentage of the space left between the current
                // height and the maximum height. For example, a maximum of 300, a height of 200
                // and a position of 50 give (100/100f)*50 = 50 dp.
                int marginOffset = (int)(((WindowViewService.SWIPE_PAD_MAX_HEIGHT - WindowViewService.SWIPE_PAD_HEIGHT) / 100f) * WindowViewService.SWIPE_PAD_POSITION);

                if (WindowViewService.enableLeftIndicator) {
                    WindowViewService.leftIndicatorView.findViewById(R.id.left_indicator_view).getLayoutParams().height = targetHeight;

                    // 위치값 변경
                    Point size = new Point();
                    // getSize fills in the display size in pixels, and its y is the screen height
                    // used below.
                    WindowViewService.windowManager.getDefaultDisplay().getSize(size);
                    // y is the display height minus (pad height + offset) converted from dp to px.
                    // For example, 2000 px − (200 + 50) dp × 2.0 = 1500.
                    WindowViewService.leftIndicatorWindowParams.y = size.y - (int)((WindowViewService.SWIPE_PAD_HEIGHT + marginOffset) * scale);
                    WindowViewService.windowManager.updateViewLayout(WindowViewService.leftIndicatorView, WindowViewService.leftIndicatorWindowParams);
                }

                if (WindowViewService.enableRightIndicator) {
                    WindowViewService.rightIndicatorView.findViewById(R.id.right_indicator_view).getLayoutParams().height = targetHeight;

                    // 위치값 변경
                    Point size = new Point();
                    WindowViewService.windowManager.getDefaultDisplay().getSize(size);
                    // The same formula as for the left pad, so both pads keep the same vertical
                    // placement.
                    WindowViewService.rightIndicatorWindowParams.y = size.y - (int)((WindowViewService.SWIPE_PAD_HEIGHT + marginOffset) * scale);
                    WindowViewService.windowManager.updateViewLayout(WindowViewService.rightIndicatorView, WindowViewService.rightIndicatorWindowParams);
                }

                TextView height_txt = sView.findViewById(R.id.heightSwipeSeekBar_setting);
                height_txt.setText(getResources().getString(R.string.swipe_pads_height_start) + WindowViewService.SWIPE_PAD_HEIGHT + getResources().getString(R.string.swipe_pads_height_end));
                editor.putInt("swipe_height", WindowViewService.SWIPE_PAD_HEIGHT);
                editor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                LinearLayout swipe_layout = sView.findViewById(R.id.swipe_height_layout);
                clickAnimation(swipe_layout, Color.DKGRAY, Color.TRANSPARENT);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                LinearLayout swipe_layout = sView.findViewById(R.id.swipe_height_layout);
                clickAnimation(swipe_layout, Color.TRANSPARENT, Color.DKGRAY);
            }
        });

        SeekBar positionSwipeSeekbar = sView.findViewById(R.id.positionSwipeSeekBar);
        SharedPreferences swipePositionProgressValue = sContext.getSharedPreferences("swipe_position", Context.MODE_PRIVATE);
        // The stored position is loaded with the current static value as the fallback. No text
        // label is updated for this bar.
        WindowViewService.SWIPE_PAD_POSITION = swipePositionProgressValue.getInt("swipe_position", WindowViewService.SWIPE_PAD_POSITION);
        positionSwipeSeekbar.setProgress(WindowViewService.SWIPE_PAD_POSITION);
        positionSwipeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            SharedPreferences.Editor editor = swipePositionProgressValue.edit();
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                WindowViewService.SWIPE_PAD_POSITION = progress;

                // Uses the current height, so changing the position moves the pads without
                // resizing them. A position of 0 gives an offset of 0.
                int marginOffset = (int)(((WindowViewService.SWIPE_PAD_MAX_HEIGHT - WindowViewService.SWIPE_PAD_HEIGHT) / 100f) * WindowViewService.SWIPE_PAD_POSITION);

                final float scale = Resources.getSystem().getDisplayMetrics().density;
                if (WindowViewService.enableLeftIndicator) {
                    // 위치값 변경
                    Point size = new Point();
                    WindowViewService.windowManager.getDefaultDisplay().getSize(size);
                    // Only the window's y changes here, so the child view's size stays as the
                    // height bar last set it.
                    WindowViewService.leftIndicatorWindowParams.y = size.y - (int)((WindowViewService.SWIPE_PAD_HEIGHT + marginOffset) * scale);
                    WindowViewService.windowManager.updateViewLayout(WindowViewService.leftIndicatorView, WindowViewService.leftIndicatorWindowParams);
                }

                if (WindowViewService.enableRightIndicator) {
                    // 위치값 변경
                    Point size = new Point();
                    WindowViewService.windowManager.getDefaultDisplay().getSize(size);
                    WindowViewService.rightIndicatorWindowParams.y = size.y - (int)((WindowViewService.SWIPE_PAD_HEIGHT + marginOffset) * scale);
                    WindowViewService.windowManager.updateViewLayout(WindowViewService.rightIndicatorView, WindowViewService.rightIndicatorWindowParams);
                }

                editor.putInt("swipe_position", WindowViewService.SWIPE_PAD_POSITION);
                editor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                LinearLayout swipe_layout = sView.findViewById(R.id.swipe_position_layout);
                clickAnimation(swipe_layout, Color.DKGRAY, Color.TRANSPARENT);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                LinearLayout swipe_layout = sView.findViewById(R.id.swipe_position_layout);
                clickAnimation(swipe_layout, Color.TRANSPARENT, Color.DKGRAY);
            }
        });


        SeekBar sensitivitySeekBar = sView.findViewById(R.id.sensitivityBar);
        // The bar works in tenths of the sensitivity, so 1.5 shows as progress 15. The starting
        // value is the service's current static value, not one read from preferences here.
        sensitivitySeekBar.setProgress((int)(WindowViewService.SENSITIVITY*10));
        TextView sensitivity_txt = sView.findViewById(R.id.sensitivity_setting);
        sensitivity_txt.setText("   Control Sensitivity (" + WindowViewService.SENSITIVITY + ")");
        sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            SharedPreferences sensitivityValue = sContext.getSharedPreferences("sensitivity", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sensitivityValue.edit();
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts back from tenths, so progress 15 becomes 1.5f. Progress 0 gives a
                // sensitivity of 0.
                WindowViewService.SENSITIVITY = (float)progress/10;

                TextView control_txt = sView.findViewById(R.id.sensitivity_setting);
                control_txt.setText("   Control Sensitivity (" + WindowViewService.SENSITIVITY + ")");

                editor.putFloat("sensitivity", WindowViewService.SENSITIVITY);
                editor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                LinearLayout control_layout = sView.findViewById(R.id.sensitivity_layout);
                clickAnimation(control_layout, Color.DKGRAY, Color.TRANSPARENT);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                LinearLayout control_layout = sView.findViewById(R.id.sensitivity_layout);
                clickAnimation(control_layout, Color.TRANSPARENT, Color.DKGRAY);
            }
        });

        SeekBar control_seekBar = sView.findViewById(R.id.control_seekBar);
        // The pad size also starts from the service's static value. Changes are saved to the
        // "mouse" preferences file.
        control_seekBar.setProgress(WindowViewService.CONTROL_PAD_SIZE);
        TextView control_txt = sView.findViewById(R.id.controlPad_setting);
        control_txt.setText("   Control Pad Size (" + WindowViewService.CONTROL_PAD_SIZE + "dp)");

        LinearLayout mouse_layout = sView.findViewById(R.id.mouse_setting_layout);
        ViewGroup.LayoutParams params = mouse_layout.getLayoutParams();
        // The preview layout is made square, with each side equal to the pad size in dp converted
        // to pixels. For example, 120 dp at density 2 gives 240 px.
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        int targetWidth = (int) (WindowViewService.CONTROL_PAD_SIZE * scale);
        params.width = params.height = targetWidth;
        mouse_layout.setLayoutParams(params);
        control_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            SharedPreferences mouseSharedValue = sContext.getSharedPreferences("mouse", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mouseSharedValue.edit();
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                WindowViewService.CONTROL_PAD_SIZE = progress;

                TextView control_txt = sView.findViewById(R.id.controlPad_setting);
                control_txt.setText("   Control Pad Size (" + WindowViewService.CONTROL_PAD_SIZE + "dp)");

                editor.putInt("mouse", WindowViewService.CONTROL_PAD_SIZE);
                editor.commit();

                // The preview is resized on every step, so it tracks the bar while dragging.
                LinearLayout mouse_layout = sView.findViewById(R.id.mouse_setting_layout);

                ViewGroup.LayoutParams params = mouse_layout.getLayoutParams();
                final float scale = Resources.getSystem().getDisplayMetrics().density;
                int targetWidth = (int) (WindowViewService.CONTROL_PAD_SIZE * scale);
                params.width = params.height = targetWidth;
                mouse_layout.setLayoutParams(params);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                LinearLayout control_layout = sView.findViewById(R.id.control_pad_layout);
                clickAnimation(control_layout, Color.DKGRAY, Color.TRANSPARENT);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                LinearLayout control_layout = sView.findViewById(R.id.control_pad_layout);
                clickAnimation(control_layout, Color.TRANSPARENT, Color.DKGRAY);
            }
        });

        sView.findViewById(R.id.mouse_left).setOnTouchListener(this);
        // Each slot shows its stored action icon, or writes and shows the slot's default when
        // nothing is stored yet.
        setMouseImage(sView.findViewById(R.id.mouse_view_image_l), LEFT_BT);

        sView.findViewById(R.id.mouse_right).setOnTouchListener(this);
        setMouseImage(sView.findViewById(R.id.mouse_view_image_r), RIGHT_BT);

        sView.findViewById(R.id.mouse_bottom).setOnTouchListener(this);
        setMouseImage(sView.findViewById(R.id.mouse_view_image_b), BOTTOM_BT);

        // ***** AD View ****** //
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(sContext, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        mAdView = sView.findViewById(R.id.adViewSetting);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // ***** AD View End ****** //

        return sView;
    }

    public void showSwipeBar() {
        // While the manual toggle is on, the service is left to that toggle and runningService
        // stays false.
        if(MainFragment.manualOnOffBtState)
            return;

        // The intent is stored on MainFragment so that code there and onDestroy can stop the same
        // service.
        MainFragment.intentServiceWindow = new Intent(sContext, WindowViewService.class);
        sContext.startService(MainFragment.intentServiceWindow);
        runningService = true;
    }

    @Override
    public void onDestroy() {
        // The service is stopped only if this fragment started it, the manual toggle is still off
        // and the intent exists.
        if(runningService && !MainFragment.manualOnOffBtState && MainFragment.intentServiceWindow != null) {
            sContext.stopService(MainFragment.intentServiceWindow);
            runningService = false;
        }

        super.onDestroy();
    }

    /**
     * Builds a single-choice list of every action, with the slot's stored index checked. A click
     * saves the new index at once and updates both the slot icon and the matching service index.
     * OK and Cancel only dismiss the dialog, so a clicked choice stays saved either way.
     */
    public void showDialog(String title) {
        View dialogLayout = getLayoutInflater().inflate(R.layout.button_dialog_view, null);

        final ListView listview ;
        ButtonListViewAdapter adapter;

        listview = dialogLayout.findViewById(R.id.listview);
        SharedPreferences item = sContext.getSharedPreferences(title, Context.MODE_PRIVATE);
        // "0" is the fallback, but setMouseImage has normally already stored a default for each
        // slot.
        String currentIndex = item.getString("index", "0");

        adapter = new ButtonListViewAdapter() ;
        listview.setAdapter(adapter) ;

        for(int i = 0 ; i < icons.length ; ++i) {
            // The stored string is parsed on each pass, so it must hold a decimal integer or
            // parseInt throws.
            listview.setItemChecked(i, i == Integer.parseInt(currentIndex));
            adapter.addItem(sContext.getDrawable(icons[i]), items[i], i == Integer.parseInt(currentIndex));
        }

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // This handle opens the same preferences file named by the title, and its editor is
            // reused for each click.
            SharedPreferences item = sContext.getSharedPreferences(title, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = item.edit();

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                editor.putString("index", Integer.toString(index));
                editor.commit();

                // The title selects which slot icon and service index to update. A title other
                // than the three constants is saved but changes neither.
                switch (title) {
                    case LEFT_BT:
                        ((ImageView)sView.findViewById(R.id.mouse_view_image_l)).setImageResource(icons[index]);
                        WindowViewService.LEFT_INDEX = index;
                        break;
                    case RIGHT_BT:
                        ((ImageView)sView.findViewById(R.id.mouse_view_image_r)).setImageResource(icons[index]);
                        WindowViewService.RIGHT_INDEX = index;
                        break;
                    case BOTTOM_BT:
                        ((ImageView)sView.findViewById(R.id.mouse_view_image_b)).setImageResource(icons[index]);
                        WindowViewService.BOTTOM_INDEX = index;
                        break;
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(sContext);
        builder.setTitle(title);
        switch (title) {
            case LEFT_BT:
                builder.setIcon(R.drawable.mouse_left);
                break;
            case RIGHT_BT:
                builder.setIcon(R.drawable.mouse_right);
                break;
            case BOTTOM_BT:
                builder.setIcon(R.drawable.mouse_bottom);
                break;
        }
        // The dialog ignores outside touches.
        builder.setCancelable(false);
        builder.setView(dialogLayout);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // onKey returns true for every key, so each key press is consumed, including Back. Only
        // the Home key code dismisses the dialog here.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_HOME) {
                    dialogInterface.dismiss();
                }
                return true;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reads the slot's stored index. When none exists, it stores the slot's default and uses that.
     * The loop sets the icon whose position matches, and an index outside icons leaves the image
     * unchanged.
     */
    public void setMouseImage(ImageView iv, String title) {
        SharedPreferences item = sContext.getSharedPreferences(title, Context.MODE_PRIVATE);
        String currentIndex = item.getString("index", null);
        if(currentIndex == null) {
            SharedPreferences.Editor editor = item.edit();
            String index;
            if (title.equals(LEFT_BT))
                index = Integer.toString(DEFAULT_LEFT_INDEX);
            else if (title.equals(RIGHT_BT))
                index = Integer.toString(DEFAULT_RIGHT_INDEX);
            else if (title.equals(BOTTOM_BT))
                index = Integer.toString(DEFAULT_BOTTOM_INDEX);
            else
                index = "0";
            editor.putString("index", index);
            editor.commit();
            currentIndex = index;
        }

        for(int i = 0 ; i < icons.length ; ++i) {
            if (i == Integer.parseInt(currentIndex))
                iv.setImageResource(icons[i]);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On a press, the view is highlighted and the action for its id runs. On a release, the
        // highlight fades back. Other actions are ignored.
        int action = event.getAction();
        if(action == MotionEvent.ACTION_DOWN) {
            clickAnimation(v, Color.DKGRAY, Color.TRANSPARENT);
            switch (v.getId()) {
                case R.id.mouse_bottom:
                    showDialog(BOTTOM_BT);
                    break;
                case R.id.mouse_left:
                    showDialog(LEFT_BT);
                    break;
                case R.id.mouse_right:
                    showDialog(RIGHT_BT);
                    break;
                case R.id.vibrate_layout:
                    // The new value is the opposite of the service's current static flag, not of
                    // the switch's visual state.
                    boolean onOff = true;
                    if(WindowViewService.vibrateOnOff)
                        onOff = false;
                    SharedPreferences item = sContext.getSharedPreferences("vibrate", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = item.edit();
                    editor.putBoolean("vibrate", onOff);
                    editor.commit();
                    // The preference, the service flag and the switch are all set to the same
                    // value, so they stay in step.
                    WindowViewService.vibrateOnOff = onOff;
                    ((Switch)sView.findViewById(R.id.vibrate_sw)).setChecked(onOff);
                    break;
                case R.id.swipe_layout:
                    onOff = true;
                    if(WindowViewService.swipeShowHide)
                        onOff = false;
                    item = sContext.getSharedPreferences("show_swipe_pads", Context.MODE_PRIVATE);
                    editor = item.edit();

                    // The service flag is set before committing, so the overlay reads the new
                    // value even if the write is slow.
                    WindowViewService.swipeShowHide = onOff;
                    editor.putBoolean("show_swipe_pads", onOff);
                    editor.commit();

                    ((Switch)sView.findViewById(R.id.showSwipe)).setChecked(onOff);

                    // **** 스와이프바 표시 ****
                    if(WindowViewService.enableLeftIndicator) {
                        // Grey shows the pads and transparent hides them. This recolors the views
                        // and leaves their windows in place, and the right pad is updated inside
                        // the same check.
                        int color = Color.GRAY;
                        if (onOff == false)
                            color = Color.TRANSPARENT;   // 컨트롤 스와이프 패드 hide
                        WindowViewService.leftIndicatorView.findViewById(R.id.left_indicator_view).setBackgroundColor(color);
                        WindowViewService.windowManager.updateViewLayout(WindowViewService.leftIndicatorView, WindowViewService.leftIndicatorWindowParams);

                        WindowViewService.rightIndicatorView.findViewById(R.id.right_indicator_view).setBackgroundColor(color);
                        WindowViewService.windowManager.updateViewLayout(WindowViewService.rightIndicatorView, WindowViewService.rightIndicatorWindowParams);
                    }
                    // **** swipeShowHide ****
                    break;
            }
        } else if(event.getAction() == MotionEvent.ACTION_UP) {
            // Reverses the press highlight from ACTION_DOWN.
            clickAnimation(v, Color.TRANSPARENT, Color.DKGRAY);
        }

        // Returning true consumes the press, so this view keeps receiving the rest of the gesture,
        // including the ACTION_UP above.
        return true;
    }

    /**
     * Every call builds and starts a fresh animator, so overlapping calls on one view can run at
     * the same time, and each sets the background on every frame.
     */
    public void clickAnimation(View tv, int fromColor, int toColor) {
        ValueAnimator colorAnimation = new ValueAnimator();
        // The values run from toColor to fromColor. So a call with (Color.DKGRAY, Color.TRANSPARENT)
        // fades from transparent to dark grey over 500 ms, and the reverse call fades back.
        colorAnimation.setIntValues(toColor, fromColor);
        // ArgbEvaluator blends alpha, red, green and blue separately, so the fade passes through
        // partly transparent grey.
        colorAnimation.setEvaluator(new ArgbEvaluator());
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // The animated value is a boxed packed ARGB int, which is cast back before it is
                // applied as the background.
                tv.setBackgroundColor((Integer)animator.getAnimatedValue());
            }

        });
        // The fade takes 500 ms in either direction.
        colorAnimation.setDuration(500);
        colorAnimation.start();
    }
}
