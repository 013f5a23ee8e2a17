/*
 * Loads a URL given in the intent into a WebView, sending the optional "data" bytes as a POST
 * body. While pages load, a loading dialog shows the progress. Each URL is also checked for a
 * pay-callback path. Both progress and callback results go through the handler on the main thread.
 * A callback ends the activity with result code 989, carrying the show and success flags and the
 * caller's "fragment" extra so the host can route the result. Pressing back in the dialog, or
 * cancelling it, also finishes the activity.
 */
package cn.selrilor.applib.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.selrilor.applib.utils.L;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.view.LoadingDialog;

public class HucnWebActivity extends Activity implements View.OnClickListener {

  private WebView webview;
  private String url;
  private LoadingDialog dialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    initView();
  }

  @SuppressLint("SetJavaScriptEnabled")
  public void initView() {
    setContentView(RP.getLayoutWeb(this));
    // The content view is set in every case, but without a "url" extra nothing loads and webview
    // stays null; dimissLoadingDialog checks for that null.
    if (getIntent() != null && getIntent().getStringExtra("url") != null) {
      url = getIntent().getStringExtra("url");
      webview = (WebView) findViewById(RP.getIdWebView(this));
      WebSettings webSettings = webview.getSettings();
      // 如果访问的页面中有Javascript，则webview必须设置支持Javascript
      webSettings.setJavaScriptEnabled(true);
      webview.setWebViewClient(new WebViewC());
      webview.setWebChromeClient(new WebChromeClient());
      byte[] data = null;
      if (getIntent().getByteArrayExtra("data") != null) {
        data = getIntent().getByteArrayExtra("data");
      }
      // This line only writes a log entry: the body is printed after "?" but is sent as the POST
      // body, not appended to the URL.
      L.i("load url=" + url + "?" + (data != null ? new String(data) : ""));
      webview.postUrl(url, data);
    }
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == RP.getIdTitleLeftBtn(this)) {
      finish();
    }
  }

  public void showLoadingDialog() {
    if (!isFinishing()) {
      if (dialog == null) {
        dialog = new LoadingDialog(this, RP.getStyleCommonDialog(this));
        dialog.setCancelable(false);
        dialog.setOnCancelListener(cancelListener);
        dialog.setKeyBackListener(onKeyListener);
      }
      if (!dialog.isShowing()) {
        dialog.show();
      }
      // The page is hidden while the dialog is up; dimissLoadingDialog makes it visible again.
      webview.setVisibility(View.GONE);
    }
  }

  public void dimissLoadingDialog() {
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
    if (webview != null) {
      webview.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Dismissing on pause keeps the dialog from staying on screen while the activity is away, and
    // shows the page again.
    dimissLoadingDialog();
  }

  /**
   * The dialog is not cancelable, so this back-key hook is how the user leaves: it closes the
   * dialog and the whole activity.
   */
  private LoadingDialog.OnKeyDownListener onKeyListener = new LoadingDialog.OnKeyDownListener() {
    @Override
    public void onKeyBack(Dialog dialog) {
      dialog.dismiss();
      HucnWebActivity.this.finish();
    }
  };

  private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
    @Override
    public void onCancel(DialogInterface dialog) {
      HucnWebActivity.this.finish();
    }
  };

  private class WebChromeClient extends android.webkit.WebChromeClient {

    /**
     * Progress is posted as what 0 with the percentage in arg1; when it reaches 100, the handler
     * hides the dialog.
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      // 设置加载进度
      handler.sendMessage(handler.obtainMessage(0, newProgress, 0));
      super.onProgressChanged(view, newProgress);
    }
  }

  private class WebViewC extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // 检查是否为支付回调地址
      checkUrl(url);
      // Every link is loaded in this same WebView, and returning true keeps the system from
      // handing it to another app.
      view.loadUrl(url);
      return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      // Each new page shows the dialog again; progress reaching 100 hides it.
      showLoadingDialog();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // 检查是否为支付回调地址
      checkUrl(url);
      super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // On any SSL error the load is cancelled, so such pages are never shown.
      handler.cancel();
    }
  }

  @SuppressLint("HandlerLeak")
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // While no dialog exists yet (before the first onPageStarted), both progress and callback
      // messages are dropped.
      if (dialog != null) {
        dialog.setMsg("正在加载..." + msg.arg1 + "%");
        if (msg.arg1 >= 100) {
          dimissLoadingDialog();
        }
        // For a callback message (what -1), arg1 holds the show flag and arg2 the success flag.
        if (msg.what == -1) {
          Intent data = new Intent();
          // Example: ".../pay/callback?success=true" gives show 1 and success 1, so both extras
          // are true. "...?success=false" sets only show. A callback URL without "success" sets
          // neither.
          if (msg.arg1 == 1) {
            data.putExtra("show", true);
            if (msg.arg2 == 1) {
              data.putExtra("success", true);
            }
          }
          data.putExtra("fragment", getIntent().getStringExtra("fragment"));
          setResult(989, data);
          finish();
        }
      }
    }
  };

  /**
   * This method always returns false; its only effect is posting the message. It runs from both
   * shouldOverrideUrlLoading and onPageFinished, so one callback URL may post more than once.
   */
  private boolean checkUrl(String url) {
    L.i("web load :" + url);
    if (url.contains("/pay/callback")) {
      int show = 0;
      int success = 0;
      if (url.contains("success")) {
        show = 1;
        if (url.contains("success=true")) {
          success = 1;
        }
      }
      handler.sendMessage(handler.obtainMessage(-1, show, success));
    }
    return false;
  }
}
