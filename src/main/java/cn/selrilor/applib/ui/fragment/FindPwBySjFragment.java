/*
 * Drives a password reset in four steps that share one page. Step 0 takes the account and mobile,
 * step 1 the SMS code, step 2 the new password, and step 3 confirms success. The submit button
 * runs isVerify for the current step, then submit hands off to verifyMobile, checkSMSCode or
 * submitThePass, and each of these starts a LibService task through HUCNDataCenter. Only their
 * onSuccess callbacks change the step field and call resetView, which swaps the visible layouts. A
 * passed mobile check also requests the SMS code, whose success starts a 60-second countdown on
 * the get-code button.
 */
package cn.selrilor.applib.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.db.UserInfoDatabase;
import cn.selrilor.applib.model.ResetPasswordByBindMobileForm;
import cn.selrilor.applib.model.User;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.RegexUtils;
import cn.selrilor.applib.utils.ToastUtil;
import cn.selrilor.applib.view.HucnEditText;

/**
 * 通过手机找回密码，3个界面 显示的内容不同而已，
 */
public class FindPwBySjFragment extends HucnFragment implements View.OnClickListener {
    /**
     * Returned by setTag; it is the fully qualified class name of this fragment.
     */
    public static final String TAG = FindPwBySjFragment.class.getName();
    private Button       submitBtn;                                           // 提交按钮
    private HucnEditText  mobileText;// 手机号
    private HucnEditText  accountText;//用户名
    private HucnEditText  codeText;// 验证码
    private ImageView    imageView;// 验证码
    private ImageView    refreshView;// 刷新验证码
    private Button       getCodeBtn;// 获取验证码
    private TextView     tipView;// 短信下发提示
    private LinearLayout layout1;// 账号和手机号
    private LinearLayout layout2;// 短信验证码
    private LinearLayout layout3;// 输入密码
    private HucnEditText  passText;
    private View         view;
    /**
     * Both colors are read once in initView so the countdown can gray out the get-code button and
     * later restore its normal text color.
     */
    private int defaultColor;
    private int grayColor;

    /**
     * 标识当前用户所处哪一阶段 0 验证手机 1 校验短信验证码 2 输入新密码 3 成功
     */
    private byte         step;

    protected String getTitle() {
        return getString(RP.string(this.getMainActivity(), "hucn_setting_menu22"));
    }

    @Override
    protected View initView() {
        // The inflated view is kept across calls, so lookups, listeners and colors are set up only
        // once, while the title bar is set again on every call.
        if (view == null) {
            view = inflater.inflate(RP
                    .layout(this.getMainActivity(), "hucn_find_pwd_by_sj_layout"), null);
            this.submitBtn = (Button) this.view.findViewById(RP.id(this.getMainActivity(),
                    "hucn_submit_btn"));

            this.layout1 = (LinearLayout) this.view.findViewById(RP.id(this.getMainActivity(),
                    "hucn_setting_layout1"));
            this.layout2 = (LinearLayout) this.view.findViewById(RP.id(this.getMainActivity(),
                    "hucn_setting_layout2"));
            this.layout3 = (LinearLayout) this.view.findViewById(RP.id(this.getMainActivity(),
                    "hucn_setting_layout3"));
            // Matches the starting step 0; from here on resetView decides which layout is visible.
            this.layout1.setVisibility(View.VISIBLE);

            // Must run after inflation, because initEditView looks up its placeholder layouts
            // inside view.
            initEditView();

            this.getCodeBtn = (Button) this.view.findViewById(RP.id(this.getMainActivity(),
                    "hucn_setting_getcode_btn"));
            this.tipView = (TextView) this.view.findViewById(RP.id(this.getMainActivity(),
                    "hucn_reg_tip"));
            this.imageView = (ImageView) this.view.findViewById(RP.id(this.getMainActivity(),
                    "hucn_yanzhenma_iv"));
            this.refreshView = (ImageView) this.view.findViewById(RP.id(this.getMainActivity(),
                    "hucn_yanzhenma_refresh_iv"));

            // All four clicks go to onClick, which tells them apart by view id.
            this.submitBtn.setOnClickListener(this);
            this.getCodeBtn.setOnClickListener(this);
            this.imageView.setOnClickListener(this);
            this.refreshView.setOnClickListener(this);

            defaultColor = getResources().getColor(
                    RP.color(this.getMainActivity(), "hucn_text_color"));
            grayColor = getResources().getColor(
                    RP.color(this.getMainActivity(), "hucn_light_gray"));
        }
        // This fragment is also passed as the listener here, and onClick handles the hucn_left_btn
        // id as the back action.
        this.setTitleLayout(this.getTitle(),
                RP.drawable(this.getMainActivity(), "hucn_btn_back"), 0, this);
        return this.view;
    }

