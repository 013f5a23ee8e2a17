/*
 * Runs a two-step mobile-binding screen: step 0 checks the user's password, and step 1 sends an
 * SMS code and binds the entered number. Clicks arrive at onClick, which validates the current
 * step's input and then calls submit or verifyCode. Each of these starts a LibService task through
 * HUCNDataCenter, and only the success callbacks move the screen forward. The step byte is the
 * shared state: verifyPass sets it to 1, and resetView swaps the visible layouts to match. A
 * successful binding returns the number to the calling activity and closes it.
 */
package cn.selrilor.applib.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.model.AuthForm;
import cn.selrilor.applib.model.BindMobileForm;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.DisplayUtils;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.RegexUtils;
import cn.selrilor.applib.utils.ToastUtil;
import cn.selrilor.applib.view.HucnEditText;

public class BindingFragment extends HucnFragment implements View.OnClickListener{
	
	public static final String TAG = BindingFragment.class.getName();
	
	private ImageView imageView,refreshView;
	private Button submitBtn,getCodeBtn;
	/**
	 * The input fields are built in code rather than in the layout, and initEditView adds them
	 * into placeholder LinearLayouts. The step decides which of them isVerify and submit read.
	 */
	private HucnEditText yanzhengmaView,mobileView,codeText,passText;
	
	private View view;
	private int defaultColor;
	private int grayColor;
	
	private String codeSentMsg,boundMsg;
	
	/**
	 * Current step: 0 while waiting for the password, 1 once the password was accepted. It starts
	 * at 0 as a field default, and only verifyPass raises it.
	 */
	private byte step;
	
	/**
	 * The inflated view is cached, so the fields, listeners and messages are set up only on the
	 * first call. The title bar and the bottom height are reapplied on every call.
	 */
	@Override
	protected View initView() {
		getMainActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		if(view == null){
			view = inflater.inflate(
					RP.layout(getMainActivity(), "hucn_bingding_mobile_layout"), null);
			initEditView();
			imageView = (ImageView) view.findViewById(
					RP.id(getMainActivity(), "hucn_binding_yanzhenma_iv"));
			refreshView = (ImageView) view.findViewById(RP.id(
					getMainActivity(), "hucn_binding_yanzhenma_refresh_iv"));
			submitBtn = (Button) view.findViewById(
					RP.id(getMainActivity(), "hucn_binding_submit_btn"));
			getCodeBtn = (Button) view.findViewById(RP.id(getMainActivity(),"hucn_binding_setting_getcode_btn"));
			submitBtn.setOnClickListener(this);
			imageView.setOnClickListener(this);
			refreshView.setOnClickListener(this);
			getCodeBtn.setOnClickListener(this);
			defaultColor = getResources().getColor(RP.color(getMainActivity(), 
					"hucn_text_color"));
			grayColor = getResources().getColor(RP.color(getMainActivity(), 
					"hucn_light_gray"));
			codeSentMsg = "验证码已下发至您手机";
			boundMsg = "手机绑定成功";
		}
		setTitleLayout(getString(RP.string(getMainActivity(), "hucn_binding_mobile")), 
				RP.drawable(getMainActivity(), "hucn_btn_back"), 0, BindingFragment.this);
		setBottomLayout();
		return view;
	}
	
