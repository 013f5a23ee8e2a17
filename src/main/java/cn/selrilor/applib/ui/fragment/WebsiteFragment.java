/*
 * Shows a web page inside a fragment. The url comes from mBundle and loads into a WebView that is
 * created once and reused whenever the view is built again. The title also comes from mBundle, and
 * the left button goes back.
 */
package cn.selrilor.applib.ui.fragment;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.RP;

/**
 * 网页界面，打开bundle中的url（推送消息的链接）
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebsiteFragment extends HucnFragment implements View.OnClickListener {
	/**
	 * The class's full name is used as the fragment tag that setTag returns.
	 */
	public static final String TAG = WebsiteFragment.class.getName();
	private WebView webView;

	@Override
	protected View initView() {
		// Built and loaded once; links open inside the same WebView.
		if (webView == null) {
			webView = new WebView(getMainActivity());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl(mBundle.getString("url"));
		}
		String title = mBundle.getString("title");
		// TextUtils.isEmpty treats both null and "" as missing, so either case shows the fixed
		// text instead.
		setTitleLayout(TextUtils.isEmpty(title) ? "详情" : title,
				RP.drawable(getMainActivity(), "hucn_btn_back"), 0, this);
		return webView;
	}

	@Override
	protected String setTag() {
		return TAG;
	}

	@Override
	public void onClick(View v) {
		// Only the view whose id matches hucn_left_btn does anything; other clicks are ignored.
		if (v.getId() == RP.id(getMainActivity(), "hucn_left_btn")) {
			getMainActivity().onBackPressed();
		}
	}
}
