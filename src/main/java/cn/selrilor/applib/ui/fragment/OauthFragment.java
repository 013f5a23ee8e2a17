/*
 * Hosts a WebView that opens the third-party authorization page from the bundle's "url" and
 * watches page starts for the redirect that carries the result. The first page start is skipped.
 * Any later one whose URL contains "code=" or "#access_token=" has code, openid, openkey,
 * access_token, expires_in and pay_token copied into an Intent, which becomes the activity result
 * with code 1 before the activity finishes. A loading dialog covers the WebView on each page
 * start. It closes when the chrome client reports progress 100 through the Handler, on stop, or
 * when a result is found. The dialog's back key and cancel listener both finish the activity.
 */
package cn.selrilor.applib.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.L;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.view.LoadingDialog;

/**
 * 第三方授权登陆、绑定界面Fragment
 */
@SuppressLint("SetJavaScriptEnabled")
public class OauthFragment extends HucnFragment implements View.OnClickListener {
    public static final String TAG = OauthFragment.class.getName();
    private LoadingDialog dialog;
    private WebView webView;
    private LinearLayout view;
    private Intent intent;

    @Override
    protected View initView() {
        if (view == null) {
            webView = new WebView(getMainActivity());
            // Without a "url" extra nothing is loaded and the page stays blank.
            if (mBundle.getString("url") != null) {
                String urlString = mBundle.getString("url");
                webView.loadUrl(urlString); // 进入第三方授权登陆页
            }
            webView.clearCache(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewC());
            webView.setWebChromeClient(new WebChromeClient());

            view = new LinearLayout(getMainActivity());
            view.setBackgroundColor(getResources().getColor(RP.color(getMainActivity(),"hucn_bg")));
            LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            view.addView(webView, mLayoutParams);
        }
        setTitleLayout(mBundle.getString("title"), RP.drawable(getMainActivity(), "hucn_btn_back"), 0, this);
        return view;
    }

    @Override
    protected String setTag() {
        return TAG;
    }

    /**
     * 关闭加载进度提示框
     */
    @Override
    public void onStop() {
        super.onStop();
        dimissLoadingDialog();
    }

    /**
     * 显示页面正在加载提示信息
     */
    public void showLoadingDialog() {
        if (!getMainActivity().isFinishing()) {
            if (dialog == null) {
                dialog = new LoadingDialog(getMainActivity(), RP.style(getMainActivity(), "HUCNCommonDialog"));
                dialog.setCancelable(false);
                dialog.setOnCancelListener(cancelListener);
                dialog.setKeyBackListener(onKeyListener);
            }
            if (!dialog.isShowing()) {
                dialog.show();
            }
            // The WebView is hidden while the dialog shows and made visible again in
            // dimissLoadingDialog, so a half-loaded page is never shown.
            webView.setVisibility(View.GONE);
        }
    }

    /**
     * 关闭页面正在加载提示信息
     */
    public void dimissLoadingDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // webView is null until initView has run, for example if onStop comes first.
        if (webView != null)
            webView.setVisibility(View.VISIBLE);
    }

    /**
     * 监听dialog关闭事件
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            getMainActivity().finish();
        }
    };

    /**
     * Dialog监听回退键关闭
     */
    private LoadingDialog.OnKeyDownListener onKeyListener = new LoadingDialog.OnKeyDownListener() {

        @Override
        public void onKeyBack(Dialog dd) {
            dd.dismiss();
            getMainActivity().finish();
        }
    };

    /**
     * 监听WebView加载进度
     */
    private class WebChromeClient extends android.webkit.WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The progress value travels in arg1; handleMessage closes the dialog once it reaches
            // 100, and only if a dialog was ever created.
            handler.sendMessage(handler.obtainMessage(0, newProgress, 0));
            super.onProgressChanged(view, newProgress);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (dialog != null && msg.arg1 >= 100) {
                dimissLoadingDialog();
            }
        }
    };

    /**
     * 监听返回的URL，获取token，完成授权绑定
     */
    class WebViewC extends WebViewClient {
        /**
         * Counts page starts. The first start is the page loaded from the bundle URL, so even if
         * that URL contains "code=" it is never taken as the result.
         */
        private int index = 0;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded in this WebView, and returning true keeps the system from
            // handing it to another app.
            view.loadUrl(url);
            L.i("url=" + Uri.parse(url).getHost());
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showLoadingDialog();
            Uri uri = Uri.parse(url);
            L.i("00=" + uri.getHost());

            if (url.contains("code=") || url.contains("#access_token=")) {
                if (index != 0) {
                    intent = new Intent();
                    String code = "";
                    // getQueryParameter reads only the query part, so code, openid and openkey are
                    // found there, while the token values below are cut from the whole URL string
                    // because an "#access_token=" reply puts them after the '#'.
                    if (uri.getQueryParameter("code") != null) {
                        code = uri.getQueryParameter("code");
                        intent.putExtra("code", code);
                    }
                    if (uri.getQueryParameter("openid") != null) {
                        code = uri.getQueryParameter("openid");
                        intent.putExtra("openid", code);
                    }
                    if (uri.getQueryParameter("openkey") != null) {
                        code = uri.getQueryParameter("openkey");
                        intent.putExtra("openkey", code);
                    }
                    String access_token = getValue(url, "access_token");
                    String expires_in = getValue(url, "expires_in");
                    String pay_token = getValue(url, "pay_token");

                    if (!TextUtils.isEmpty(access_token)) {
                        intent.putExtra("access_token", access_token);
                    }
                    if (!TextUtils.isEmpty(expires_in)) {
                        intent.putExtra("expires_in", expires_in);
                    }
                    if (!TextUtils.isEmpty(pay_token)) {
                        intent.putExtra("pay_token", pay_token);
                    }
                    dimissLoadingDialog();
                    // Result code 1 marks a completed authorization; the Intent carries only the
                    // keys that had values.
                    getMainActivity().setResult(1, intent);
                    getMainActivity().finish();
                }
            }
            index++;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

        }
    }

    /**
     * 获取第三方平台返回的token或code
     *
     * @param urlString
     * @param key
     * @return
     */
    private String getValue(String urlString, String key) {
        // Plain text matching: it takes the text after the first "key=" anywhere in the URL, even
        // inside a longer parameter name, up to the next '&' or the end. Example:
        // "x#access_token=AB&expires_in=90" gives "AB" for access_token and "90" for expires_in. A
        // missing key gives "", which callers skip. If the value starts with '&', that index is 0
        // and fails the > 0 test, so the whole rest of the URL is returned.
        String value = "";
        int index = urlString.indexOf(key + "=");
        if (index >= 0) {
            value = urlString.substring(index + key.length() + 1, urlString.length());
            if (value.indexOf("&") > 0) {
                int endIndex = value.indexOf("&");
                value = value.substring(0, endIndex);
            }
        }
        return value;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == RP.id(getMainActivity(), "hucn_left_btn")) {
            getMainActivity().onBackPressed();
        }
    }
}