    /**
     * Builds the four input fields in code and adds each to its placeholder LinearLayout from the
     * inflated view. The mobile field allows 11 characters, the code 8, and the account and
     * password 15 each.
     */
    private void initEditView() {
        // 账号输入框
        accountText = new HucnEditText(getMainActivity());
        // 验证码
        codeText = new HucnEditText(getMainActivity());
        // 新密码
        passText = new HucnEditText(getMainActivity());
        // 手机号码
        mobileText = new HucnEditText(getMainActivity());

        accountText.setDeleteEnable(true);
        codeText.setDeleteEnable(true);
        passText.setDeleteEnable(true);
        mobileText.setDeleteEnable(true);

        accountText.setMaxLength(15);
        passText.setMaxLength(15);
        passText.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        // The account field uses a number input type, so its keyboard offers digits.
        accountText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        accountText.setHint(getString(RP.string(getMainActivity(), "hucn_account_hint")));
        passText.setHint(getString(RP.string(getMainActivity(), "hucn_update_pwd_hint")));
        codeText.setHint(getString(RP.string(getMainActivity(), "hucn_setting_yanzhenma_hint1")));
        mobileText.setHint(getString(RP.string(getMainActivity(),
                "hucn_setting_input_mobile_hint")));
        codeText.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        mobileText.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        mobileText.setMaxLength(11);
        codeText.setMaxLength(8);
        LinearLayout accountLayout = (LinearLayout) view.findViewById(RP.id(this.getMainActivity(),
                "hucn_reg_account_tv"));
        LinearLayout codeLayout = (LinearLayout) view.findViewById(RP.id(this.getMainActivity(),
                "hucn_setting_yanzhengma_tv"));
        LinearLayout passLayout = (LinearLayout) view
                .findViewById(RP.id(this.getMainActivity(), "hucn_reg_account_tv3"));
        //手机号
        LinearLayout mobileLayout = (LinearLayout) view.findViewById(RP.id(this.getMainActivity(),
                "hucn_reg_mobile_tv"));
        accountLayout.addView(accountText);
        codeLayout.addView(codeText);
        passLayout.addView(passText);
        mobileLayout.addView(mobileText);
    }

