/*
 * Hosts a module fragment under a custom title bar. The custom-title feature is requested before
 * initView sets the content view, and the title layout is installed only after that.
 */
package cn.selrilor.applib.ui;

import android.os.Bundle;
import android.view.Window;

import cn.selrilor.applib.ui.base.HucnBaseActivity;
import cn.selrilor.applib.utils.RP;

public class HucnActivity extends HucnBaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    initView();
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, RP.getLayoutTitleId(this));
  }

  @Override
  public void onBackPressed() {
    // Back is ignored once the activity is already finishing.
    if (!isFinishing()) {
      super.onBackPressed();
    }
  }
}
