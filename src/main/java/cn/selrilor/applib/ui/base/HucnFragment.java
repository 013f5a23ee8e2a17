/*
 * Abstract base for pages hosted in HucnBaseActivity. Subclasses supply the view through initView
 * and a tag through setTag. onCreateView detaches that view from any earlier parent and fills an
 * optional support-contact footer from the config. onResume publishes the tag into the static TAG,
 * which the activity uses to send the back key to onKeyBack. The title and page helpers write to
 * views in the host activity. backWhenShown delays back navigation while the page is paused and
 * replays it a second after resume.
 */
package cn.selrilor.applib.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.constants.HUCNExtra;
import cn.selrilor.applib.utils.ClipManagerUtils;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.ToastUtil;

public abstract class HucnFragment extends Fragment implements HUCNExtra {

  protected LayoutInflater inflater;
  private Activity mainActivity;
  /**
   * The field is static, so it is shared by all instances and holds the tag of the fragment that
   * resumed last.
   */
  public static String TAG;
  protected Bundle mBundle;
  /** A delayed return that came while the page was away. */
  private boolean backOnResume;

  protected abstract String setTag();

  protected void setTitleLayout(String title, int leftBtnResourceId, // 左侧按钮
      int rightBtnResourceId, // 右侧按钮
      View.OnClickListener listener // 监听事件
  ) {
    Activity activity = getMainActivity();
    // The ids are resolved through mainActivity, which is set in onAttach, so this helper only
    // works while the fragment is attached. It acts only when the host's title layout contains the
    // title text view.
    int tv_id = RP.getIdTitleTv(mainActivity);
    if (activity.findViewById(tv_id) != null) {
      Button leftBtn = (Button) activity.findViewById(RP.getIdTitleLeftBtn(mainActivity));
      Button rightBtn = (Button) activity.findViewById(RP.getIdTitleRightBtn(mainActivity));
      TextView titleTv = (TextView) activity.findViewById(tv_id);
      titleTv.setText(title);
      // An id above 0 shows the button with that background and listener; 0 or a negative id hides
      // it. Both buttons share one listener, so the listener must tell them apart by view id.
      if (leftBtnResourceId > 0) {
        leftBtn.setOnClickListener(listener);
        leftBtn.setBackgroundResource(leftBtnResourceId);
        leftBtn.setVisibility(View.VISIBLE);
      } else {
        leftBtn.setVisibility(View.GONE);
      }
      if (rightBtnResourceId > 0) {
        rightBtn.setOnClickListener(listener);
        rightBtn.setBackgroundResource(rightBtnResourceId);
        rightBtn.setVisibility(View.VISIBLE);
      } else {
        rightBtn.setVisibility(View.GONE);
      }
      // Setting a title always hides the page indicator; setCurrentPage shows it again.
      activity.findViewById(RP.getIdSettingPageLayout(mainActivity)).setVisibility(View.GONE);
    }
  }

  protected void setCurrentPage(int currentPage, int totalPage) {
    if (getMainActivity().findViewById(RP.getIdSettingPageLayout(mainActivity)) != null) {
      Activity activity = getMainActivity();
      activity.findViewById(RP.getIdSettingPageLayout(mainActivity)).setVisibility(View.VISIBLE);
      ((TextView) activity.findViewById(RP.getIdSettingCurrentPage(mainActivity))).setText(String
          .valueOf(currentPage));
      ((TextView) activity.findViewById(RP.getIdSettingTotalPage(mainActivity))).setText(String
          .valueOf(totalPage));
    }
  }

  /**
   * Fragment初始化View必须在此实现
   */
  protected abstract View initView();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.inflater = inflater;
    View view = initView();
    // Detaching lets initView return a view kept from an earlier creation without a "child already
    // has a parent" failure.
    removeParent(view);
    initBottomLogoView(view);
    return view;
  }

  /**
   * Fragment初始化完View之后的事件控制等操作
   * 
   * @param view
   * @param savedInstanceState
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  public Activity getMainActivity() {
    return mainActivity;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.mainActivity = activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // mBundle is never null: without arguments it is an empty Bundle.
    mBundle = getArguments() != null ? getArguments() : new Bundle();
  }

  /**
   * 屏幕切换时，做切换处理
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    changeScreen();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // TAG is refreshed on every resume, so it follows the fragment now in front.
    TAG = setTag();
    if (backOnResume) {
      backOnResume = false;
      // This replays a back request that came while the page was paused, one second after it is
      // shown again.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          backWhenShown();
        }
      }, 1000);
    }
  }

  /** Goes back while the page is in front; a page that is away (the home key) goes back a second after it resumes. */
  protected void backWhenShown() {
    // Example: the home key pauses the page and backWhenShown sets the flag. On return, onResume
    // clears the flag and posts the delayed call. A second later the page presses back if it is
    // still resumed; otherwise the flag is set again.
    if (isResumed()) {
      getMainActivity().onBackPressed();
    } else {
      backOnResume = true;
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void startActivity(Intent intent) {
    super.startActivity(intent);
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    super.startActivityForResult(intent, requestCode);
  }

  /**
   * 移除父View
   * 
   * @param view
   */
  protected void removeParent(View view) {
    // A null view or one with no parent is left untouched.
    if (view != null && view.getParent() != null) {
      ((ViewGroup) view.getParent()).removeView(view);
    }
  }

  /**
   * 获取父View
   * 
   * @param view
   */
  protected ViewGroup getParent(View view) {
    // The parent must be a ViewGroup; a detached view gives null.
    return ((ViewGroup) view.getParent());
  }

  /**
   * 是否做监听
   * 
   * @return
   */
  public boolean onKeyBack() {
    // Returning false lets the activity handle back. Subclasses return true to consume it.
    return false;
  }

  /**
   * 横屏时的调整逻辑
   */
  protected void changeScreen() {

  };

  /**
   * The footer is filled only when the layout has hucn_service_num_tv. A group number is preferred
   * over the service QQ. If neither is set, the label is hidden and the code stays empty. If there
   * is no config at all, the label is left as it is.
   */
  private void initBottomLogoView(View view) {
    if (view != null
        && view.findViewById(RP.id(mainActivity, "hucn_service_num_tv")) != null) {
      String code = "";
      TextView tipTv = (TextView) view.findViewById(RP.id(mainActivity, "hucn_service_num_tv"));
      TextView codeTv = (TextView) view.findViewById(RP.id(mainActivity, "hucn_service_num_no_tv"));

      if (HUCNDataCenter.getInstance().getConfig() != null) {
        if (!TextUtils.isEmpty(HUCNDataCenter.getInstance().getConfig().getQqGroup())) {
          tipTv.setText("官方群:");
          code = HUCNDataCenter.getInstance().getConfig().getQqGroup();
        } else if (!TextUtils.isEmpty(HUCNDataCenter.getInstance().getConfig().getServiceQQ())) {
          tipTv.setText("客服QQ:");
          code = HUCNDataCenter.getInstance().getConfig().getServiceQQ();
        } else {
          tipTv.setVisibility(View.GONE);
        }
      }

      // A copy-on-tap listener is attached only when there is a code to copy.
      if (!TextUtils.isEmpty(code)) {
        final String clipCode = code;
        codeTv.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            ClipManagerUtils.copyFromBoard(getMainActivity(), clipCode);
            ToastUtil.showMessage(getMainActivity(), "已成功复制");
          }
        });
      }
      // The text is set even when empty, which clears whatever the layout had.
      codeTv.setText(code);
    }
  }

}
