/*
 * Shows the launchable installed apps with a checkbox for each, plus a manual on/off switch, and
 * starts or stops WindowViewService to match. State lives in static fields shared with
 * MainActivity: one fragment instance from newinstance, the switch state persisted in "manual"
 * preferences, checked packages in "checked" preferences, and two flags that record whether the
 * service was started by the switch or by a foreground-package change. The handler installed in
 * createView receives TOP_PACKAGE_CHANGED messages carrying a package name. It runs the service
 * while a checked app is in front, unless the switch has already started it. createView needs
 * sView to be inflated first.
 */
package com.solritra.onehandclick;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainFragment extends Fragment {
	
	public static final String TAG = "MainFragment";
	public static View sView;
	public static Context sContext;
	public static Switch manualOnOffBt;
	/**
	 * In-memory copy of the persisted switch; the row's touch handler flips it and writes it back.
	 */
	public static boolean manualOnOffBtState = false;
	public static Intent intentServiceWindow;
	public static ListView listview;
	public static CustomChoiceListViewAdapter adapter;
	public static List<AppInfo> appList;
	public static Handler sHandler;
	/**
	 * True while the service was started by the switch.
	 */
	public static boolean runningService = false;
	/**
	 * True while the handler started the service for a checked foreground app; the handler only
	 * acts when runningService is false.
	 */
	public static boolean runningServiceByPackageChanged = false;
	public static final int TOP_PACKAGE_CHANGED = 1;
	public static MainFragment sMainFragment = null;
	private AdView mAdView;
	/**
	 * Lets setCustomListView tell the first load apart from a later view recreation.
	 */
	boolean alreadyMadeView = false;
	static final String MANUAL = "manual";
	
	/**
	 *  singleton 개념 적용
	 *  
	 */
	public MainFragment() {
		super(R.layout.fragment_main);
	}
	
	/**
	 * Creates the shared instance on the first call only. Every call overwrites sContext, so the
	 * most recent caller's context is used for services and package queries.
	 */
	public static MainFragment newinstance(Context context) {
		sContext = context;
		if (sMainFragment == null) {
			sMainFragment = new MainFragment();
		}
		return sMainFragment;
	}
	
	public static void setHandler(Handler handler) {
		sHandler = handler;
	}
	
	/**
	 * 패키지 변경에 따라 OneHandeClick 서비스를 실행하는 함수
	 * */
	public void runOneHandeClickByPackageChanged() {
		if(android.provider.Settings.canDrawOverlays(sContext)) {
			intentServiceWindow = new Intent(sContext,
					WindowViewService.class);
			sContext.startService(intentServiceWindow);
		}
	}
	
	/**
	 * 패키지 변경에 따라 OneHandeClick 서비스를 종료하는 함수
	 * */
	public void finishOneHandeClickByPackageChanged() {
		if(intentServiceWindow != null) {
			sContext.stopService(intentServiceWindow);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Stored statically so the touch handler and setCustomListView reach the current view.
		sView = inflater.inflate(R.layout.fragment_main, container, false);

		Log.d(TAG, "onCreatView");
		createView();
		// Set after createView so the first setCustomListView(null) still loads the installed apps.
		alreadyMadeView = true;

		// Restarts whichever mode was active, so the service is recreated alongside the new view.
		if(runningService) {
			if(intentServiceWindow != null) {
				sContext.stopService(intentServiceWindow);
				runningService = false;
			}

			// Once the stop above has run, the flag is false here, so the restart depends only on
			// overlay permission.
			if(!runningService) {
				if(android.provider.Settings.canDrawOverlays(sContext)) {
					intentServiceWindow = new Intent(sContext,
							WindowViewService.class);
					sContext.startService(intentServiceWindow);
					runningService = true;
				}
			}
		}else if(runningServiceByPackageChanged) {
			finishOneHandeClickByPackageChanged();
			runOneHandeClickByPackageChanged();
		}

		return sView;
	}
	
	/**
	 * Orientation is only logged; the real effect is the same service restart that onCreateView
	 * performs.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// 회전 감지 
		int orientation = this.getResources().getConfiguration().orientation;
		
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.d(TAG, "Landscape !!!");
		}else {
			Log.d(TAG, "Portrait !!!");
		}
		
		if(runningService) {
			if(intentServiceWindow != null) {
				sContext.stopService(intentServiceWindow);
				runningService = false;
			}

			if(!runningService) {
				if(android.provider.Settings.canDrawOverlays(sContext)) {
					intentServiceWindow = new Intent(sContext,
							WindowViewService.class);
					sContext.startService(intentServiceWindow);
					runningService = true;
				}
			}
		}else if(runningServiceByPackageChanged) {
			finishOneHandeClickByPackageChanged();
			runOneHandeClickByPackageChanged();
		}
	}
	
	public void createView() {
		
		// Fallback for when newinstance was never called with a context.
		if(sContext == null) sContext = getContext();
		SharedPreferences settings = getContext().getSharedPreferences(MANUAL, Context.MODE_PRIVATE);
		manualOnOffBt = sView.findViewById(R.id.switch1);
		manualOnOffBtState = settings.getBoolean(MANUAL, false);
		manualOnOffBt.setChecked(manualOnOffBtState);
		
		// 버튼 ON상태인경우 실행 및 권한 확인
		if(manualOnOffBtState) {
			// Without overlay permission the service stays off and the flag stays false, so the
			// next createView tries again.
			if(!runningService) {
				if(android.provider.Settings.canDrawOverlays(sContext)) {
					intentServiceWindow = new Intent(sContext,
							WindowViewService.class);
					sContext.startService(intentServiceWindow);
					runningService = true;
				}
			}
		}else {
			if(runningService) {
				if(intentServiceWindow != null) {
					sContext.stopService(intentServiceWindow);
					runningService = false;
				}
			}
		}
		
		// ON OFF 버튼 설정
		LinearLayout btLayout = sView
				.findViewById(R.id.switch1_layout);
		// The whole row handles touches. Without accessibility permission the prompt is shown and
		// the event is not consumed, so the switch does not change. The state flips on ACTION_DOWN
		// only; ACTION_UP just reverses the highlight.
		btLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View tv, MotionEvent event) {
				if (!MainActivity.checkAccessibilityPermissions()) {
					MainActivity.setAccessibilityPermissions();
					return false;
				}
				
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					clickAnimation(tv, Color.DKGRAY, Color.TRANSPARENT);
					// Example: false becomes true, is saved, and the service starts if overlay
					// permission exists.
					manualOnOffBtState = !manualOnOffBtState;

					manualOnOffBt = sView
							.findViewById(R.id.switch1);
					manualOnOffBt.setChecked(manualOnOffBtState);
					
					// 설정 저장
					SharedPreferences settings = getContext().getSharedPreferences(MANUAL, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean(MANUAL, manualOnOffBtState);
					// commit writes synchronously, so the stored state is final before the service
					// is started or stopped.
					editor.commit();

					if (manualOnOffBtState) {
						if(!runningService) {
							if(android.provider.Settings.canDrawOverlays(sContext)) {
								intentServiceWindow = new Intent(sContext,
										WindowViewService.class);
								sContext.startService(intentServiceWindow);
								runningService = true;
							}
						}
					} else {
						if(runningService) {
							if(intentServiceWindow != null) {
								sContext.stopService(intentServiceWindow);
								runningService = false;
								// Also clears the package flag, so the handler may start the
								// service again for a checked app.
								runningServiceByPackageChanged = false;
							}
						}
					}

				}else if(event.getAction() == MotionEvent.ACTION_UP) {
					clickAnimation(tv, Color.TRANSPARENT, Color.DKGRAY);
				}
				return true;
			}
		});
		
		// 리스트 뷰 인스턴스 생성
		setCustomListView(null);
		
		// Replaced on each createView; it runs on the main looper so it can read the ListView.
		setHandler(new Handler(sContext.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MainFragment.TOP_PACKAGE_CHANGED) {
					if (listview != null) {
						// Scans the adapter's current items. While a search filter is active, only
						// apps shown in the list can match.
						int listSize = listview.getAdapter().getCount();
						boolean existPackageCheckOn = false;
						for (int i = 0; i < listSize; i++) {
							ListViewItem item = (ListViewItem) listview.getAdapter().getItem(i);
							if (item.getPackage().equals((String) msg.obj) && item.isChecked()) {
								// The first message for a checked app starts the service; later
								// messages for it only mark it as present.
								if(!runningService && !runningServiceByPackageChanged) {
									runOneHandeClickByPackageChanged();
									runningServiceByPackageChanged = true;
								}
								if(!runningService && runningServiceByPackageChanged) {
									existPackageCheckOn = true;
								}
							}
						}
						// Example: a checked app is in front and the service runs; a message then
						// arrives for an unchecked app, nothing matches, so the service stops and
						// the flag clears. While the switch has started the service, nothing here
						// changes.
						if(!existPackageCheckOn && !runningService && runningServiceByPackageChanged) {
							finishOneHandeClickByPackageChanged();
							runningServiceByPackageChanged = false;
						}
					}
				}
			}
		});
		
		// Admob
		MobileAds.initialize(sContext, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {}
		});
		mAdView = sView.findViewById(R.id.adView);
		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Start loading the ad.
		mAdView.loadAd(adRequest);
	}
	
	/**
	 * With null on the first load, builds a new adapter, reads the installed apps into appList and
	 * adds them all. With null afterwards, it reattaches the existing adapter to the new ListView
	 * and returns. With text, it rebuilds the adapter from the cached appList using a
	 * case-insensitive substring match: "ca" keeps Calendar and Camera but skips Clock.
	 */
	public void setCustomListView(String charSeq) {
		/** Create CustomListView */
		
		if(!alreadyMadeView || charSeq != null) adapter = new CustomChoiceListViewAdapter();
		// Looked up again because sView may be a newly inflated view.
		listview = sView.findViewById(R.id.listview1);
		listview.setAdapter(adapter);

		if(charSeq==null && alreadyMadeView) {
			return;
		}

		// An app counts as checked only if its package name is stored under itself; the empty
		// default never equals a package name.
		SharedPreferences settings = getContext().getSharedPreferences("checked", Context.MODE_PRIVATE);
		int index = 0;

		if(charSeq==null && !alreadyMadeView) {
			appList = getInstalledApps();
		}

		// check box 저장된값 체크처리, 리스트 아이템 등록, 필터 처리
		for(AppInfo appInfo : appList) {

			if(charSeq!=null && !appInfo.getName().toLowerCase().contains(charSeq.toLowerCase())) {
				continue;
			}

			String storedPackage = settings.getString(appInfo.getPackage(), "");
			boolean checked = storedPackage.equals(appInfo.getPackage());
			
			// index counts only the items actually added, so ListView positions line up with
			// adapter positions.
			listview.setItemChecked(index, checked);
			adapter.addItem(appInfo.getIcon(), appInfo.getName(), appInfo.getPackage(), checked);
			index++;
		}

	}

	// 설치된 APP를 리스트에 업데이트
	private List<AppInfo> getInstalledApps() {

		final PackageManager pm = sContext.getPackageManager();
		List<AppInfo> installedList = new ArrayList<AppInfo>();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)  {
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> list = sContext.getPackageManager().queryIntentActivities(intent, 0);
			Collections.sort(list, new ResolveInfo.DisplayNameComparator(pm));

			for (ResolveInfo info : list) {
				String appName = info.loadLabel(sContext.getPackageManager()).toString();
				Drawable appIcon = info.loadIcon(sContext.getPackageManager());
				String appPackage = info.activityInfo.packageName;
				installedList.add(new AppInfo(appName, appIcon, appPackage));
			}
		}else {
			List<ApplicationInfo> packages = sContext.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
			// 이름순 정렬
			Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

			for (ApplicationInfo packageInfo : packages) {
				if (sContext.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
					continue;
				}

				String appName = packageInfo.loadLabel(sContext.getPackageManager()).toString();
				Drawable appIcon = packageInfo.loadIcon(sContext.getPackageManager());
				String appPackage = packageInfo.packageName;

				installedList.add(new AppInfo(appName, appIcon, appPackage));
			}
		}


		return installedList;
	}


	/** AppInfo 클래스 */
	public class AppInfo {
		private String name;
		Drawable icon;
		private String packageName;

		public AppInfo(String name, Drawable icon, String packageName) {
			this.name = name;
			this.icon = icon;
			this.packageName = packageName;
		}
		public String getName() {
			return name;
		}
		public Drawable getIcon() {
			return icon;
		}
		public String getPackage() {
			return packageName;
		}
	}

	/** 클릭 동작 애니메이션 */
	public void clickAnimation(View tv, int fColor, int tColor) {
		final ValueAnimator animator = new ValueAnimator();
		animator.setIntValues(tColor, fColor);
		animator.setEvaluator(new ArgbEvaluator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				tv.setBackgroundColor((Integer) animation.getAnimatedValue());
			}
		});
		animator.setDuration(500);
		animator.start();
	}
}
