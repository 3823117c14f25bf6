/*
 * Hosts the app's single screen: a toolbar with a search box and two text menu items, and a frame
 * layout that swaps between the main, settings and tip fragments. Each time the activity resumes
 * it checks the overlay and accessibility permissions. For each one that is missing it shows a
 * dialog that cannot be cancelled and sends the user to the matching system settings page. Static
 * fields expose the context, menu, search view and both dialogs, so other classes such as
 * MainFragment's touch handler can run the accessibility check and prompt without holding a
 * reference. Text typed into the search box is passed to the shared MainFragment to filter its app
 * list.
 */
package com.solritra.onehandclick;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import java.util.Locale;

public class MainActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

	public static final String TAG = "HAHO";
	/**
	 * Set in onCreateOptionsMenu; showOverflowMenu does nothing until then.
	 */
	public static Menu sMenu;
	public static SearchView searchView;
	public static Context sContext;
	/**
	 * Both dialogs are kept static so each prompt method can refuse to stack a second copy while
	 * one is showing, and so the button and key listeners can reach them.
	 */
	public static AlertDialog overlayDialog;
	public static AlertDialog accessibilityDialog;
	/**
	 * Rebuilt for every fragment swap, because a committed transaction cannot be committed again.
	 */
	FragmentTransaction fragmentTransaction;
	MainFragment mainFragment;
	SettingFragment settingFragment;
	TipFragment tipFragment;

	/**
	 * Reads the system's list of enabled accessibility services and returns true only if it
	 * contains this package name as a substring. When no service is enabled the setting can be
	 * null, so contains throws; the catch turns that into false. Requires sContext, which onCreate
	 * sets.
	 */
	public static boolean checkAccessibilityPermissions() {
		String prefString = android.provider.Settings.Secure.getString(sContext.getContentResolver(),
				android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		try {
			if (prefString.contains(sContext.getPackageName())) {
				return true;
			}
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
			return false;
		}
		return false;
	}

	/**
	 * Static so MainFragment can call it. It builds the dialog with sContext, which must be an
	 * activity context for an AlertDialog to show. OK closes the dialog and opens the system
	 * accessibility settings.
	 */
	public static void setAccessibilityPermissions() {

		// Prevents stacking dialogs when onPostResume and a touch in MainFragment both ask at the
		// same time.
		if (accessibilityDialog != null && accessibilityDialog.isShowing()) {
			Log.d(TAG, "Dialog window has been showing !!");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(sContext);

		// 다국어 지원을 위한 작업
		if (Locale.getDefault().getDisplayLanguage().equals("한국어")) {
			builder.setTitle("접근성 권한 설정");
			builder.setMessage("\n접근성 권한을 필요로 합니다\n\n접근성 -> 설치된 서비스 -> OneHandClick -> On");
			builder.setCancelable(false);
			builder.setPositiveButton("확인",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											int which) {
							dialog.dismiss();
							// dialog and accessibilityDialog point to the same dialog here, so the
							// second dismiss has no further effect.
							accessibilityDialog.dismiss();
							sContext.startActivity(
									new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
						}
					});
		} else {
			builder.setTitle("Accessibility Permission");
			builder.setMessage("\nPermission required\n\nAccessibility -> Installed service -> OneHandClick -> On");
			builder.setCancelable(false);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											int which) {
							dialog.dismiss();
							accessibilityDialog.dismiss();
							sContext.startActivity(
									new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
						}
					});
		}

		// Returning true for every key consumes them all, so Back cannot close the dialog; only a
		// Home key event dismisses it.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_HOME) {
					dialog.dismiss();
					accessibilityDialog.dismiss();
				}
				return true;
			}
		});

		accessibilityDialog = builder.create();
		accessibilityDialog.show();

		// The message TextView exists only after show() builds the dialog's views, so it is looked
		// up afterwards and enlarged to 15 sp.
		TextView textView = accessibilityDialog
				.findViewById(android.R.id.message);
		textView.setTextSize(15);
	}

	/**
	 * Same pattern as the accessibility prompt, but built on this activity. OK opens the
	 * overlay-permission screen scoped to this package through a "package:" URI.
	 */
	public void setOverlayPermissions() {

		if (overlayDialog != null && overlayDialog.isShowing()) {
			Log.d(TAG, "Dialog window has been showing !!");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// 다국어 지원을 위한 작업
		if (Locale.getDefault().getDisplayLanguage().equals("한국어")) {
			builder.setTitle("화면위에 그리기 권한 설정");
			builder.setMessage("\nDrawOverlay 권한을 필요로 합니다\n");
			builder.setCancelable(false);
			builder.setPositiveButton("확인",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											int which) {
							dialog.dismiss();
							overlayDialog.dismiss();
							startActivity(
									new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
											Uri.parse("package:" + getPackageName())));
						}
					});
		} else {
			builder.setTitle("DrawOverlay Permission");
			builder.setMessage("\nDrawOverlay Permission required\n");
			builder.setCancelable(false);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											int which) {
							dialog.dismiss();
							overlayDialog.dismiss();
							startActivity(
									new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
											Uri.parse("package:" + getPackageName())));
						}
					});
		}

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_HOME) {
					dialog.dismiss();
					overlayDialog.dismiss();
				}
				return true;
			}
		});
		overlayDialog = builder.create();
		overlayDialog.show();

		TextView textView = overlayDialog
				.findViewById(android.R.id.message);
		textView.setTextSize(15);
	}

	/**
	 * Closes any prompt that is showing; onPostResume shows it again if the permission is still
	 * missing.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (accessibilityDialog != null) {
			if (accessibilityDialog.isShowing()) {
				accessibilityDialog.dismiss();
			}
		}
		if (overlayDialog != null) {
			if (overlayDialog.isShowing()) {
				overlayDialog.dismiss();
			}
		}
	}

	/**
	 * Dismissing here means no stale prompt waits on screen while the user is in the system
	 * settings page; the check runs again on return.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (accessibilityDialog != null) {
			if (accessibilityDialog.isShowing()) {
				accessibilityDialog.dismiss();
			}
		}
		if (overlayDialog != null) {
			if (overlayDialog.isShowing()) {
				overlayDialog.dismiss();
			}
		}
	}

	/**
	 * Runs after every resume, including the return from a settings page, so a permission just
	 * granted stops being prompted for.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		Log.d(TAG, "onPostResume");

		// 오버레이 권한과 접근성 권한 확인
		if (!android.provider.Settings.canDrawOverlays(this)) {
			// Clearing the reference lets the "already showing" guard pass, so a fresh dialog is
			// built.
			overlayDialog = null;
			setOverlayPermissions();
		}
		if (!checkAccessibilityPermissions()) {
			accessibilityDialog = null;
			setAccessibilityPermissions();
		}

		// 윈도우 서비스 종료
		WindowViewService.removeView();
	}

	/**
	 * Runs on every start, so the frame is always reset to the main fragment. newinstance hands
	 * back the same MainFragment each time and records this activity as its context.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");

		// 액션바 초기화
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.baseline_touch_app_white_24);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		// MainFragment 설정
		mainFragment = MainFragment.newinstance(this);

		// SettingFragment 설정
		settingFragment = SettingFragment.newinstance();

		// TipFragment 설정
		tipFragment = TipFragment.newinstance();

		// fragmentTransaction 설정
		fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.replace(R.id.frameLayout, mainFragment).commit();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		// Must happen before the static permission helpers run, since they read sContext.
		sContext = this;
	}

	/**
	 * The search view is kept expanded. Tips and Settings are custom TextView action views whose
	 * size is given in raw pixels (58 px), not sp, so it does not scale with screen density.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		sMenu = menu;
		getMenuInflater().inflate(R.menu.menu_main, menu);

		// SearchView 관련
		MenuItem mSearch = menu.findItem(R.id.action_search);
		searchView = (SearchView) mSearch.getActionView();
		searchView.setIconifiedByDefault(false);
		searchView.setQueryHint("Application Name");
		searchView.setOnQueryTextListener(this);

		TextView guide = (TextView) menu.findItem(R.id.action_guide)
				.getActionView();
		guide.setText(" Tips");
		guide.setTextColor(Color.WHITE);
		guide.setTextSize(TypedValue.COMPLEX_UNIT_PX, 58);

		// Setting
		TextView setting = (TextView) menu.findItem(R.id.action_settings)
				.getActionView();
		setting.setText(" Settings");
		setting.setTextColor(Color.WHITE);
		setting.setTextSize(TypedValue.COMPLEX_UNIT_PX, 58);

		return true;
	}

	/**
	 * Hides the menu group while the settings or tip fragment is shown; collapsing the search
	 * restores it.
	 */
	public void showOverflowMenu(boolean showMenu) {
		if (sMenu == null) return;
		// 옵션 메뉴조작
		sMenu.setGroupVisible(R.id.menu_group, showMenu);
	}


	/**
	 * Refilters on every keystroke, but only once the shared fragment exists; newinstance returns
	 * that same instance. An empty string matches every name, so clearing the box shows the full
	 * list again.
	 */
	@Override
	public boolean onQueryTextChange(String s) {
		Log.d(TAG, "input String : " + s);

		if (MainFragment.sMainFragment != null) {
			MainFragment mainFragment = MainFragment.newinstance(sContext);
			mainFragment.setCustomListView(s);
		}

		return true;
	}

	/**
	 * Adds a collapse listener to the tapped item on each selection; collapsing shows the menu
	 * again and swaps back to the main fragment.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			// SearchView Clear 버튼 구현
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {

				showOverflowMenu(true);

				fragmentTransaction = getSupportFragmentManager()
						.beginTransaction();
				fragmentTransaction.replace(R.id.frameLayout, mainFragment).commit();
				return true;
			}
		});

		int id = item.getItemId();

		// Hides the group for any item, including ones that fall through to super.
		showOverflowMenu(false);
		if (id == R.id.action_settings) {
			fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.frameLayout, settingFragment).commit();
			return true;
		} else if (id == R.id.action_guide) {
			fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.frameLayout, tipFragment).commit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextSubmit(String s) {
		// Returning false leaves submit handling to the SearchView; filtering has already happened
		// in onQueryTextChange.
		return false;
	}
}
