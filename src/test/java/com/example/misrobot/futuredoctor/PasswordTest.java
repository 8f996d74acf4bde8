/*
 * Tests the two password paths against a backend from TestSupport, with a unit chosen in setUp:
 * reset by SMS code from LoginActivity through GetMessageActivity to ResetPasswordActivity, and
 * forced change in ResetPasswordModeActivity. Robolectric records activity starts without running
 * them, so each test builds the next activity from the captured intent and hands results back with
 * receiveResult. fillReset and fillChange fill the three fields and click; the tests then check
 * toasts, result codes and the password the backend stores. Server checks answer on another
 * thread, so those cases poll with waitFor; local field checks are asserted right after the click.
 */
package com.example.misrobot.futuredoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.example.misrobot.futuredoctor.TestSupport.click;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.misrobot.futuredoctor.Activity.GetMessageActivity;
import com.example.misrobot.futuredoctor.Activity.LoginActivity;
import com.example.misrobot.futuredoctor.Activity.ResetPasswordActivity;
import com.example.misrobot.futuredoctor.Activity.ResetPasswordModeActivity;
import com.example.misrobot.futuredoctor.Base.BaseApplication;
import com.example.misrobot.futuredoctor.Fragment.ResetPasswordFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import backend.BackendServer;

/** Password reset by SMS code (GetMessageActivity → ResetPasswordActivity) and forced change (ResetPasswordModeActivity). */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    /**
     * Unit chosen in setUp and kept in the login history by the forced-change test.
     */
    private static final String UNIT = "中原医学院";
    /**
     * Backend started in setUp and stopped in tearDown.
     */
    private BackendServer s;

    @Before
    public void setUp() throws Exception {
        s = TestSupport.startBackend();
        TestSupport.chooseUnit(s, UNIT);
    }

    @After
    public void tearDown() {
        s.stop();
    }

    @Test
    public void loginOpensResetForResultAndClearsPasswordOnResults1And5() {
        // Filled in below with a password that the results should or should not clear.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText pwd = login.findViewById(R.id.edit_user_password);
        click(login.findViewById(R.id.tv_reset_pwd));
        // The reset link starts GetMessageActivity for a result, so the result can be fed back
        // with this very intent.
        IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(GetMessageActivity.class.getName(), started.intent.getComponent().getClassName());
        // The password is typed again before each result, so each of the codes 5 and 1 must clear
        // it by itself.
        for (int code : new int[]{5, 1}) {
            pwd.setText("Pass1234");
            shadowOf(login).receiveResult(started.intent, code, new Intent());
            assertEquals("", pwd.getText().toString());
        }
        pwd.setText("Pass1234");
        // A cancel with no data must leave the typed password in place.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Pass1234", pwd.getText().toString());
    }

    @Test
    public void forgottenPasswordBySmsCodeChangesServerPasswordAndReturns5() {
        GetMessageActivity gm = Robolectric.buildActivity(GetMessageActivity.class).setup().get();
        ((EditText) gm.findViewById(R.id.edit_user_name)).setText("13800138001");
        click(gm.findViewById(R.id.btn_next));
        IntentForResult[] started = new IntentForResult[1];
        // A one-element array lets the lambda keep the captured start; waitFor polls because the
        // account check and SMS request run against the backend first.
        TestSupport.waitFor(() -> (started[0] = shadowOf(gm).getNextStartedActivityForResult()) != null);
        assertEquals(ResetPasswordActivity.class.getName(), started[0].intent.getComponent().getClassName());
        // The request code must match the one GetMessageActivity checks when the result comes
        // back.
        assertEquals(GetMessageActivity.START_ACTIVITY_REQUEST_CODE, started[0].requestCode);
        assertEquals("13800138001", started[0].intent.getStringExtra("user_account"));
        // The code the backend recorded for the number is what the user would type from the SMS.
        String code = s.getLastSmsCode("13800138001");
        assertNotNull(code);

        // Built from the captured intent so the new activity receives the user_account extra.
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, started[0].intent).setup().get();
        assertEquals("13800138001", ((TextView) reset.findViewById(R.id.txt_reset_account)).getText().toString());
        fillReset(reset, code, "Fresh2024", "Fresh2024");
        TestSupport.waitFor(reset::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
        assertEquals("密码重置成功！", ShadowToast.getTextOfLatestToast());
        // The phone number is bound to this account on the backend, so that account's password
        // changed.
        assertEquals("Fresh2024", s.getPassword("zhangwei"));

        // A cancelled reset leaves GetMessageActivity open; only RESULT_OK finishes it with
        // CHANGE_PWD_SUCCESS for LoginActivity.
        shadowOf(gm).receiveResult(started[0].intent, Activity.RESULT_CANCELED, null);
        assertFalse(gm.isFinishing());
        shadowOf(gm).receiveResult(started[0].intent, Activity.RESULT_OK, null);
        assertTrue(gm.isFinishing());
        assertEquals(GetMessageActivity.CHANGE_PWD_SUCCESS, shadowOf(gm).getResultCode());
    }

    @Test
    public void phoneChecksAndServerRefusalsStartNothing() {
        GetMessageActivity gm = Robolectric.buildActivity(GetMessageActivity.class).setup().get();
        EditText phone = gm.findViewById(R.id.edit_user_name);
        // The first three numbers are rejected by local checks, the last two by the backend.
        String[][] cases = {
                {"", "手机号不能为空,请先完善手机号!"},
                {"1380013800", "手机号输入有误!"},          // 10 digits
                {"12800138001", "手机号输入有误!"},         // 11 digits, no valid prefix
                {"13700137000", "该手机号没有用户绑定！"},   // checkuserisexist: isexist false
                {"13900139002", "该账号无权限登录，请联系管理员！"}, // resetpasswordrequest: 61
        };
        for (String[] c : cases) {
            // Cleared so that waitFor sees the toast this attempt produces, not the previous one.
            ShadowToast.reset();
            phone.setText(c[0]);
            click(gm.findViewById(R.id.btn_next));
            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // The phone number is the failure message, naming the case that failed.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(gm).getNextStartedActivityForResult());
        }
        // The backend refused the last number before sending, so it holds no code for it.
        assertNull(s.getLastSmsCode("13900139002"));
    }

    @Test
    public void resetFieldRulesAndWrongCodeLeavePasswordAlone() throws Exception {
        // Requests a code directly from the backend, so the test gets one without going through
        // GetMessageActivity.
        TestSupport.post(s.getBaseUrl() + "usr/resetpasswordrequest",
                "{\"1\":{\"command\":\"usr/resetpasswordrequest\",\"accountname\":\"13800138001\",\"sessionid\":\"\"}}");
        String code = s.getLastSmsCode("13800138001");
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
                new Intent().putExtra("user_account", "13800138001")).setup().get();
        // Each case leaves one field empty or mismatched; the toast is read at once, without
        // waitFor, because these checks run before any request.
        String[][] cases = {
                {"", "Fresh2024", "Fresh2024", "请输入验证码！"},
                {code, "", "Fresh2024", "请输入新密码！"},
                {code, "Fresh2024", "", "请二次确认密码！"},
                {code, "Fresh2024", "Fresh2025", "两次输入的密码不一致！"},
        };
        for (String[] c : cases) {
            fillReset(reset, c[0], c[1], c[2]);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(code, s.getLastSmsCode("13800138001")); // nothing was sent, the code is still unused

        // Picks a six-digit code that differs from the real one.
        String wrong = code.equals("000000") ? "111111" : "000000";
        ShadowToast.reset();
        fillReset(reset, wrong, "Fresh2024", "Fresh2024");
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast()); // 2720 errdesc
        // After the refusal the screen stays open, the button is clickable again and the stored
        // password keeps its initial value.
        assertFalse(reset.isFinishing());
        assertTrue(reset.findViewById(R.id.btn_reset_password).isClickable());
        assertEquals("Pass1234", s.getPassword("zhangwei"));
    }

    @Test
    public void forcedChangeHostsFragmentChangesPasswordAndReturns1() {
        // A saved password in the history lets the test see that a successful change clears it.
        BaseApplication.getInstance().setHistoryUserInfo(new String[]{"wangfang", "Init2024", UNIT});
        ResetPasswordModeActivity mode = startMode("wangfang", "Init2024");
        // The activity hosts the change form as a fragment and copies the three intent extras into
        // its arguments.
        ResetPasswordFragment f = (ResetPasswordFragment) mode.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("2734", f.getArguments().getString("errorcode"));
        assertEquals("wangfang", f.getArguments().getString("useraccount"));
        assertEquals("Init2024", f.getArguments().getString("oldpassword"));

        fillChange(mode, "Init2024", "Fresh2024", "Fresh2024");
        TestSupport.waitFor(mode::isFinishing);
        // The forced change reports result code 1 to its caller.
        assertEquals(1, shadowOf(mode).getResultCode());
        assertEquals("密码重置成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("Fresh2024", s.getPassword("wangfang"));
        // Runs the work still posted to the main thread, including the history update, before the
        // history is read.
        shadowOf(Looper.getMainLooper()).idle();
        String[] history = BaseApplication.getInstance().getHistoryUserInfo();
        assertEquals("wangfang", history[0]);
        // Only the saved password is cleared; account and unit stay.
        assertEquals("", history[1]);
        assertEquals(UNIT, history[2]);
    }

    @Test
    public void forcedChangeChecksAndServerErrors() {
        ResetPasswordModeActivity mode = startMode("wangfang", "Init2024");
        View button = mode.findViewById(R.id.btn_complet_reset);
        String[][] cases = {
                {"", "Fresh2024", "Fresh2024", "请输入旧密码！"},
                {"Init2024", "", "Fresh2024", "请输入新密码！"},
                {"Init2024", "Fresh2024", "", "请二次确认密码！"},
                {"Init2024", "Init2024", "Init2024", "和旧密码重复！"},
                {"Init2024", "Fresh2024", "Fresh2025", "两次输入的密码不一致！"},
        };
        for (String[] c : cases) {
            fillChange(mode, c[0], c[1], c[2]);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            // The button is only enabled while all three fields hold text.
            assertEquals(!c[0].isEmpty() && !c[1].isEmpty() && !c[2].isEmpty(), button.isEnabled());
        }
        // Both cases type the same new password twice, so they pass the local checks and only the
        // backend can refuse them.
        String[][] refused = {
                {"Wrong999", "Fresh2024", "原始密码错误！"},                            // errcode 1
                {"Init2024", "abcdefg", "新密码不符合规则：6-20位，须同时包含字母和数字"}, // 2734 errdesc
        };
        for (String[] c : refused) {
            ShadowToast.reset();
            fillChange(mode, c[0], c[1], c[1]);
            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // After a refusal the screen stays open and the button can be pressed again.
            assertFalse(mode.isFinishing());
            assertTrue(button.isClickable());
        }
        // Neither refusal changed the stored password.
        assertEquals("Init2024", s.getPassword("wangfang"));
    }

    private static ResetPasswordModeActivity startMode(String account, String oldPassword) {
        // The same extras the forced-change screen expects, with error code 2734.
        Intent intent = new Intent().putExtra("errorcode", "2734").putExtra("useraccount", account)
                .putExtra("oldpassword", oldPassword);
        return Robolectric.buildActivity(ResetPasswordModeActivity.class, intent).setup().get();
    }

    /**
     * Fills in code, new password and confirmation, then clicks; callers wait for any server
     * answer themselves.
     */
    private static void fillReset(Activity a, String code, String one, String two) {
        ((EditText) a.findViewById(R.id.edit_reset_code)).setText(code);
        ((EditText) a.findViewById(R.id.edit_reset_new_password_one)).setText(one);
        ((EditText) a.findViewById(R.id.edit_reset_new_password_two)).setText(two);
        click(a.findViewById(R.id.btn_reset_password));
    }

    /**
     * Fills in old password, new password and confirmation, then clicks the complete button.
     */
    private static void fillChange(Activity a, String old, String one, String two) {
        ((EditText) a.findViewById(R.id.edit_old_password)).setText(old);
        ((EditText) a.findViewById(R.id.edit_new_password_one)).setText(one);
        ((EditText) a.findViewById(R.id.edit_new_password_two)).setText(two);
        click(a.findViewById(R.id.btn_complet_reset));
    }
}
