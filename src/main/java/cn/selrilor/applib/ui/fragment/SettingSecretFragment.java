/*
 * Walks the user through setting two security questions in three steps held in the byte field
 * step. Step 0 checks the account password with the server, step 1 lets the user pick or type two
 * different questions with answers, and step 2 shows them for confirmation and submits. The submit
 * button runs isVerify and then submit, which either advances step directly or starts a server
 * task whose success callback moves on. The title back button runs back, which lowers step and
 * redraws through resetView. All three pages live in one inflated layout and only their visibility
 * changes; after a successful submit the host activity finishes with a result carrying
 * protection=true.
 */
package cn.selrilor.applib.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.model.AuthForm;
import cn.selrilor.applib.model.PasswordProtectionForm;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.ToastUtil;
import cn.selrilor.applib.view.DropView;
import cn.selrilor.applib.view.HucnEditText;
import cn.selrilor.applib.view.adapter.QuestionsAdapter;

/**
 * 设置密保问题
 */
public class SettingSecretFragment extends HucnFragment implements View.OnClickListener{

	/** tag */
	public static final String TAG = SettingSecretFragment.class.getName();
	private View view;
	/** 底部按钮 */
	private Button submitBtn;
	/** 答案及密码输入框 */
	private HucnEditText answerText1,answerText2,pw;
	/** 第二页输入框，包括选择问题view  */
	private HucnEditText questionText1,questionText2;
	/** 问题 */
	private String[] questions;
	/** 问题适配器  */
	private QuestionsAdapter adapter1,adapter2;
	/** 步驟序號 */
	private byte step;
	/** 问题下拉选择按钮 */
	private DropView dropBtn1,dropBtn2;
	
	@Override
	protected View initView() {
		// The layout and its child views are built only on the first call, so typed text and the
		// current step survive a later call; the title bar below is set on every call.
		if(view==null){
			view = inflater.inflate(RP.layout(getMainActivity(),"hucn_setting_secret_layout"), null);
			initEditView();
			submitBtn = (Button) view.findViewById(RP.id(getMainActivity(),"hucn_setting_secret_submit_btn"));
			submitBtn.setOnClickListener(this);
			// This array is the source for both dropdowns and for every list changeAdapter builds.
			questions = getActivity().getResources().getStringArray(RP.array(getMainActivity(),"hucn_questions"));
			setCurrentPage(1, 3);
			setQuestions();
		}
		setTitleLayout(getString(RP.string(getMainActivity(),"hucn_setting_question"))
				, RP.drawable(getMainActivity(),"hucn_btn_back"), 0, this);
		return view;
	}
	/**
	 * 初始化输入框
	 */
	private void initEditView() {
		// These containers only hold the custom input and dropdown views, which are created in
		// code and added into them at the end of this method.
		LinearLayout linearLayout1=(LinearLayout) view.findViewById(RP.id(getMainActivity(),
				"hucn_setting_secret_user_answer_tv1"));
		LinearLayout linearLayout2=(LinearLayout) view.findViewById(RP.id(getMainActivity(),
				"hucn_setting_secret_user_answer_tv2"));
		LinearLayout linearLayout3=(LinearLayout) view.findViewById(RP.id(getMainActivity(),
				"hucn_setting_secret_user_password"));
		final LinearLayout dropbtnLayout1=(LinearLayout) view.findViewById(RP.id(getMainActivity(),
				"hucn_setting_secret_questions_drop_btn1"));
		final LinearLayout dropbtnLayout2=(LinearLayout) view.findViewById(RP.id(getMainActivity(),
				"hucn_setting_secret_questions_drop_btn2"));
		LinearLayout linearLayout4=(LinearLayout) view.findViewById(RP.id(getMainActivity(),
				"hucn_setting_secret_user_question_tv1"));
		LinearLayout linearLayout5=(LinearLayout) view.findViewById(RP.id(getMainActivity(),
				"hucn_setting_secret_user_question_tv2"));
		answerText1=new HucnEditText(getMainActivity());
		answerText2=new HucnEditText(getMainActivity());
		pw=new HucnEditText(getMainActivity());
		dropBtn1=new DropView(getMainActivity());
		dropBtn2=new DropView(getMainActivity());
		questionText1=new HucnEditText(getMainActivity());
		questionText2=new HucnEditText(getMainActivity());
		// Answers and questions are capped at 25 characters and the password at 15; every field
		// gets a delete control.
		answerText1.setInputType(2);
		answerText1.setMaxLength(25);
		answerText1.setDeleteEnable(true);
		answerText2.setInputType(2);
		answerText2.setMaxLength(25);
		answerText2.setDeleteEnable(true);
		questionText1.setInputType(2);
		questionText1.setMaxLength(25);
		questionText1.setDeleteEnable(true);
		questionText1.setHint(getMainActivity().getString(RP.string(getMainActivity()
				,"hucn_setting_question_tip1")));
		questionText2.setHint(getMainActivity().getString(RP.string(getMainActivity()
				,"hucn_setting_question_tip1")));
		answerText1.setHint(getMainActivity().getString(RP.string(getMainActivity()
				,"hucn_setting_question_tip2")));
		answerText2.setHint(getMainActivity().getString(RP.string(getMainActivity()
				,"hucn_setting_question_tip2")));
		questionText2.setInputType(2);
		questionText2.setMaxLength(25);
		questionText2.setDeleteEnable(true);
		pw.setInputType(1);
		pw.setMaxLength(15);
		pw.setDeleteEnable(true);
		pw.setHint(getMainActivity().getString(RP.string(getMainActivity()
				,"hucn_password_hint")));
		linearLayout1.addView(answerText1);
		linearLayout2.addView(answerText2);
		linearLayout3.addView(pw);
		dropbtnLayout1.addView(dropBtn1);
		dropbtnLayout2.addView(dropBtn2);
		linearLayout4.addView(questionText1);
		linearLayout5.addView(questionText2);
	}
	
