/*
 * Exercises the account and password screens end to end. Each test opens a screen by running a
 * PageManager call from a plain Activity and drives its views by resource name through RP. It then
 * checks the visible step, toasts, tip colours, the password kept in UserInfoDatabase, and finally
 * whether the server accepts the new credentials. A request counts as answered when its progress
 * dialog closes, and the screens' delayed actions run by advancing the main looper clock. The
 * fields always refer to the most recently opened screen, so helpers act on whichever screen a
 * test opened last.
 */
package cn.selrilor.applib.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.selrilor.applib.ServerTestCase;
import cn.selrilor.applib.biz.PageManager;
import cn.selrilor.applib.db.UserInfoDatabase;
import cn.selrilor.applib.model.AuthForm;
import cn.selrilor.applib.model.User;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.view.DropView;
import cn.selrilor.applib.view.HucnEditText;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account and password jobs, each screen opened through PageManager against the stand-in server. */
public class AccountJobsTest extends ServerTestCase {

	/**
	 * Launching activity. The PageManager call starts the screen from it, and open() reads that
	 * start back.
	 */
	private Activity game;
	private HucnActivity screen;
	/**
	 * Kept so awayForASecond can take the current screen through pause, stop, restart and resume.
	 */
	private ActivityController<HucnActivity> controller;

	/** Each test starts from the seeded server state. */
	@After
	public void freshServer() {
		stopServer();
	}

	/**
	 * The call must start an activity from game. The intent it started is taken from the shadow
	 * and used to build HucnActivity, so the call's extras decide which screen appears.
	 * Reassigning screen redirects every view helper to the new screen.
	 */
	private HucnActivity open(Runnable call) {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		call.run();
		controller = Robolectric.buildActivity(HucnActivity.class, shadowOf(game).getNextStartedActivity()).setup();
		return screen = controller.get();
	}

	private View view(String id) {
		return screen.findViewById(RP.id(screen, id));
	}

