/*
 * Walks a user through resetting a password by security question in three stages held in the byte
 * field step: 0 checks the account, 1 checks the answer to the first question, 2 sends the new
 * password. Each submit click clears the tip, runs isVerify for the current stage, and then submit
 * starts one server task through HUCNDataCenter.startTask. Only the success callbacks advance step
 * and redraw the screen through next, so the screen moves on only after the server accepts. The
 * PasswordProtectionForm returned after the account check collects the name, answer and password,
 * and the whole form is sent back in later stages. A final success shows a toast and leaves the
 * screen after one second.
 */
package cn.selrilor.applib.ui.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.model.PasswordProtectionForm;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.RegexUtils;
import cn.selrilor.applib.utils.ToastUtil;
import cn.selrilor.applib.view.HucnEditText;

@SuppressLint("InflateParams")
public class FindPwdByMbFragment extends HucnFragment implements OnClickListener {
	
	public static final String TAG = FindPwdByMbFragment.class.getName();
	
	private View layout;
	private TextView tipView,questionView,hintView;
	private Button submitBtn;
	private HucnEditText accountPassText,answerText;
	private LinearLayout layout1,layout2;
	/**
	 * Account that passed verifyUserName. It is kept so that submitting the same account again in
	 * stage 0 goes straight to fetching questions.
	 */
	private String userName;
	/**
	 * Current stage: 0 is the account, 1 is the answer, 2 is the new password. It starts at 0 by
	 * default and is changed only in server callbacks, so it moves after the reply, not on the
	 * click.
	 */
	private byte step;
	private String errorMsg;
	/**
	 * getQuestions replaces this with the form the server returns. The empty one built in initView
	 * only fills the gap before that.
	 */
	private PasswordProtectionForm form;
	
	@Override
	protected View initView() {
		// Views and state are built only on the first call, so returning to this fragment keeps
		// the stage and the typed text. The title below is set on every call.
		if (null == layout) {
			form = new PasswordProtectionForm();
			layout = inflater.inflate(RP.layout(getMainActivity(), "hucn_find_pwd_by_mb_layout"), null);
			submitBtn = (Button) layout.findViewById(RP.id(getMainActivity(), "hucn_submit_btn"));
			questionView = (TextView) layout.findViewById(RP.id(getMainActivity(), "hucn_question_tip"));
			initEditView();
			hintView = (TextView) layout.findViewById(RP.id(getMainActivity(), "hucn_setting_tip_tv"));
			tipView = (TextView) layout.findViewById(RP.id(getMainActivity(),"hucn_reg_tip1"));
			View others = layout.findViewById(RP.id(getMainActivity(),"hucn_reg_tip2"));
			// Link to the other reset screen. It is hidden once the questions load.
			others.setOnClickListener(this);
			submitBtn.setOnClickListener(this);
			// Loaded once and shown in red when verifyUserName fails.
			errorMsg = getString(RP.string(getMainActivity(), "hucn_account_error_tip"));
			setCurrentPage(1, 3);
		}
		setTitleLayout(getString(RP.string(this.getMainActivity(), "hucn_setting_menu11")),
				RP.drawable(getMainActivity(), "hucn_btn_back"),0,this);
		return layout;
	}
	
	/**
	 * accountPassText serves twice: the account number in step 0 and the new password in step 2.
	 * answerText holds only the answer.
	 */
	private void initEditView(){
		accountPassText = new HucnEditText(getMainActivity());
		answerText = new HucnEditText(this.getMainActivity());
		accountPassText.setMaxLength(15);
		accountPassText.setInputType(InputType.TYPE_CLASS_NUMBER);
		accountPassText.setDeleteEnable(true);
		accountPassText.setHint(this.getMainActivity().getString(RP.string(getMainActivity(), "hucn_account_hint")));
		answerText.setMaxLength(25);
		answerText.setInputType(InputType.TYPE_CLASS_NUMBER);
		answerText.setDeleteEnable(true);
		answerText.setHint(this.getMainActivity().getString(RP.string(getMainActivity(), "hucn_setting_question_tip2")));
		layout1 = (LinearLayout)layout.findViewById(RP.id(getMainActivity(), "hucn_user_accounts"));
		layout2 = (LinearLayout)layout.findViewById(RP.id(getMainActivity(), "hucn_setting_answer"));
		layout1.addView(accountPassText);
		layout2.addView(answerText);
	}
	
