/*
 * Changes an account's password: three fields take the old, new and repeated new password,
 * isVerify checks them locally, and submit sends the account name and old password plus the new
 * one to the "resetPasswordByPassword" task. On success the password stored for that account in
 * the local user database is set to empty, a toast is shown, and one second later backWhenShown
 * runs. The form container's height is derived from the screen height and recomputed whenever
 * changeScreen runs.
 */
package cn.selrilor.applib.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.db.UserInfoDatabase;
import cn.selrilor.applib.model.AuthForm;
import cn.selrilor.applib.model.User;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.DisplayUtils;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.ToastUtil;
import cn.selrilor.applib.view.HucnEditText;

public class UpdatePwdFragment extends HucnFragment implements
		View.OnClickListener {

	/** Tag */
	public static final String TAG = UpdatePwdFragment.class.getName();

	private View view;
	/** 用户原始密码 */
	private HucnEditText oldPwdText;
	/** 新密码 */
	private HucnEditText newPwdText;
	/** 确定密码 */
	private HucnEditText confirmPwdText;

	@Override
	protected View initView() {
		// Views are built once and kept; the title and container height are applied on every call.
		if (view == null) {
			view = inflater.inflate(
					RP.layout(getMainActivity(), "hucn_update_pwd_layout"), null);
			initEditView();
			view.findViewById(
					RP.id(getMainActivity(), "hucn_updatepw_submit_btn")).setOnClickListener(this);
		}
		setTitleLayout(
				getString(RP.string(getMainActivity(), "hucn_update_pwd_title")),
				RP.drawable(getMainActivity(), "hucn_btn_back"), 0, this);
		setBottomLayout();
		return view;
	}

	/**
	 * 初始化输入框
	 */
	private void initEditView() {
		oldPwdText = new HucnEditText(getMainActivity());
		newPwdText = new HucnEditText(getMainActivity());
		confirmPwdText = new HucnEditText(getMainActivity());
		// All three fields share the same settings, including a 15-character limit.
		oldPwdText.setInputType(1);
		oldPwdText.setDeleteEnable(true);
		oldPwdText.setMaxLength(15);
		newPwdText.setInputType(1);
		newPwdText.setDeleteEnable(true);
		newPwdText.setMaxLength(15);
		confirmPwdText.setInputType(1);
		confirmPwdText.setDeleteEnable(true);
		confirmPwdText.setMaxLength(15);
		oldPwdText.setHint("请输入原密码");
		newPwdText.setHint(getString(RP.string(getMainActivity(),
				"hucn_update_pwd_hint")));
		confirmPwdText.setHint(getString(RP.string(getMainActivity(),
				"hucn_update_pwd_hint2")));
		LinearLayout line1 = (LinearLayout) view.findViewById(RP.id(
				getMainActivity(), "hucn_updatepw_user_password"));
		LinearLayout line2 = (LinearLayout) view.findViewById(RP.id(
				getMainActivity(), "hucn_updatepw_new_password1"));
		LinearLayout line3 = (LinearLayout) view.findViewById(RP.id(
				getMainActivity(), "hucn_updatepw_new_password2"));
		line1.addView(oldPwdText);
		line2.addView(newPwdText);
		line3.addView(confirmPwdText);
	}

	/**
	 * <p>
	 * Title: isVerify
	 * </p>
	 * <p>
	 * Description: 验证表单
	 * </p>
	 */
	private boolean isVerify() {
		// Checks run in order and stop at the first failure with its own toast: old empty, new
		// empty, repeat empty, repeat differing from new, new equal to old. Comparing the repeat
		// with the old password covers the last rule because the repeat already equals the new one
		// there.
		if (TextUtils.isEmpty(oldPwdText.getText().toString())) {
			ToastUtil.showMessage(
					getActivity(),
					getString(RP
							.string(getMainActivity(), "hucn_password_hint")));
			return false;
		}
		if (TextUtils.isEmpty(newPwdText.getText().toString())) {
			ToastUtil.showMessage(
					getActivity(),
							getString(RP
									.string(getMainActivity(),
											"hucn_update_pwd_hint")));
			return false;
		}
		if (TextUtils.isEmpty(confirmPwdText.getText().toString())) {
			ToastUtil.showMessage(
					getActivity(),
							getString(RP
									.string(getMainActivity(),
											"hucn_update_pwd_hint2")));
			return false;
		}
		if (!confirmPwdText.getText().toString().equals(newPwdText.getText().toString())) {
			ToastUtil.showMessage(
					getActivity(),
							getString(RP
									.string(getMainActivity(),
											"hucn_update_pwd_hint3")));
			return false;
		}
		if (confirmPwdText.getText().toString()
				.equals(oldPwdText.getText().toString())) {
			ToastUtil.showMessage(
					getActivity(),
							getString(RP
									.string(getMainActivity(),
											"hucn_update_pwd_hint4")));
			return false;
		}
		return true;
	}

	/**
	 * <p>
	 * Title: submit
	 * </p>
	 * <p>
	 * Description:提交数据到后台
	 * </p>
	 */
	private void submit() {
		// 如果当前是提交成功状态的界面 则点击将直接退出当前界面（返回）
		if (view.findViewById(
				RP.id(getMainActivity(), "hucn_update_pwd_result_layout")).getVisibility() 
							== View.VISIBLE) {
			// A second press on the success screen only leaves instead of submitting again.
			getMainActivity().onBackPressed();
		} else {
			// After isVerify passed, the repeat text equals the new password, so either field
			// could be sent.
			final String newPass = confirmPwdText.getText().toString();
			// The form carries the old password for authentication; the new one travels as the
			// second task argument.
			AuthForm authForm = new AuthForm();
			authForm.setName(mBundle.getString("username"));
			authForm.setPassword(oldPwdText.getText().toString());
			HUCNDataCenter.getInstance().startTask(getMainActivity(),
					new LibService(), "resetPasswordByPassword",
					new AjaxCallBack<Object>() {

						public void onSuccess(Object t) {
							super.onSuccess(t);
							// The saved password for this account is set to an empty string, not
							// to the new one.
							updateDatabase(mBundle.getString("username")
									, oldPwdText.getText().toString());
							showConfirDialog();
						}
					}, new Object[] { authForm, newPass }, true, true);
		}
	}
	
	/**
	 * <p>Title: updateDatabase</p>
	 * <p>Description: 清除数据库中保存的该账号密码</p>
	 * @param username ：账号
	 * @param pwd ：密码
	 */
	private void updateDatabase(String username, String pwd) {
		// Skipped when the fragment has no activity, since the database needs a context.
		if(getActivity()!=null){
			UserInfoDatabase userInfoDatabase = new UserInfoDatabase(
					getActivity());
			User userInfo = new User();
			userInfo.setAccount(username);
			userInfo.setPassword("");
			userInfoDatabase.updataInfos(userInfo);
		}
	}

	/**
	 * <p>
	 * Title: showConfirDialog
	 * </p>
	 * <p>
	 * Description: 显示提示后延时返回
	 * </p>
	 */
	@SuppressLint("HandlerLeak")
	private void showConfirDialog() {
		ToastUtil.showMessage(getActivity(), getString(RP
				.string(getMainActivity(), "hucn_setting_success")));
		// The message is handled after a one-second delay so the toast is seen first.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				backWhenShown();
			}
		};
		handler.sendMessageDelayed(handler.obtainMessage(0), 1000);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == RP.id(getMainActivity(), "hucn_left_btn")) {
			getMainActivity().onBackPressed();
		} else if (v.getId() == RP.id(getMainActivity(), 
				"hucn_updatepw_submit_btn")) {
			if(isVerify()){
				submit();
			}
		}

	}

	/**
	 * <p>Title: setBottomLayout</p>
	 * <p>Description: 设置底部布局</p> 
	 */
	private void setBottomLayout() {
		if (view != null) {
			// The cast requires the container's parent to be a FrameLayout. Height is the second
			// value of getScreenWH minus 70 dp; with 1920 there and dp2Px(70) giving 210, the
			// container gets 1710 px.
			FrameLayout.LayoutParams  params=(FrameLayout.LayoutParams) 	view.findViewById(
          			RP.id(getMainActivity(), "hucn_updatepw_container")).getLayoutParams();
			params.height=DisplayUtils.getScreenWH(getMainActivity())[1]-
              		DisplayUtils.dp2Px(70);
			view.findViewById(
              		RP.id(getMainActivity(), "hucn_updatepw_container"))
              		.setLayoutParams(params);
		}
	}
	
	
	@Override
	protected void changeScreen() {
		// Runs after the base handling so the container height follows the current screen values.
		super.changeScreen();
		setBottomLayout();
	}
	@Override
	protected String setTag() {
		return TAG;
	}

}
