/*
 * Base FragmentActivity for module pages. When the intent carries a "module" extra, initView
 * builds a FrameLayout container, creates that fragment by class name through ReflexHelper, and
 * adds it with the intent extras as arguments. It then applies the configured screen orientation.
 * The add, replace and remove helpers all work on that container by tag, and the tag doubles as
 * the class name for reflective creation. The back key is first offered to the fragment registered
 * under HucnFragment.TAG. Activity results go to the fragment named in the result's "fragment"
 * extra, or else to the one in the container. container is only set in initView, so subclasses
 * must call it after requesting window features.
 */
package cn.selrilor.applib.ui.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.constants.HUCNExtra;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.ReflexHelper;

public class HucnBaseActivity extends FragmentActivity implements HUCNExtra {

  protected FrameLayout container;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  protected void initView() {
    if (getIntent() != null && getIntent().getStringExtra("module") != null) {
      String module = getIntent().getStringExtra("module");
      container = new FrameLayout(this);
      // A fixed id lets container.getId() address this view in fragment transactions and in
      // findFragmentById.
      container.setId(1234567);
      setContentView(container);
      add(module, getIntent().getExtras() != null ? getIntent().getExtras() : null);
    }

    // 如果是设置屏幕方向
    if (HUCNDataCenter.getInstance().getConfig() != null) {
      // Orientation 1 forces portrait and 2 forces landscape; any other value leaves the requested
      // orientation unchanged.
      if (HUCNDataCenter.getInstance().getConfig().getOrentation() == 1) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      } else if (HUCNDataCenter.getInstance().getConfig().getOrentation() == 2) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  /**
   * 通过tag获取fragment对象
   * 
   * @param tag fragment的tag
   * @return 对应tag的Fragment
   */
  public Fragment getFragmentByTag(String tag) {
    return getSupportFragmentManager().findFragmentByTag(tag);
  }

  /**
   * 替换当前容器中的Fragment
   * 
   * @param fragment
   * @param tag
   * @param useAnimation Fragment切换时使用的专场动画
   */
  public void replace(Fragment fragment, Bundle bundle, String tag, boolean useAnimation) {
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    if (useAnimation) {
      ft.setCustomAnimations(RP.getAnimPushLeftIn(this), RP.getAnimPushLeftOut(this),
          RP.getAnimPushRightIn(this), RP.getAnimPushRightOut(this));
    }
    if (bundle != null) {
      fragment.setArguments(bundle);
    }
    ft.replace(container.getId(), fragment, tag);
    // The entry goes on the back stack under its tag, so back returns to the previous fragment.
    ft.addToBackStack(tag);
    ft.commit();
  }

  public void replace(String tag) {
    replace(null, tag, true);
  }

  public void replace(String tag, boolean useAnimation) {
    replace(null, tag, useAnimation);
  }

  public void replace(Bundle bundle, String tag) {
    replace(bundle, tag, true);
  }

  public void replace(Bundle bundle, String tag, boolean useAnimation) {
    // The tag is the class name to create; if ReflexHelper returns null, nothing is replaced.
    Fragment fragment = (Fragment) ReflexHelper.createInstance((tag));
    if (fragment != null) {
      replace(fragment, bundle, tag, useAnimation);
    }
  }

  public void add(String tag, Bundle bundle) {
    Fragment fragment = (Fragment) ReflexHelper.createInstance((tag));
    if (fragment != null) {
      add(fragment, tag, bundle);
    }
  }

  public void add(String tag) {
    add(tag, null);
  }

  public void add(Fragment fragment, String tag, Bundle bundle) {
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    if (bundle != null) {
      fragment.setArguments(bundle);
    }
    // Unlike replace, this adds no back-stack entry, so back does not undo it.
    ft.add(container.getId(), fragment, tag);
    ft.commit();
  }

  /**
   * 通过tag移除fragment
   * 
   * @param tag
   */
  public void remove(String tag) {
    if (getSupportFragmentManager().findFragmentByTag(tag) != null) {
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.remove(getSupportFragmentManager().findFragmentByTag(tag));
      ft.commit();
    }
  }

  /**
   * 跳转指定的Activity
   * 
   * @param clz
   * @param bundle
   */
  public void go2Activity(Class<?> clz, Bundle bundle) {
    Intent intent = new Intent(this, clz);
    if (bundle != null) {
      intent.putExtras(bundle);
    }
    startActivity(intent);
  }

  /**
   * 隐藏输入键盘
   */
  public void hideSoftInput() {
    InputMethodManager inputMethodManager =
        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    // The keyboard is hidden only when the manager reports input as active.
    boolean isOpen = inputMethodManager.isActive();
    if (isOpen) {
      View view = getWindow().peekDecorView();
      inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  /**
   * HucnFragment.TAG is static and is rewritten by whichever fragment resumed last, so this finds
   * that fragment. A true result means it consumed the back key.
   */
  private boolean onKeyBack() {
    HucnFragment fragment =
        (HucnFragment) getSupportFragmentManager().findFragmentByTag(HucnFragment.TAG);
    if (fragment != null) {
      return fragment.onKeyBack();
    }
    return false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Example: HucnWebActivity copies its own "fragment" extra into the result, so that tagged
    // fragment receives it. When the extra is missing or empty, the fragment now in the container
    // gets the result.
    if (data == null || TextUtils.isEmpty(data.getStringExtra("fragment"))) {
      Fragment fragment = getSupportFragmentManager().findFragmentById(container.getId());
      if (fragment != null) {
        fragment.onActivityResult(requestCode, resultCode, data);
      }
    } else {
      Fragment fragment = getSupportFragmentManager().findFragmentByTag(
          data.getStringExtra("fragment"));
      if (fragment != null) {
        fragment.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Only a true result skips the default handling; otherwise super runs, which leads to
      // onBackPressed.
      boolean handled = onKeyBack();
      if (handled) {
        return handled;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onBackPressed() {
    // The keyboard is hidden before the back navigation happens.
    hideSoftInput();
    if (!isFinishing()) {
      super.onBackPressed();
    }
  }

  /**
   * defaultFinish finishes without the push-right animation that finish adds.
   */
  public void defaultFinish() {
    super.finish();
  }

  @Override
  public void finish() {
    super.finish();
    // The override must come right after finish to replace the default exit animation.
    overridePendingTransition(RP.getAnimPushRightIn(this), RP.getAnimPushRightOut(this));
  }
}