	private boolean shown(String id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	private String text(String id) {
		return ((TextView) view(id)).getText().toString();
	}

	private String string(String name) {
		return screen.getString(RP.string(screen, name));
	}

	/** The edit field the screen added into the given row. */
	private HucnEditText field(String row) {
		ViewGroup group = (ViewGroup) view(row);
		// Only the first HucnEditText in the row is returned. A row without one fails with the
		// row's name instead of a null pointer later.
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof HucnEditText) {
				return (HucnEditText) group.getChildAt(i);
			}
		}
		throw new AssertionError("no field in " + row);
	}

	/** Types as the keyboard does, through the field's InputConnection, so its input type filters the text. */
	private void type(String row, String text) {
		// The editable view is child 0 of HucnEditText, so typing goes to it and not to the
		// wrapper.
		EditText edit = (EditText) field(row).getChildAt(0);
		// Selecting all first makes commitText replace the content. For example, a field holding
		// "ab12" becomes "abc-1234", not "ab12abc-1234", which the format loop in the empty-field
		// test depends on.
		edit.selectAll();
		edit.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
	}

	private void click(String id) {
		view(id).performClick();
		// Idling runs what the click posted, such as step changes, before the test looks.
		idle();
	}

	/** Clicks and waits until the request the click started has been answered. */
	private void send(String id) {
		click(id);
		// Relies on the click having shown a progress dialog. Its closing marks the server's
		// answer as handled.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the screens' one-second delays run. */
	private static void later() {
		// Advances the main looper clock by one second, so work posted with a delay of up to a
		// second runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The player leaves the screen (the home key) for the screens' one-second delay and comes back. */
	private void awayForASecond() {
		// Tests follow this with another later() and then expect the screen to be finishing, so
		// the delayed finish must still happen across this stop and restart.
		controller.pause().stop();
		later();
		controller.restart().resume();
	}

	/** Opens the drop-down in the given row and picks an entry. */
	private void pick(String row, int position) {
		ViewGroup group = (ViewGroup) view(row);
		// Every DropView in the row is clicked; the rows used hold one.
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof DropView) {
				group.getChildAt(i).performClick();
			}
		}
		// The drop-down opens as a PopupWindow whose content is the list. The newest popup of the
		// application is taken, so this must come straight after the click.
		AdapterView<?> list = (AdapterView<?>) shadowOf(RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView();
		// No item view is passed, and the position doubles as the id.
		list.performItemClick(null, position, position);
		idle();
	}

	private static void login(String name, String password) throws Exception {
		AuthForm form = new AuthForm();
		form.setName(name);
		form.setPassword(password);
		// verify throws when the server refuses, so a test ending in login passes only if the
		// server took the new password.
		new LibService().verify(form);
	}

	private void store(String account, String password) {
		User user = new User();
		user.setAccount(account);
		user.setPassword(password);
		// Writing needs screen as the context, so tests call store only after open.
		new UserInfoDatabase(screen).saveInfo(user);
	}

	private String stored(String account) {
		// After a successful change the tests expect this to return "", meaning the saved password
		// was cleared.
		return new UserInfoDatabase(screen).getPasswordforAccount(account);
	}

	@Test
	public void resetByDevice() throws Exception {
		open(() -> PageManager.go2ResetPass(game));
		// The device's accounts load by request, so the test waits until the account label is
		// filled.
		waitFor(() -> text("user_accounts").length() > 0);
		assertEquals("player01", text("user_accounts"));
		// Before typing, the new-password field must be enabled.
		assertTrue(field("hucn_reset_l2").getChildAt(0).isEnabled());
		// Entry 1 of the account drop-down switches the screen to "player02".
		pick("hucn_reset_l1", 1);
		assertEquals("player02", text("user_accounts"));

		type("hucn_reset_l2", "newpass2");
		send("hucn_user_register_btn");
		assertTrue(shown("hucn_update_pwd_result_layout"));
		assertFalse(shown("hucn_update_pwd_layout"));
		assertEquals("player02", text("hucn_update_account_tv"));
		assertEquals("newpass2", text("hucn_update_password_tv"));
		// The saved value is seven zeros, the new password, then hex digits, for example
		// "0000000newpass2" followed by a hex tail.
		assertTrue(stored("player02").matches("0000000newpass2[0-9a-f]+"));
		login("player02", "newpass2");

		// After success, both links open HucnActivity for a result. "module" names the target
		// page, and "fragment" names the reset page to report back to.
		click("hucn_binding_mobile_tv");
		IntentForResult bind = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(BindingFragment.TAG, bind.intent.getStringExtra("module"));
		assertEquals(ResetPwdFragment.TAG, bind.intent.getStringExtra("fragment"));
		assertEquals("player02", bind.intent.getStringExtra("username"));
		click("hucn_setting_pwd_questions_tv");
		IntentForResult secret = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(SettingSecretFragment.TAG, secret.intent.getStringExtra("module"));
		assertEquals(ResetPwdFragment.TAG, secret.intent.getStringExtra("fragment"));
	}

	@Test
	public void changePassword() throws Exception {
		open(() -> PageManager.updatePass(game, "player03"));
		// Stored after open because store needs the screen as its context. The value is later
		// expected to be cleared.
		store("player03", "0000000000pass3456cc");
		type("hucn_updatepw_user_password", "pass3456");
		assertTrue(((EditText) field("hucn_updatepw_user_password").getChildAt(0))
				.getTransformationMethod() instanceof PasswordTransformationMethod);
		type("hucn_updatepw_new_password1", "newpass3");
		type("hucn_updatepw_new_password2", "newpass3");
		send("hucn_updatepw_submit_btn");
		assertEquals(string("hucn_setting_success"), ShadowToast.getTextOfLatestToast());
		assertEquals("", stored("player03"));
		awayForASecond();
		later();
		assertTrue(screen.isFinishing());
		login("player03", "newpass3");
	}

	@Test
	public void bindMobileFromTheResetScreen() throws Exception {
		HucnActivity reset = open(() -> PageManager.go2ResetPass(game));
		waitFor(() -> text("user_accounts").length() > 0);
		click("hucn_binding_mobile_tv");
		IntentForResult request = shadowOf(reset).getNextStartedActivityForResult();
		// The binding screen is built from the intent the reset screen started, so it carries the
		// reset page in its "fragment" extra.
		screen = Robolectric.buildActivity(HucnActivity.class, request.intent).setup().get();

		type("hucn_binding_user_password", "pass1234");
		send("hucn_binding_submit_btn");
		assertFalse(shown("hucn_binding_account_layout"));
		assertTrue(shown("hucn_binding_setting_layout"));
		type("hucn_binding_setting_yanzhengma_tv", "13900139000");
		send("hucn_binding_setting_getcode_btn");
		// After a code is requested, the button stops taking clicks and, a second later, shows the
		// countdown text asserted below.
		assertFalse(view("hucn_binding_setting_getcode_btn").isClickable());
		later();
		assertEquals("60秒重新获取", text("hucn_binding_setting_getcode_btn"));
		// The code is whatever the server last sent to that number.
		type("hucn_binding_new_password2", server.lastSmsCode("13900139000"));
		send("hucn_binding_submit_btn");
		later();
		assertTrue(screen.isFinishing());
		// Result code 989 carries the bound mobile and the page to return to.
		assertEquals(989, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals("13900139000", result.getStringExtra("mobile"));
		assertEquals(ResetPwdFragment.TAG, result.getStringExtra("fragment"));

		// Delivering that result back to the reset screen makes it finish as well.
		shadowOf(reset).receiveResult(request.intent, 989, result);
		idle();
		assertTrue(reset.isFinishing());
	}

	@Test
	public void securityQuestions() throws Exception {
		open(() -> PageManager.setSecretQuestion(game, "player02", null));
		type("hucn_setting_secret_user_password", "pass2345");
		send("hucn_setting_secret_submit_btn");
		assertTrue(shown("hucn_setting_secret_questions_layout"));
		// The left button steps back from the questions step to the password step, and submitting
		// again brings the questions back.
		click("hucn_left_btn");
		assertTrue(shown("hucn_setting_secret_account_layout"));
		assertFalse(shown("hucn_setting_secret_questions_layout"));
		send("hucn_setting_secret_submit_btn");
		assertTrue(shown("hucn_setting_secret_questions_layout"));

		String[] questions = screen.getResources().getStringArray(RP.array(screen, "hucn_questions"));
		// Position 1 gives questions[1] in the first drop-down but questions[2] in the second, so
		// the two lists do not map onto the array the same way.
		pick("hucn_setting_secret_questions_drop_btn1", 1);
		pick("hucn_setting_secret_questions_drop_btn2", 1);
		assertEquals(questions[1], field("hucn_setting_secret_user_question_tv1").getText().toString());
		assertEquals(questions[2], field("hucn_setting_secret_user_question_tv2").getText().toString());
		type("hucn_setting_secret_user_answer_tv1", "王刚");
		type("hucn_setting_secret_user_answer_tv2", "红色");
		// A plain click, because this step only shows a summary without a request; the following
		// send makes the request.
		click("hucn_setting_secret_submit_btn");
		assertTrue(shown("hucn_setting_secret_result_layout"));
		assertTrue(text("hucn_setting_secret_tv1").endsWith(questions[1]));
		assertTrue(text("hucn_setting_secret_tv4").endsWith("红色"));

		send("hucn_setting_secret_submit_btn");
		later();
		assertTrue(screen.isFinishing());
		// Result code 0x3dd with "protection" set to true tells the caller questions are now set,
		// and the server must return the chosen first question.
		assertEquals(0x3dd, shadowOf(screen).getResultCode());
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("protection", false));
		assertEquals(questions[1], new LibService().getPasswordProtection("player02").getQuestion1());
	}

	@Test
	public void findBySecurityQuestion() throws Exception {
		open(() -> PageManager.findPwdBySecret(game));
		// The same field takes the account here and, on the last step, the new password.
		type("hucn_user_accounts", "player01");
		send("hucn_submit_btn");
		waitFor(() -> shown("hucn_question_tip"));
		// The tip is the local prefix string followed by the question the server returned for the
		// account.
		assertEquals(string("hucn_question") + "：您母亲的名字是？", text("hucn_question_tip"));
		assertTrue(shown("hucn_setting_answer"));
		type("hucn_setting_answer", "李梅");
		send("hucn_submit_btn");
		assertTrue(shown("hucn_user_accounts"));
		assertFalse(shown("hucn_question_tip"));
		type("hucn_user_accounts", "found123");
		send("hucn_submit_btn");
		assertEquals(string("hucn_setting_success"), ShadowToast.getTextOfLatestToast());
		awayForASecond();
		later();
		assertTrue(screen.isFinishing());
		login("player01", "found123");
	}

	@Test
	public void findByMobile() throws Exception {
		open(() -> PageManager.findPwdByMobile(game));
		// The saved password must be cleared once the reset by mobile succeeds.
		store("player01", "0000000pass1234cc");
		type("hucn_reg_account_tv", "player01");
		type("hucn_reg_mobile_tv", "13800138000");
		send("hucn_submit_btn");
		// The code-sent step fills its tip only after the answer arrives, and the tip must name
		// the number.
		waitFor(() -> text("hucn_reg_tip").length() > 0);
		assertTrue(shown("hucn_setting_layout2"));
		assertTrue(text("hucn_reg_tip").contains("13800138000"));
		type("hucn_setting_yanzhengma_tv", server.lastSmsCode("13800138000"));
		send("hucn_submit_btn");
		assertTrue(shown("hucn_setting_layout3"));
		type("hucn_reg_account_tv3", "mobile12");
		send("hucn_submit_btn");
		assertEquals("", stored("player01"));
		awayForASecond();
		later();
		assertTrue(screen.isFinishing());
		login("player01", "mobile12");
	}

	/** A click that a check must stop: its message (or none), and no request starts. */
	private void stopped(String id, String message) {
		// Every request shows a dialog, so an unchanged count proves none started.
		int dialogs = ShadowDialog.getShownDialogs().size();
		// Resetting lets a null message mean that no toast was shown at all.
		ShadowToast.reset();
		click(id);
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	private void red(String tip) {
		// Format errors turn a tip red instead of showing a toast.
		assertEquals(Color.RED, ((TextView) view(tip)).getCurrentTextColor());
	}

	@Test
	public void emptyFieldsAndBadFormatsStopBeforeTheServer() {
		open(() -> PageManager.go2ResetPass(game));
		waitFor(() -> text("user_accounts").length() > 0);
		stopped("hucn_user_register_btn", string("hucn_update_pwd_hint"));
		// "ab12" and "abc-1234" both fail the password format with no toast and a red tip.
		for (String bad : new String[] { "ab12", "abc-1234" }) {
			type("hucn_reset_l2", bad);
			stopped("hucn_user_register_btn", null);
			red("hucn_reg_tip2");
		}

		open(() -> PageManager.updatePass(game, "player03"));
		stopped("hucn_updatepw_submit_btn", string("hucn_password_hint"));
		type("hucn_updatepw_user_password", "pass3456");
		stopped("hucn_updatepw_submit_btn", string("hucn_update_pwd_hint"));
		type("hucn_updatepw_new_password1", "newpass3");
		stopped("hucn_updatepw_submit_btn", string("hucn_update_pwd_hint2"));
		type("hucn_updatepw_new_password2", "newpass4");
		stopped("hucn_updatepw_submit_btn", string("hucn_update_pwd_hint3"));
		// A new password equal to the old one gives its own hint, hint4.
		type("hucn_updatepw_new_password1", "pass3456");
		type("hucn_updatepw_new_password2", "pass3456");
		stopped("hucn_updatepw_submit_btn", string("hucn_update_pwd_hint4"));

		open(() -> PageManager.bindingMobile(game, "player01", null));
		stopped("hucn_binding_submit_btn", string("hucn_password_hint"));
		type("hucn_binding_user_password", "pass1234");
		send("hucn_binding_submit_btn");
		stopped("hucn_binding_setting_getcode_btn", string("hucn_setting_input_mobile_hint"));
		type("hucn_binding_setting_yanzhengma_tv", "2390013900");
		// A ten-digit number is refused, while the eleven-digit numbers in the other tests pass.
		stopped("hucn_binding_setting_getcode_btn", string("hucn_setting_input_mobile_hint1"));
		stopped("hucn_binding_submit_btn", string("hucn_setting_yanzhenma_hint1"));

		open(() -> PageManager.setSecretQuestion(game, "player01", null));
		stopped("hucn_setting_secret_submit_btn", string("hucn_password_hint"));
		type("hucn_setting_secret_user_password", "pass1234");
		send("hucn_setting_secret_submit_btn");
		// With only the first pair filled the check gives tip3. When the second question matches
		// the first it gives tip4.
		type("hucn_setting_secret_user_question_tv1", "您的生日是？");
		type("hucn_setting_secret_user_answer_tv1", "1990");
		stopped("hucn_setting_secret_submit_btn", string("hucn_setting_question_tip3"));
		type("hucn_setting_secret_user_question_tv2", "您的生日是？");
		type("hucn_setting_secret_user_answer_tv2", "1991");
		stopped("hucn_setting_secret_submit_btn", string("hucn_setting_question_tip4"));

		open(() -> PageManager.findPwdBySecret(game));
		stopped("hucn_submit_btn", string("hucn_account_hint"));
		type("hucn_user_accounts", "player01");
		send("hucn_submit_btn");
		stopped("hucn_submit_btn", string("hucn_setting_hint"));
		type("hucn_setting_answer", "李梅");
		send("hucn_submit_btn");
		stopped("hucn_submit_btn", string("hucn_update_pwd_hint"));
		// A three-character new password is stopped locally, with the tip text replaced and shown
		// in red.
		type("hucn_user_accounts", "ab1");
		stopped("hucn_submit_btn", null);
		assertEquals(string("hucn_password_tip"), text("hucn_reg_tip1"));
		red("hucn_reg_tip1");

		open(() -> PageManager.findPwdByMobile(game));
		stopped("hucn_submit_btn", string("hucn_account_hint"));
		type("hucn_reg_account_tv", "player01");
		type("hucn_reg_mobile_tv", "1380013800");
		stopped("hucn_submit_btn", string("hucn_setting_input_mobile_hint1"));
	}

	/** The server's message is shown and the screen stays on the step it was on. */
	private void refused(String id, String message) {
		ShadowToast.reset();
		// send waits for the server's answer, so the latest toast is its message.
		send(id);
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverRefusalShowsItsMessageAndKeepsTheStep() {
		open(() -> PageManager.updatePass(game, "player03"));
		// The saved password must survive a refused change unchanged.
		store("player03", "0000000pass3456cc");
		type("hucn_updatepw_user_password", "wrong345");
		type("hucn_updatepw_new_password1", "newpass3");
		type("hucn_updatepw_new_password2", "newpass3");
		refused("hucn_updatepw_submit_btn", "帐号或密码错误");
		// No delayed finish is queued after a refusal, so a second of clock leaves the screen
		// open.
		later();
		assertFalse(screen.isFinishing());
		assertEquals("0000000pass3456cc", stored("player03"));

		open(() -> PageManager.bindingMobile(game, "player01", null));
		type("hucn_binding_user_password", "pass4321");
		refused("hucn_binding_submit_btn", "帐号或密码错误");
		assertTrue(shown("hucn_binding_account_layout"));
		type("hucn_binding_user_password", "pass1234");
		send("hucn_binding_submit_btn");
		type("hucn_binding_setting_yanzhengma_tv", "13900139000");
		send("hucn_binding_setting_getcode_btn");
		// Appending "0" to the real code makes the server refuse it.
		type("hucn_binding_new_password2", server.lastSmsCode("13900139000") + "0");
		refused("hucn_binding_submit_btn", "请求参数错误");
		later();
		assertFalse(screen.isFinishing());

		open(() -> PageManager.findPwdBySecret(game));
		type("hucn_user_accounts", "nobody");
		refused("hucn_submit_btn", "帐号不存在");
		// An unknown account also rewrites the tip and turns it red.
		assertEquals(string("hucn_account_error_tip"), text("hucn_reg_tip1"));
		red("hucn_reg_tip1");
		type("hucn_user_accounts", "player02");
		refused("hucn_submit_btn", "该帐号未设置密保问题");
		// An account without questions never reaches the answer step.
		assertFalse(shown("hucn_setting_answer"));
		type("hucn_user_accounts", "player01");
		send("hucn_submit_btn");
		type("hucn_setting_answer", "王芳");
		refused("hucn_submit_btn", "请求参数错误");
		assertTrue(shown("hucn_setting_answer"));

		open(() -> PageManager.findPwdByMobile(game));
		type("hucn_reg_account_tv", "player02");
		type("hucn_reg_mobile_tv", "13800138000");
		refused("hucn_submit_btn", "没有权限");
		// A refused first step leaves the form on layout 1.
		assertTrue(shown("hucn_setting_layout1"));
		assertFalse(shown("hucn_setting_layout2"));
		type("hucn_reg_account_tv", "player01");
		send("hucn_submit_btn");
		waitFor(() -> text("hucn_reg_tip").length() > 0);
		type("hucn_setting_yanzhengma_tv", server.lastSmsCode("13800138000") + "0");
		refused("hucn_submit_btn", "请求参数错误");
		assertTrue(shown("hucn_setting_layout2"));
		assertFalse(shown("hucn_setting_layout3"));
	}
}