	private void back() {
		getActivity().onBackPressed();
	}
	
	private void getQuestions(){
		// Sends userName. A non-null reply replaces form, sets step to 1, and lets next swap the
		// account row for the answer row and clear accountPassText. A failure resets step to 0 but
		// keeps userName, so a repeat submit of the same account calls this method directly.
		HUCNDataCenter.getInstance().startTask(getMainActivity(), new LibService(), "getPasswordProtection", new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object obj) {
				super.onSuccess(obj);
				if (obj != null) {
					step = 1;
					form = (PasswordProtectionForm) obj;
					setCurrentPage(2, 3);
					next(getString(RP.string(getMainActivity(), "hucn_question_answer")),
							form.getQuestion1());
					layout.findViewById(RP.id(getMainActivity(),"hucn_reg_tip2")).setVisibility(View.GONE);
				}			
			}
			@Override
			public void onFailure(Throwable e) {
				super.onFailure(e);
				step = 0;
			}
		}, new Object[]{userName}, true, true);
	}
	
	private void checkUserName(){
		// Read before the task starts, so userName gets the exact text that was checked even if
		// the field is edited while the request runs.
		final String account = accountPassText.getText().toString();
		HUCNDataCenter.getInstance().startTask(getMainActivity(), new LibService(), "verifyUserName", new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object obj) {
				super.onSuccess(obj);
				userName = account;
				getQuestions();
			}
			@Override
			public void onFailure(Throwable e) {
				super.onFailure(e);
				step = 0;
				showTip(errorMsg,Color.RED);
			}
		}, new Object[]{account}, true, true);
	}
	
	private void submitPass(){
		// At stage 2, accountPassText holds the new password. next cleared it when moving into
		// stage 1 and again into stage 2.
		form.setPassword(accountPassText.getText().toString());
		HUCNDataCenter.getInstance().startTask(getMainActivity(), new LibService(), "resetPasswordByProtection", new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object obj) {
				super.onSuccess(obj);
				showConfirDialog();
			}
		}, new Object[]{form}, true, true);
	}
	
	@SuppressLint("HandlerLeak")
	private void showConfirDialog(){
		// The reply can arrive after the fragment has left its activity. Without this check,
		// getString would throw on a detached fragment.
		if(getActivity() == null){
			return;
		}
		ToastUtil.showMessage(getActivity(), getString(RP.string(getMainActivity(), "hucn_setting_success")));
		// A Handler on the calling thread's looper delays backWhenShown by 1000 ms, so the success
		// toast is seen before the screen closes.
		Handler handler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				backWhenShown();
			};
		};
		handler.sendMessageDelayed(handler.obtainMessage(0), 1000);
	}
	
	private void submit(){
		if (step == 0) {
			// Example: account 12345 passed verifyUserName, but fetching the questions failed and
			// step went back to 0. Submitting 12345 again skips verifyUserName and calls
			// getQuestions.
			if(userName!=null && accountPassText.getText().toString().equals(userName)){
				getQuestions();
			}else{
				checkUserName();
			}		
		}else if(step == 1){
			submitTheAnswer();
		}else if(step == 2){
			submitPass();
		}
		else{
			this.getMainActivity().onBackPressed();
		}
		((HucnActivity)this.getMainActivity()).hideSoftInput();
	}
	
	@SuppressLint("HandlerLeak")
	private void submitTheAnswer(){
		// The name and answer are put into the server's own form, so the other fields it came with
		// travel back in the same request.
		form.setName(userName);
		form.setAnswer1(answerText.getText().toString());
		HUCNDataCenter.getInstance().startTask(getMainActivity(), new LibService(), "verifyPasswordProtection", new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object obj) {
				super.onSuccess(obj);
				step = 2;
				setCurrentPage(3, 3);
				// A null question hides the question line. Step is already 2, so the accountPassText row
				// is shown again, now for the password.
				next(getString(RP.string(getMainActivity(), "hucn_new_password")),
						null);
				accountPassText.setHint(getString(RP.string(getMainActivity(), "hucn_update_pwd_hint")));
				// accountPassText now takes the new password, hidden as a password field.
				accountPassText.setInputType(InputType.TYPE_CLASS_TEXT);
				submitBtn.setText("提交");
			}
		}, new Object[]{form}, true, true);
	}

	
	private void showTip(String tip,int color){
		// Null or empty text hides the tip with INVISIBLE, which keeps its space so the layout
		// does not shift. onClick calls showTip(null, 0) to clear it.
		if (!TextUtils.isEmpty(tip)) {
			tipView.setText(tip);
			tipView.setVisibility(View.VISIBLE);
			tipView.setTextColor(color);	
		}else{		
			tipView.setVisibility(View.INVISIBLE);
		}		
	}
	
	private void next(String hint, String question){
		if (TextUtils.isEmpty(question)) {
			questionView.setVisibility(View.GONE);
		} else {
			questionView.setVisibility(View.VISIBLE);
			questionView.setText(getString(RP.string(getMainActivity(), "hucn_question")) + "："+ question);
		}
		hintView.setText(hint);
		// Only stage 1 shows the answer row. Stages 0 and 2 both use the row that holds
		// accountPassText.
		if(step == 1){	
			layout1.setVisibility(View.GONE);
			layout2.setVisibility(View.VISIBLE);
		}else{
			layout1.setVisibility(View.VISIBLE);
			layout2.setVisibility(View.GONE);
		}
		// Clears the account or password field on every move, so stage 2 starts empty. answerText
		// is not cleared.
		accountPassText.setText("");
	}
	
	/**
	 * Checks only that the current stage's field is filled, showing that field's hint as a toast
	 * when it is empty. Returns true for any step value outside 0 to 2.
	 */
	private boolean isVerify() {
		if (step == 0) {
			String account = accountPassText.getText().toString();
			if(TextUtils.isEmpty(account)){
				ToastUtil.showMessage(getActivity(), getString(RP.string(getMainActivity(), "hucn_account_hint")));
				return false;
			}
		}else if (step == 1) {
			String answer = answerText.getText().toString();
			if (TextUtils.isEmpty(answer)) {
				ToastUtil.showMessage(getActivity(), getString(RP.string(getMainActivity(), "hucn_setting_hint")));
				return false;
			}	
		}else if(step ==2){
			String pwd = accountPassText.getText().toString();
			if (TextUtils.isEmpty(pwd)) {
				ToastUtil.showMessage(getActivity(), getString(RP.string(getMainActivity(), "hucn_update_pwd_hint")));
				return false;
			}
			// The length must be 6 to 15 and the text must pass RegexUtils.isAccount. For example,
			// "abc12" (5 characters) or any 16-character text fails and shows the red tip instead
			// of a toast.
			if (pwd.length() < 6 || pwd.length() > 15 || !RegexUtils.isAccount(pwd)) {
				showTip(getString(RP.string(FindPwdByMbFragment.this.getMainActivity(), "hucn_password_tip")),Color.RED);
				return false;
			}
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == RP.id(getMainActivity(), "hucn_left_btn")){
			back();
		}else if(v.getId() == RP.id(getMainActivity(),"hucn_submit_btn") ){
			// Clears any tip left from the last attempt before validating.
			showTip(null, 0);
			if(isVerify()){
				submit();
			}
		}else if(v.getId() == RP.id(getMainActivity(),"hucn_reg_tip2")){
			((HucnActivity)this.getMainActivity()).replace(ResetPwdFragment.TAG);
		}
	}

	@Override
	protected String setTag() {
		return TAG;
	}

}
