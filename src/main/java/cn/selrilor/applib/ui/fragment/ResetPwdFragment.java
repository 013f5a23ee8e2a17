/*
 * Resets the password for an account linked to this device. On first view the fragment adds an
 * account DropView and a password field, then asks "getAccountsOfImei" for accounts. Password
 * entry is enabled only when a non-empty String array comes back, and the first account is
 * preselected. Submitting validates the password and runs "resetPasswordByImei" with an AuthForm.
 * On success it stores the credentials in UserInfoDatabase and swaps to a result panel showing the
 * account and new password.
 */
package cn.selrilor.applib.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.biz.PageManager;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.db.UserInfoDatabase;
import cn.selrilor.applib.model.AuthForm;
import cn.selrilor.applib.model.LoginResponse;
import cn.selrilor.applib.model.User;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.RegexUtils;
import cn.selrilor.applib.utils.ToastUtil;
import cn.selrilor.applib.view.DropView;
import cn.selrilor.applib.view.HucnEditText;
import cn.selrilor.applib.view.adapter.AccountAdapter;

public class ResetPwdFragment extends HucnFragment implements View.OnClickListener {
	public static final String TAG = ResetPwdFragment.class.getName();
	private LinearLayout settingLayout;
	private LinearLayout resultLayout;
	private TextView tipView;
	private Button submitBtn;
	private TextView accountView;
	private DropView dropView;
	private HucnEditText passwordView;
	private View view;

	@Override
	protected View initView() {
		// Only the first call builds the tree; every call, including later ones, resets the title
		// bar.
		if (view == null) {
			view = inflater.inflate(
					RP.layout(getMainActivity(), "hucn_reset_pwd_layout"),
					null);
			// This must follow the inflate, because it looks up hucn_reset_l1 and hucn_reset_l2
			// inside view.
			initPassView();
			settingLayout = (LinearLayout) view.findViewById(RP.id(
					getMainActivity(), "hucn_update_pwd_layout"));
			resultLayout = (LinearLayout) view.findViewById(RP.id(
					getMainActivity(), "hucn_update_pwd_result_layout"));
			// The result panel stays hidden until a reset succeeds.
			resultLayout.setVisibility(View.GONE);
			tipView = (TextView) view.findViewById(RP.id(getMainActivity(),
					"hucn_reg_tip2"));
			submitBtn = (Button) view.findViewById(RP.id(getMainActivity(),
					"hucn_user_register_btn"));
			accountView = (TextView) view.findViewById(RP.id(getMainActivity(),
					"user_accounts"));
			submitBtn.setOnClickListener(this);
			view.findViewById(RP.id(getMainActivity(), "hucn_binding_mobile_tv"))
					.setOnClickListener(this);
			view.findViewById(
					RP.id(getMainActivity(), "hucn_setting_pwd_questions_tv"))
					.setOnClickListener(this);
			// The request is asynchronous; until it returns, the password field stays disabled and
			// the drop view hidden.
			getAccounts();
		}
		setTitleLayout(
				getString(RP.string(getMainActivity(), "hucn_reset_pwd_title")),
				RP.drawable(getMainActivity(), "hucn_btn_back"), 0, this);
		return view;
	}

	private void initPassView() {
		dropView = new DropView(getMainActivity());
		dropView.setVisibility(View.GONE);
		passwordView = new HucnEditText(getMainActivity());
		// The field starts disabled, and its 15-character limit matches the upper bound checked in
		// reset.
		passwordView.setEditEnable(false);
		passwordView.setMaxLength(15);
		passwordView.setDeleteEnable(true);
		passwordView
				.setHint(getString(RP.string(getMainActivity(), "hucn_update_pwd_hint")));
		LinearLayout l1 = (LinearLayout) view.findViewById(RP.id(
				getMainActivity(), "hucn_reset_l1"));
		LinearLayout l2 = (LinearLayout) view.findViewById(RP.id(
				getMainActivity(), "hucn_reset_l2"));
		l1.addView(dropView);
		l2.addView(passwordView);
	}