	/**
	 * <p>Title: setQuestions</p>
	 * <p>Description: 设置问题</p> 
	 */
	private void setQuestions() {
		// Two separate adapters over the same array let each dropdown later receive its own
		// filtered list without touching the other.
		adapter1=new QuestionsAdapter(getActivity(), questions);
		adapter2=new QuestionsAdapter(getActivity(), questions);
		dropBtn1.initData(view.findViewById(RP.id(getMainActivity(),
				"hucn_setting_secret_questions_layout1")),adapter1, new DropView.IClickListener() {
			
			@Override
			public void clean(Object obj) {
			}

			@Override
			public void hide() {
			}

			@Override
			public void click(int position, Object obj) {
				// Choosing in the first dropdown fills the first question field, puts the cursor
				// at its end, and gives the second dropdown a list without this question, so both
				// dropdowns cannot offer the same pick.
				questionText1.setText(obj.toString());
				questionText1.setSelection(obj.toString().length());
				dropBtn2.setAdapter(changeAdapter(obj.toString()));
			}
		});
		dropBtn2.initData(view.findViewById(RP.id(getMainActivity(),
				"hucn_setting_secret_questions_layout2")), adapter2,new DropView.IClickListener() {
			
			@Override
			public void clean(Object obj) {
				
			}

			@Override
			public void hide() {
				
			}

			@Override
			public void click(int position, Object obj) {
				((HucnActivity) getMainActivity()).hideSoftInput();
				// The reverse of the first listener: the first dropdown's list loses the question
				// chosen here, after the soft keyboard is hidden.
				questionText2.setText(obj.toString());
				questionText2.setSelection(obj.toString().length());
				dropBtn1.setAdapter(changeAdapter(obj.toString()));
			}
		});
	}
	/**
	 * <p>Title: changeAdapter</p>
	 * <p>Description:去掉另一个选择框已经选择的问题选项 </p>
	 * @param str 已经选择的问题
	 * @return 返回除了str的所有问题
	 */
	private QuestionsAdapter changeAdapter(String str) {
		// The result is one slot shorter than questions, which fits because str is an item from a
		// list built from questions and so matches one entry; e.g. questions {A,B,C} with str B
		// gives {A,C}. Filtering always starts from the full array, so a new pick replaces the
		// earlier exclusion instead of adding to it.
		String[] newStrings=new String[questions.length-1];
		int k=0;
		for (int i = 0; i < questions.length; i++) {
			if(!questions[i].equals(str)){
				newStrings[k]=questions[i];
				k++;
			}
		}
		return new QuestionsAdapter(getActivity(), newStrings);
	}
	
