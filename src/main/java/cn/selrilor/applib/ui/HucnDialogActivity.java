/*
 * Hosts a module fragment without a title bar. The no-title feature is requested before initView
 * sets the content view.
 */
package cn.selrilor.applib.ui;

import android.os.Bundle;
import android.view.Window;

import cn.selrilor.applib.ui.base.HucnBaseActivity;

public class HucnDialogActivity extends HucnBaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    initView();
  }
}
