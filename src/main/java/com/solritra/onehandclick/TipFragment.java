/*
 * Builds the usage-tips screen as a fragment whose instructions text is picked by the device's
 * default language. The single instance, its inflated view and its context are kept in static
 * fields so other code can reach them.
 */
package com.solritra.onehandclick;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

public class TipFragment extends Fragment {
  /**
   * Cached instance handed out by newinstance; stays null until the first call.
   */
  public static TipFragment sTipFragment = null;
  public static Context sContext;
  public static View sView;

  public TipFragment() {
  }

  /**
   * Creates the fragment on the first call and returns that same object on every later call.
   */
  public static TipFragment newinstance() {
    if(sTipFragment == null) {
      sTipFragment = new TipFragment();
    }
    return sTipFragment;
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated with attachToRoot false because the fragment manager attaches the returned view to
    // the container itself.
    sView = inflater.inflate(R.layout.fragment_tip, container, false);
    // The image is made visible only on API 26 or later; older devices keep the layout's own
    // visibility.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ImageView imageView = sView.findViewById(R.id.control_view_image);
      imageView.setVisibility(View.VISIBLE);
    }

    sContext = container.getContext();
    TextView textView = sView.findViewById(R.id.content);
    Locale locale = Locale.getDefault();
    String displayLanguage = locale.getDisplayLanguage();
    // getDisplayLanguage names the language in the default locale's own language, so this matches
    // when the device locale is Korean.
    if (displayLanguage.equals("한국어")) {
      textView.setText("   1. Manual 모드 : 수동 OneHand Click On / Off 스위치를 On.\n       Auto 모드 : 애플리케이션 목록에서 앱 선택.\n   \n   2. Manual 모드 : 알림 아이콘이 항상 표시\n       Auto 모드 : 선택한 앱이 실행 중일 때 알림 아이콘 표시\n   \n   3. 약쪽 측면에 Swipe 패드가 표시\n       설정에서 Show/Hide 설정이 가능\n   \n   4. 패드(왼쪽 또는 오른쪽)를 swipe 할 때\n       마우스(컨트롤러) 볼과 커서가 나타남\n   \n   5. Mouse(컨트롤러)를 움직여 커서를 목표 지점으로 이동.\n   \n   6. Mouse(컨트롤러) 클릭\n");
    }
    else {
      // Any other language gets the English tips.
      textView.setText("   1. Manual Mode : Turn on Manual OneHand Click On/Off switch\n       Auto Mode : Select Apps in Application list\n   \n   2. Manual Mode : Notification icon always appears\n       Auto Mode : When selected apps are running, \n                        Notification icon appears\n   \n   3. Swipe pads appear on both sides.\n       It's possible to hide according to the setting\n   \n   4. When Swiping the swipe pads(left or right)\n       Mouse(controller) and cursor appear\n   \n   5. Move the mouse(controller) to adjust the cursor to target point\n   \n   6. Click Mouse pad\n");
    }
    return sView;
  }
}