	/**
	 * <p>Title: showAccountAndQuestion</p>
	 * <p>Description: 显示问题及其答案以供确认</p> 
	 */
	private void showAccountAndQuestion() {
		// The title view belongs to the activity, not to this layout, so it is looked up there and
		// only changed if present.
		if(getMainActivity().findViewById(RP.id(getMainActivity(), "hucn_title_tv"))!=null){
			((TextView)getMainActivity().findViewById(RP.id(getMainActivity(), "hucn_title_tv")))
			.setText(getString(RP.string(getMainActivity(), "hucn_setting_confir")));
		}
		view.findViewById(RP.id(getMainActivity(), "hucn_setting_secret_questions_layout")).setVisibility(View.GONE);
		view.findViewById(RP.id(getMainActivity(), "hucn_setting_secret_account_layout")).setVisibility(View.GONE);
		// The same button now confirms; pressing it reaches submitQuestions because step is 2.
		submitBtn.setText(getString(RP.string(getMainActivity(), "hucn_confirm")));
		view.findViewById(RP.id(getMainActivity(), "hucn_setting_secret_result_layout")).
		setVisibility(View.VISIBLE);
		TextView tv1=(TextView) view.
				findViewById(RP.id(getMainActivity(), "hucn_setting_secret_tv1"));
		TextView tv2=(TextView) view.
				findViewById(RP.id(getMainActivity(), "hucn_setting_secret_tv2"));
		TextView tv3=(TextView) view.
				findViewById(RP.id(getMainActivity(), "hucn_setting_secret_tv3"));
		TextView tv4=(TextView) view.
				findViewById(RP.id(getMainActivity(), "hucn_setting_secret_tv4"));
		// tv1/tv2 show the first question and its answer, tv3/tv4 the second pair, each after a
		// localized label and a colon.
		tv1.setText(getString(RP.string(getMainActivity(), "hucn_question"))+":  "
		+questionText1.getText().toString());
		tv3.setText(getString(RP.string(getMainActivity(), "hucn_question"))+":  "
		+questionText2.getText().toString());
		tv2.setText(getString(RP.string(getMainActivity(), "hucn_question_answer"))+":  "
		+answerText1.getText().toString());
		tv4.setText(getString(RP.string(getMainActivity(), "hucn_question_answer"))+":  "
		+answerText2.getText().toString());
	}
	/**
	 * <p>Title: showAccountPassword</p>
	 * <p>Description: 显示账号及其密码</p> 
	 */
	private void showAccountPassword(){
		pw.setVisibility(View.VISIBLE);
		if(view.findViewById(RP.id(getMainActivity(),
				"hucn_setting_secret_questions_layout"))!=null){
			view.findViewById(RP.id(getMainActivity(),
					"hucn_setting_secret_questions_layout")).setVisibility(View.GONE);
		}
		if(view.findViewById(RP.id(getMainActivity(),
				"hucn_setting_secret_account_layout"))!=null){
			view.findViewById(RP.id(getMainActivity(),
					"hucn_setting_secret_account_layout")).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * <p>Title: showQuestions</p>
	 * <p>Description: 显示两个选择问题选择框</p> 
	 */
	private void showQuestions(){
		if (view.findViewById(RP.id(getMainActivity(),
				"hucn_setting_secret_account_layout"))==null) {
			return;
		}
		view.findViewById(RP.id(getMainActivity(), "hucn_setting_secret_account_layout")).setVisibility(View.GONE);
		view.findViewById(RP.id(getMainActivity(), "hucn_setting_secret_questions_layout")).setVisibility(View.VISIBLE);
		// Hiding the result layout matters when going back from the confirmation page to step 1.
		view.findViewById(RP.id(getMainActivity(), "hucn_setting_secret_result_layout")).setVisibility(View.GONE);
	}
	/**
	 * <p>Title: back</p>
	 * <p>Description: 返回上一页</p> 
	 */
	private void back() {
		// step starts at 0, so back on the password page makes it -1 and leaves through the
		// activity's back handling; any other value redraws the previous page.
		step--;
		if(step<0){
			getActivity().onBackPressed();
		}else{
			resetView();	
		}
	}
	/**
	 * <p>Title: resetView</p>
	 * <p>Description: 重置视图</p> 
	 */
	private void resetView() {
		// Maps step to page and visible section: 0 is page 1 with the password, 1 is page 2 with
		// the questions, 2 is page 3 with the confirmation. Called after every step change in
		// either direction.
		if(step==0){
			setCurrentPage(1, 3);
			showAccountPassword();
		}else if(step==1){
			setCurrentPage(2, 3);
			showQuestions();
		}else if(step==2){
			setCurrentPage(3, 3);
			showAccountAndQuestion();
		}else if (step==3) {
			getMainActivity().onBackPressed();
		}
		((HucnActivity)getMainActivity()).hideSoftInput();
	}
	/**
	 * <p>Title: verify</p>
	 * <p>Description: 验证密码是否正确</p> 
	 */
	private void verify() {
		// Sends the account name from the arguments bundle with the typed password to the "verify"
		// task. step becomes 1 only in the success callback, so without success the password page
		// stays.
		AuthForm authForm = new AuthForm();
		authForm.setName(mBundle.getString("username"));
		authForm.setPassword(pw.getText().toString());
		HUCNDataCenter.getInstance().startTask(getMainActivity(),
				new LibService(), "verify", new AjaxCallBack<Object>() {

					public void onSuccess(Object t) {
						super.onSuccess(t);
						step = 1;
						resetView();
					}
				}, new Object[] { authForm },true, true);
	}
	/**
	 * 提交成功后显示提示，延时返回结果
	 */
	@SuppressLint("HandlerLeak") 
	private void showConfirDialog() {
		ToastUtil.showMessage(getActivity(), getString(RP
				.string(getMainActivity(), "hucn_setting_question_tip6")));
		// The message is handled after 1000 ms, so the toast is visible before returnResult
		// finishes the activity.
		Handler handler=new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				returnResult();
			}
		};
		handler.sendMessageDelayed(handler.obtainMessage(0), 1000);
	}
	