	/**
	 * Must run after view is inflated, because it looks up the four container layouts inside it.
	 * Length caps are 8 for the code, 11 for the mobile, 8 for the verification code and 15 for
	 * the password.
	 */
	private void initEditView(){
		codeText = new HucnEditText(getMainActivity());
		mobileView = new HucnEditText(getMainActivity());
		yanzhengmaView = new HucnEditText(getMainActivity());
		passText = new HucnEditText(getMainActivity());
		codeText.setMaxLength(8);
		codeText.setInputType(InputType.TYPE_CLASS_PHONE);
		codeText.setDeleteEnable(true);
		mobileView.setDeleteEnable(true);
		yanzhengmaView.setDeleteEnable(true);
		passText.setDeleteEnable(true);
		mobileView.setInputType(InputType.TYPE_CLASS_PHONE);
		mobileView.setMaxLength(11);
		yanzhengmaView.setInputType(InputType.TYPE_CLASS_PHONE);
		yanzhengmaView.setMaxLength(8);
		passText.setMaxLength(15);
		passText.setInputType(InputType.TYPE_CLASS_TEXT);
		passText.setHint(getString(RP.string(getMainActivity(), 
					"hucn_password_hint")));
		yanzhengmaView.setHint(getString(RP.string(getMainActivity(), 
				"hucn_setting_yanzhenma_hint1")));
		mobileView.setHint(getString(RP.string(getMainActivity(), 
				"hucn_setting_input_mobile_hint")));
		LinearLayout layout1 = (LinearLayout) view.findViewById(
				RP.id(getMainActivity(), "hucn_binding_setting_code_tv"));
		LinearLayout layout2 = (LinearLayout) view.findViewById(
				RP.id(getMainActivity(), "hucn_binding_setting_yanzhengma_tv"));
		LinearLayout layout3 = (LinearLayout) view.findViewById(RP.id(
				getMainActivity(), "hucn_binding_new_password2"));
		LinearLayout layout4 = (LinearLayout) view.findViewById(RP.id(
				getMainActivity(), "hucn_binding_user_password"));
		layout1.addView(codeText);
		layout2.addView(mobileView);
		layout3.addView(yanzhengmaView);
		layout4.addView(passText);
		
	}
	
	
	/**
	 * Step 0 shows the account layout and clears codeText. Step 1 clears the mobile and code
	 * inputs, relabels the button to confirm and shows only the setting layout. Any other step
	 * value changes nothing.
	 */
	private void resetView(){
		if(step == 0){
			submitBtn.setText(getString(RP.string(getMainActivity(),"hucn_next")));
			view.findViewById(RP.id(getMainActivity(),"hucn_binding_account_layout"))
			.setVisibility(View.VISIBLE);
			view.findViewById(RP.id(getMainActivity(),"hucn_binding_setting_layout"))
			.setVisibility(View.GONE);
			
			codeText.setText("");
			
			
		}else if(step == 1){
			mobileView.setText("");
			yanzhengmaView.setText("");
			submitBtn.setText(getString(RP.string(getMainActivity(), "hucn_confirm")));
			view.findViewById(RP.id(getMainActivity(),"hucn_binding_code_layout"))
			.setVisibility(View.GONE);
			
			view.findViewById(RP.id(getMainActivity(),"hucn_binding_account_layout"))
			.setVisibility(View.GONE);
			view.findViewById(RP.id(getMainActivity(),"hucn_binding_setting_layout"))
			.setVisibility(View.VISIBLE);
			
		}
	}
	/**
	 * Seconds left on the resend countdown; the handler in waitForTheCode decrements it.
	 */
	private int time;
	/**
	 * Disables the get-code button and counts down once per second, with each message carrying the
	 * remaining seconds in what.
	 */
	@SuppressLint("HandlerLeak")
	private void waitForTheCode(){
		time = 60;
		getCodeBtn.setClickable(false);
		getCodeBtn.setTextColor(grayColor);
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				getCodeBtn.setText(msg.what + "秒重新获取");
				// Worked example: messages arrive with what 60, 59, … 0, then -1. The -1 message
				// re-enables the button after about 62 seconds, overwriting the countdown text
				// that was just set.
				if (msg.what < 0) {
					getCodeBtn.setClickable(true);
					getCodeBtn.setText("获取验证码");
					getCodeBtn.setTextColor(defaultColor);
				} else if (isAdded()) {
					time--;
					sendEmptyMessageDelayed(time, 1000);
				}
			}
		};
		handler.sendEmptyMessageDelayed(time, 1000);
	}


	
	/**
	 * Sends the mobile number, the codeText value and the constant 1. The countdown and the toast
	 * start only on success.
	 */
	private void verifyCode(){
		String code = codeText.getText().toString();
		String mobile = mobileView.getText().toString();
		HUCNDataCenter.getInstance().startTask(getMainActivity(), new LibService(),
				"getSMSVerifyCode", new AjaxCallBack<Object>(){
			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				waitForTheCode();
				// The callback can arrive after the activity has closed, so the toast is skipped
				// in that case.
				if(getActivity()!=null&&!getActivity().isFinishing()){
					ToastUtil.showMessage(getActivity(), codeSentMsg);
				}
			}
		}, new Object[]{mobile,code,1},true, true);
	}
	
	/**
	 * The username comes from the fragment's arguments bundle, not from any input field.
	 */
	private void verifyPass(){
		AuthForm form = new AuthForm();
		form.setName(mBundle.getString("username"));
		form.setPassword(passText.getText().toString());
		HUCNDataCenter.getInstance().startTask(getMainActivity(), new LibService(), 
				"verify", new AjaxCallBack<Object>(){
			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				// Only a successful verify moves the screen to step 1; on failure it stays on the
				// password step.
				step = 1;
				resetView();
			}
		}, new Object[]{form},true, true);
	} 
	
	/**
	 * Called only after isVerify and isVerifyMobile have passed, so the code is non-empty and the
	 * number matches RegexUtils.isMobileNO.
	 */
	private void bindingMobile(){
		BindMobileForm form = new BindMobileForm();
		form.setMobile(mobileView.getText().toString());
		form.setVerifyCode(yanzhengmaView.getText().toString());
		HUCNDataCenter.getInstance().startTask(getMainActivity(), new LibService(), 
				"bindMobileNumber", new AjaxCallBack<Object>(){
			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				showSuccessToast();
			}
		}, new Object[]{form},true, true);
	}
	
	/**
	 * Shows a toast, then one second later hands the bound number and the bundle's fragment value
	 * back with RESULTCODE and finishes the host activity.
	 */
	@SuppressLint("HandlerLeak")
	private void showSuccessToast(){
		ToastUtil.showMessage(getActivity(), boundMsg);
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Intent intent = new Intent();
				intent.putExtra("mobile", mobileView.getText().toString());
				intent.putExtra("fragment", mBundle.getString("fragment"));
				getMainActivity().setResult(RESULTCODE,intent);
				getMainActivity().finish();
			}
		};
		// The one-second delay lets the toast show before the activity finishes.
		handler.sendMessageDelayed(handler.obtainMessage(0), 1000);
	} 
	
	/**
	 * Step 1 also needs a valid mobile here, because isVerify only checked the verification code.
	 * The soft keyboard is hidden in every case, even when nothing was sent.
	 */
	private void submit(){
		if(step == 0){
			verifyPass();
		}else if(step == 1){
			if(isVerifyMobile()){
				bindingMobile();
			}
		}
		((HucnActivity)getMainActivity()).hideSoftInput();
	}
	
	/**
	 * Checks only the field the current step requires: the password at step 0 and the verification
	 * code at step 1. When that field is empty, it shows the matching hint and returns false.
	 */
	private boolean isVerify() {
		if (step == 0 && TextUtils.isEmpty(passText.getText().toString())) {
			ToastUtil.showMessage(getMainActivity(), getString(
					RP.string(getMainActivity(), "hucn_password_hint")));
			return false;
		} else if(step == 1 && TextUtils.isEmpty(yanzhengmaView.getText().toString())) {
			ToastUtil.showMessage(getActivity(), getString(
					RP.string(getMainActivity(), "hucn_setting_yanzhenma_hint1")));
			return false;
		}
		return true;
	}
	
	/**
	 * Empty input and input that fails RegexUtils.isMobileNO get different hint messages, and both
	 * block the request.
	 */
	private boolean isVerifyMobile(){
		if(TextUtils.isEmpty(mobileView.getText().toString())){
			ToastUtil.showMessage(getActivity(), getString(
					RP.string(getMainActivity(),"hucn_setting_input_mobile_hint")));
			return false;
		}else if (!RegexUtils.isMobileNO(mobileView.getText().toString())) {
			ToastUtil.showMessage(getActivity(), getString(
					RP.string(getMainActivity(),"hucn_setting_input_mobile_hint1")));
			return false;
		} else {
			return true;
		}
		
	}

	/**
	 * Dispatches on view ids resolved at runtime through RP, because the ids come from named
	 * resources.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == RP.id(getMainActivity(), "hucn_left_btn")) {
			getMainActivity().onBackPressed();
		} else if (v.getId() == RP.id(getMainActivity(), "hucn_binding_submit_btn")) {
			if(isVerify()){
				submit();
			}
		} else if (v.getId() == RP.id(getMainActivity(),
				"hucn_binding_yanzhenma_iv")
				|| v.getId() == RP.id(getMainActivity(),
						"hucn_binding_yanzhenma_refresh_iv")) {
			// captcha image clicks have no action
		}else if(v.getId() == RP.id(getMainActivity(), "hucn_binding_setting_getcode_btn")){
			if(isVerifyMobile()){
				verifyCode();
			}
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	protected String setTag() {
		return TAG;
	}

	/**
	 * A screen change recomputes the bottom area's height for the new dimensions.
	 */
	@Override
	protected void changeScreen() {
		super.changeScreen();
		setBottomLayout();
	}
	
	/**
	 * Does nothing before the view is inflated. The account area's LayoutParams are cast to
	 * FrameLayout.LayoutParams, so its parent must be a FrameLayout.
	 */
	private void setBottomLayout(){
		if(view!=null){
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
					view.findViewById(RP.id(getMainActivity(),
							"hucn_binding_account_lay")).getLayoutParams();
			// Screen height minus 70dp. For example, a 1920 px screen where dp2Px(70) gives 210 px
			// yields 1710 px.
			int height = DisplayUtils.getScreenWH(getMainActivity())[1] - DisplayUtils.dp2Px(70);
			params.height = height;
			view.findViewById(RP.id(getMainActivity(),
					"hucn_binding_account_lay")).setLayoutParams(params);
		}
	}
	
	

}