    @SuppressLint("HandlerLeak")
    private void showConfirDialog() {
        if (this.getActivity() == null) {
            return;
        }
        ToastUtil.showMessage(getActivity(),
                getString(RP.string(this.getMainActivity(), "hucn_setting_success")));
        @SuppressWarnings("HandlerLeak") Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                backWhenShown();
            }
        };
        handler.sendMessageDelayed(handler.obtainMessage(0), 1000);
    }

    /**
     * 标题栏 返回按钮回调
     * 
     */
    private void back() {
        // Hands the title-bar back tap to the hosting activity's onBackPressed.
        this.getActivity().onBackPressed();
    }
    
    /**
     * 步骤向导
     */
    private void resetView() {
        // Only the layouts that change on each move are toggled. For example, going from step 1 to
        // step 2 hides layout2 and shows layout3, while layout1 was already hidden at step 1. Step
        // 1 also relabels the submit button as hucn_confirm, and step 3 has no layout, only the
        // success toast.
        if(this.step == 0) {
            layout1.setVisibility(View.VISIBLE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
        } else if(this.step == 1) {
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.VISIBLE);
            this.submitBtn.setText(getString(RP.string(getMainActivity(), "hucn_confirm")));
        } else if(this.step == 2) {
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.VISIBLE);
            this.view.findViewById(RP.id(getMainActivity(), "hucn_find_pwd_result_layout")).setVisibility(View.GONE);
        } else if(this.step == 3) {
            showConfirDialog();
        }
    }
    
    /**
     * 根据当前步骤提交
     */
    private void submit() {
        // Called only after isVerify passes, and step 3 or any other value just goes back. The
        // soft keyboard is hidden once the branch has run, whatever the step.
        if(this.step == 0) {
            verifyMobile();
        } else if(this.step == 1) {
            checkSMSCode();
        } else if(this.step == 2) {
            submitThePass();
        } else {
            getMainActivity().onBackPressed();
        }
        ((HucnActivity)getMainActivity()).hideSoftInput();
    }
    
    /**
     * 密码已重置，清除本地保存的密码
     */
    private void updateDatabase(String account){
        // Skipped when the fragment is detached, since the database is built from the activity. It
        // passes updataInfos a User that holds only the account and an empty password.
        if(getActivity()!=null){
            UserInfoDatabase database = new UserInfoDatabase(getActivity());
            User u = new User();
            u.setAccount(account);
            u.setPassword("");
            database.updataInfos(u);
        }
    }
    
    /**
     * 验证手机是否绑定过--第一步
     */
    private void verifyMobile() {
        // Sends the account name and mobile. On success it moves to step 1 and at once requests
        // the SMS code, so the first message needs no tap on the get-code button.
        ResetPasswordByBindMobileForm form = new ResetPasswordByBindMobileForm();
        form.setName(accountText.getText().toString());
        form.setMobile(mobileText.getText().toString());
        HUCNDataCenter.getInstance().startTask(getMainActivity(), new LibService(),
                "verifyMobile", new AjaxCallBack<Object>() {
                    @Override
                    public void onSuccess(Object t) {
                        step = 1;
                        resetView();
                        //发送短信验证码
                        getSMSVerifyCode();
                    }
                }, new Object[] { form }, true, true);
    }
    
    /**
     * 提交修改后的密码
     */
    @SuppressLint("HandlerLeak")
    private void submitThePass() {
        // The form carries all four inputs; the account, mobile and code still hold what was typed
        // in earlier steps, because their layouts are only hidden.
        final ResetPasswordByBindMobileForm form = new ResetPasswordByBindMobileForm();
        form.setName(accountText.getText().toString());
        form.setMobile(mobileText.getText().toString());
        form.setVerifyCode(codeText.getText().toString());
        form.setPassword(passText.getText().toString());
        HUCNDataCenter.getInstance().startTask(getMainActivity(), new LibService(),
        "resetPasswordByMobileVerifyCode", new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object t) {
                super.onSuccess(t);
                step = 3;
                // The stored password for this account is cleared before resetView at step 3 shows
                // the toast and schedules leaving the page.
                updateDatabase(accountText.getText().toString());
                resetView();
            }
        }, new Object[] { form }, true, true);
    }
    
    /**
     * 检查验证码
     */
    private void checkSMSCode(){
        // The only task argument is the SMS code string; on success the page moves to step 2 and
        // shows the password layout.
        final String smsCode = codeText.getText().toString();
        HUCNDataCenter.getInstance().startTask(getMainActivity(), new LibService(),
                "verifySMSVerifyCode", new AjaxCallBack<Object>() {
                    @Override
                    public void onSuccess(Object t) {
                        super.onSuccess(t);
                        step = 2;
                        resetView();
                    }
                }, new Object[] { smsCode }, true, true);
    }

    /**
     * 验证 输入框中输入信息非空校验
     */
    private boolean isVerify() {
        // Checks only the inputs of the current step. At step 0 an empty account shows
        // hucn_account_hint, and a mobile that fails RegexUtils.isMobileNO shows
        // hucn_setting_input_mobile_hint1. Step 3 has no check and returns true.
        if (step == 0) {
            String account = accountText.getText().toString();
            String mobile = mobileText.getText().toString();
            if (TextUtils.isEmpty(account)) {
                ToastUtil.showMessage(getActivity(), getString(RP.string(this
                        .getMainActivity(), "hucn_account_hint")));
                return false;
            }
            if (TextUtils.isEmpty(mobile) || !RegexUtils.isMobileNO(mobile)) {
                ToastUtil.showMessage(getActivity(), getString(RP.string(this.getMainActivity(),
                        "hucn_setting_input_mobile_hint1")));
                return false;
            }
        } else if (step == 1) {
            String code = codeText.getText().toString();
            if (TextUtils.isEmpty(code)) {
                ToastUtil.showMessage(getActivity(), getString(RP.string(this
                        .getMainActivity(), "hucn_setting_yanzhenma_hint1")));
                return false;
            }
        } else if (step == 2) {
            String pass = passText.getText().toString();
            if (TextUtils.isEmpty(pass)) {
                ToastUtil.showMessage(getActivity(), getString(RP.string(this
                         .getMainActivity(), "hucn_update_pwd_hint")));
                return false;
            }
        }
        return true;
    }

    /**
     * Seconds left in the countdown. waitForCode sets it to 60 and its handler decrements it, and
     * each rescheduled message carries the new value as what.
     */
    private int time;

    /**
     * 获取验证码按钮倒计时，结束后恢复可点击
     */
    @SuppressLint("HandlerLeak")
    private void waitForCode() {
        // Countdown. Each message's what is the number of seconds left. Messages arrive one second
        // apart with 60, 59, down to 0, then -1, which makes the button clickable again. It ends
        // early when the page is gone.
        this.time = 60;
        // The button stays disabled and gray for the whole countdown; only the message with a
        // negative what makes it clickable again.
        getCodeBtn.setClickable(false);
        getCodeBtn.setTextColor(grayColor);
        @SuppressWarnings("HandlerLeak") 
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                FindPwBySjFragment.this.getCodeBtn.setText(msg.what + "秒重新获取");
                if (msg.what < 0) {
                    FindPwBySjFragment.this.getCodeBtn.setClickable(true);
                    FindPwBySjFragment.this.getCodeBtn.setText("获取验证码");
                    FindPwBySjFragment.this.getCodeBtn.setTextColor(defaultColor);
                } else if (isAdded()) {
                    FindPwBySjFragment.this.time--;
                    this.sendEmptyMessageDelayed(FindPwBySjFragment.this.time, 1000);
                }
            }

        };
        // The first message arrives after one second with what equal to 60.
        handler.sendEmptyMessageDelayed(this.time, 1000);
    }

    /**
     * Compares ids resolved by name through RP at click time; the two verification-image branches
     * do nothing.
     */
    public void onClick(View v) {
        if (v.getId() == RP.id(this.getMainActivity(), "hucn_left_btn")) {// 标题栏返回
            this.back();
        } else if (v.getId() == RP.id(this.getMainActivity(), "hucn_submit_btn")) {// 提交按钮
            if (this.isVerify()) {
                this.submit();
            }
        } else if (v.getId() == RP.id(this.getMainActivity(), "hucn_setting_getcode_btn")) {
            // Lets the user request another SMS code once the countdown has made the button
            // clickable again.
            this.getSMSVerifyCode();
        } else if (v.getId() == RP.id(this.getMainActivity(), "hucn_yanzhenma_iv")) {
            // 无操作
        } else if (v.getId() == RP.id(this.getMainActivity(), "hucn_yanzhenma_refresh_iv")) {
            // 无操作
        }
    }

    /**
     * 获取短信验证码
     */
    private void getSMSVerifyCode() {
        // The task arguments are the mobile, the current code-field text and the constant 2, in
        // that order. On success the countdown starts and tipView shows the number read from the
        // mobile field at that moment.
        final String code = codeText.getText().toString();
        String mobile = mobileText.getText().toString();
        HUCNDataCenter.getInstance().startTask(getMainActivity(), new LibService(),
                "getSMSVerifyCode", new AjaxCallBack<Object>() {
                    @Override
                    public void onSuccess(Object t) {
                        super.onSuccess(t);
                        waitForCode();
                        tipView.setText(getTip(mobileText.getText().toString()));
                    }
                }, new Object[] { mobile, code, 2 }, true, true);
    }

    /**
     * Formats the SMS-sent notice by putting the number between two fixed Chinese phrases.
     */
    protected String getTip(String mobile) {
        return "系统已向" + mobile + "下发短信，请在输入框中填写短信验证码";
    }

    @Override
    protected String setTag() {
        return TAG;
    }

}