	/**
	 * <p>Title: returnResult</p>
	 * <p>Description: 返回结果并关闭界面</p> 
	 */
	private void returnResult() {
		// setResult runs before finish so the caller receives the protection flag.
		Intent intent	 = new Intent();
		intent.putExtra("protection", true);
		getMainActivity().setResult(RESULTCODE, intent);
		intent.putExtra("fragment", mBundle.getString("fragment"));
		getMainActivity().finish();
	}
	
	/**
	 * <p>Title: submitQuestions</p>
	 * <p>Description: 提交数据</p> 
	 */
	private void submitQuestions() {
		// The step-0 password is sent again with both question and answer pairs; the fields keep
		// their text because they are reused across steps rather than recreated.
		PasswordProtectionForm form = new PasswordProtectionForm();
		form.setPassword(pw.getText().toString());
		form.setName(mBundle.getString("username"));
		form.setAnswer1(answerText1.getText().toString());
		form.setQuestion1(questionText1.getText().toString());
		form.setQuestion2(questionText2.getText().toString());
		form.setAnswer2(answerText2.getText().toString());
		HUCNDataCenter.getInstance().startTask(getMainActivity(), new LibService()
		, "setPasswordProtection", new AjaxCallBack<Object>() {

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						showConfirDialog();
					}
				}, new Object[] { form },true, true);
	}
	
	/**
	 * <p>Title: isVerify</p>
	 * <p>Description: 验证输入框是否为空</p>
	 */
	private boolean isVerify(){
			// Checks only the current page: step 0 needs a password; step 1 needs all four
			// question and answer fields and two different questions; step 2 has nothing to check
			// and passes.
			if (step==0) {
				if (TextUtils.isEmpty(pw.getText().toString())) {
					ToastUtil.showMessage(getActivity(), getString(RP
							.string(getMainActivity(), "hucn_password_hint")));
					return false;
				}
				
			}else if(step==1){
				if(TextUtils.isEmpty(questionText1.getText().toString())
						 				||TextUtils.isEmpty(questionText2.getText().toString())
						 				||TextUtils.isEmpty(answerText1.getText().toString())
						 				||TextUtils.isEmpty(answerText2.getText().toString())){
					ToastUtil.showMessage(getActivity(), getString(RP
							.string(getMainActivity(), "hucn_setting_question_tip3")));
					return false;
				}
				// The dropdowns keep each other's pick out of their lists, but the question fields
				// are editable text, so equal questions are still rejected here.
				if(questionText1.getText().toString().equals(questionText2.getText().toString())){
					ToastUtil.showMessage(getActivity(), getString(RP
							.string(getMainActivity(), "hucn_setting_question_tip4")));
					return false;
				}
		}
		return true;
	}
	
	/**
	 * <p>Title: submit</p>
	 * <p>Description: 提交</p> 
	 */
	private void submit() {
		// Step 1 advances locally, as its input was already checked by isVerify; steps 0 and 2
		// wait for a server task's success callback.
		if (step == 0){
			verify();
		} else if (step == 1) {
			step=2;
			resetView();
		} else if (step == 2) {
			submitQuestions();
		} 
	}
	
	@Override
	public void onClick(View v) {
		// The back button and the submit button share this listener and are told apart by resource
		// id.
		if(v.getId()==RP.id(getMainActivity(), "hucn_left_btn")){
			back();
		}else if (v.getId()==RP.id(getMainActivity(), "hucn_setting_secret_submit_btn")) {
			if(isVerify()){
				submit();	
			}
		}
	}

	@Override
	protected String setTag() {
		return TAG;
	}
	
}