	/**
	 * The tip colour goes back to gray on each attempt and turns red when the password breaks the
	 * rules. For example, "abc12" has length 5, so the tip turns red and no request is sent. An
	 * empty account returns silently, and an empty password shows the hint as a toast.
	 */
	private void reset() {
		String password = passwordView.getText().toString();

		String account = accountView.getText().toString();
		tipView.setTextColor(getResources().getColor(
				RP.color(getMainActivity(), "hucn_text_gray")));
		if (TextUtils.isEmpty(account)) {
			return;
		}
		if (TextUtils.isEmpty(password)) {
			ToastUtil.showMessage(getActivity(),
					getString(RP.string(getMainActivity(), "hucn_update_pwd_hint")));
			return;
		}
		if (password.length() < 6 || password.length() > 15
				|| !RegexUtils.isAccount(password)) {
			tipView.setTextColor(Color.RED);
			return;
		}

		AuthForm afb = new AuthForm();
		afb.setName(account);
		afb.setPassword(password);
		HUCNDataCenter.getInstance().startTask(getMainActivity(),
				new LibService(), "resetPasswordByImei",
				new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						// Stores the credentials with recommend flag 1, then shows the result
						// panel.
						saveInfo((LoginResponse) t, account, password, true);
						loginSuccess();
					}
				}, new Object[] { afb }, true, true);
	}

	/**
	 * The result texts are read from the fields at callback time. Listeners for the two links
	 * already wired in initView are set again here harmlessly.
	 */
	private void loginSuccess() {
		settingLayout.setVisibility(View.GONE);
		resultLayout.setVisibility(View.VISIBLE);
		TextView resultAccountView = (TextView) view.findViewById(RP.id(
				getMainActivity(), "hucn_update_account_tv"));
		TextView pwdView = (TextView) view.findViewById(RP.id(getMainActivity(),
				"hucn_update_password_tv"));
		resultAccountView.setText(accountView.getText().toString());
		pwdView.setText(passwordView.getText().toString());
		view.findViewById(RP.id(getMainActivity(), "hucn_game_login_btn"))
				.setOnClickListener(this);
		view.findViewById(RP.id(getMainActivity(), "hucn_user_login_btn"))
				.setOnClickListener(this);
		view.findViewById(
				RP.id(getMainActivity(), "hucn_setting_pwd_questions_tv"))
				.setOnClickListener(this);
		view.findViewById(RP.id(getMainActivity(), "hucn_binding_mobile_tv"))
				.setOnClickListener(this);

	}

	private void saveInfo(LoginResponse info, String account, String password,
			boolean sel) {
		int recommend = sel ? 1 : 0;
		// getActivity returns null once the fragment is detached, in which case nothing is saved.
		if (getActivity() != null) {
			UserInfoDatabase db = new UserInfoDatabase(getActivity());
			db.saveInfo(getActivity(), info, account, password, recommend);
		}
	}

	private void userLogin() {
		getMainActivity().onBackPressed();
	}

	public void getAccounts() {
		HUCNDataCenter.getInstance().startTask(getMainActivity(),
				new LibService(), "getAccountsOfImei",
				new AjaxCallBack<Object>() {
					@Override
					public void onFailure(Throwable t) {
						super.onFailure(t);
						dropView.setVisibility(View.GONE);
						passwordView.setEditEnable(false);
					}

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						if (t == null) {
							dropView.setVisibility(View.GONE);
							passwordView.setEditEnable(false);
							return;
						}
						// Only a String[] result is accepted; any other type disables the password
						// field and hides the drop view.
						if (t.getClass().getName().equals(String[].class
								.getName())) {
							String[] accountArr = (String[]) t;
							// Also requires a live activity, so the views are not filled while it
							// is finishing.
							if (accountArr.length > 0 && getActivity() != null
									&& !getActivity().isFinishing()) {
								passwordView.setEditEnable(true);
								dropView.setVisibility(View.VISIBLE);
								AccountAdapter adapter = new AccountAdapter(
										getActivity(), accountArr, false);
								dropView.initData(
										view.findViewById(RP.id(getMainActivity(),
												"hucn_account_layout")),
										adapter, initDropListener());
								accountView.setText(accountArr[0]);
							} else {
								dropView.setVisibility(View.GONE);
								passwordView.setEditEnable(false);
							}
						} else {
							dropView.setVisibility(View.GONE);
							passwordView.setEditEnable(false);
						}

					}
				}, new Object[] {}, false, true);

	}

	/**
	 * Picking an item casts its message to User and copies that account into the account field;
	 * clean and hide do nothing.
	 */
	private DropView.IClickListener initDropListener() {
		return new DropView.IClickListener() {

			@Override
			public void clean(Object msg) {
			}

			@Override
			public void click(int position, Object msg) {
				String account = ((User) (msg)).getAccount();
				accountView.setText(account);
			}

			public void hide() {
			}

		};
	}

	@Override
	public void onClick(View v) {
		// View ids are resolved by name at click time. Any unmatched view, such as the title
		// button registered with this listener, goes back, while hucn_game_login_btn does nothing.
		if (v.getId() == RP.id(getMainActivity(), "hucn_user_register_btn")) {
			reset();
		} else if (v.getId() == RP.id(getMainActivity(), "hucn_left_btn")) {
			getMainActivity().onBackPressed();
		} else if (v.getId() == RP.id(getMainActivity(), "hucn_game_login_btn")) {
		} else if (v.getId() == RP
				.id(getMainActivity(), "hucn_user_login_btn")) {
			userLogin();
		} else if (v.getId() == RP.id(getMainActivity(),
				"hucn_binding_mobile_tv")) {
			PageManager.bindingMobile(getMainActivity(),
					accountView.getText().toString(), TAG);
		} else if (v.getId() == RP.id(getMainActivity(),
				"hucn_setting_pwd_questions_tv")) {
			PageManager.setSecretQuestion(getMainActivity(), accountView
					.getText().toString(), TAG);
		} else {
			getMainActivity().onBackPressed();
		}
	}

	@Override
	protected String setTag() {
		return TAG;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A matching request and result code from the launched page closes this page as well.
		if (requestCode == REQUESTCODE && resultCode == RESULTCODE) {
			getMainActivity().onBackPressed();
		}
	}

}
