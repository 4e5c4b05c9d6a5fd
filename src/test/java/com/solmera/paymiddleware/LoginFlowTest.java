package com.solmera.paymiddleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.mitero.lolxy.XYSDK;
import com.solmera.paymiddleware.utils.HttpUtils;
import com.solmera.paymiddleware.utils.LoginUtils;
import com.solmera.paymiddleware.utils.StringUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.GameNative;
import stubs.PassportServer;

public class LoginFlowTest extends GameTestCase {

    /**
     * Looks the view up by its id name and reads its text; a view that is not a TextView fails
     * with a ClassCastException.
     */
    private String text(android.app.Activity screen, String id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    /** An unbound account logs in with "secret1" on the login screen and is offered the bind screen. */
    private static BindActivity bindScreenAfterLogin(LoginActivity login, String name) throws Exception {
        login(login, name, "secret1");
        // The login answer arrives asynchronously, so this polls for the started screen before
        // next() takes it.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login, BindActivity.class);
    }

    @Test
    public void firstLoginOfUnboundAccountBindsPhoneAndClosesAllScreens() throws Exception {
        String name = newName();
        register(name, "secret1");
        LoginActivity login = loginScreen();
        BindActivity bind = bindScreenAfterLogin(login, name);

        BindVerifyActivity verify = bindPhone(bind, newPhone());

        // The success callback has already gone out once the phone is bound, before any screen has
        // returned its result.
        assertEquals("LoginCallBack(true, " + LoginUtils.getPassport(lolxy) + ", " + LoginUtils.getToken(lolxy)
                + ", " + name + ")", lastCall());
        // Results travel back screen by screen, verify to bind to login, and only then does the
        // login screen finish.
        returnResult(verify, bind);
        returnResult(bind, login);
        assertTrue(login.isFinishing());
    }

    @Test
    public void skippingTheBindStillLogsIn() throws Exception {
        String name = newName();
        register(name, "secret1");
        LoginActivity login = loginScreen();
        BindActivity bind = bindScreenAfterLogin(login, name);

        // The skip button reports the same successful login as binding would, and the bind screen
        // closes itself.
        tap(bind, "unbindphonebtn");

        assertTrue(lastCall().startsWith("LoginCallBack(true, " + LoginUtils.getPassport(lolxy)));
        assertTrue(bind.isFinishing());
    }

    @Test
    public void backOnTheBindScreenIsASkip() throws Exception {
        String name = newName();
        register(name, "secret1");
        LoginActivity login = loginScreen();
        BindActivity bind = bindScreenAfterLogin(login, name);

        // Back does what skip does, and the login screen still closes once the bind screen's
        // result reaches it.
        tap(bind, "back");

        assertTrue(lastCall().startsWith("LoginCallBack(true, " + LoginUtils.getPassport(lolxy)));
        returnResult(bind, login);
        assertTrue(login.isFinishing());
    }

    @Test
    public void bindScreenRefusesWhatIsNoPhoneNumber() throws Exception {
        String name = newName();
        register(name, "secret1");
        // With a stored login, doLogin goes straight to the bind check, so the bind screen is
        // started from the game activity.
        storeLogin(name, "secret1");
        XYSDK.doLogin();
        await(() -> shadowOf(lolxy).peekNextStartedActivity() != null);
        BindActivity bind = next(lolxy, BindActivity.class);
        tap(bind, "bindphonebtn");
        BindVerifyActivity verify = next(bind, BindVerifyActivity.class);
        // The account name is handed on from the bind screen to the verify screen.
        assertEquals(name, text(verify, "username"));

        // This number has 11 digits yet is refused, so the check is more than a length check;
        // stringRules shows a number that passes.
        type(verify, "phone", "12345678901");
        tap(verify, "code");

        assertEquals("请输入11位合法手机号", ShadowToast.getTextOfLatestToast());
        // No code was stored for the phone, so no SMS request reached the server.
        assertNull(PassportServer.smsCode("12345678901"));
    }

    @Test
    public void firstLoginOfBoundAccountAndItsMistakes() throws Exception {
        String name = newName();
        boundAccount(name, "secret1", newPhone());
        LoginActivity login = loginScreen();

        // The hyphens fail the username rule (see stringRules, where "a-b" is refused), so this is
        // rejected on the device.
        login(login, "no-such-name", "secret1");
        assertEquals("请输入字母数字下划线组成的用户名", ShadowToast.getTextOfLatestToast());
        // The three-character password is rejected on the device with its own toast.
        login(login, name, "abc");
        assertEquals("请输入合法的密码", ShadowToast.getTextOfLatestToast());
        // Neither rejection produced any native call.
        assertTrue(GameNative.calls().isEmpty());

        // The server answers 1002 for a wrong password. The game gets a failure with null passport
        // and token and an empty name, and the toast shows the server's message.
        login(login, name, "wrong12");
        assertEquals("LoginCallBack(false, null, null, )", awaitCall("LoginCallBack"));
        assertEquals("帐号或密码错误", ShadowToast.getTextOfLatestToast());

        login(login, name, "secret1");
        // A bound account gets no bind screen: the login screen just finishes.
        await(login::isFinishing);
        assertEquals("LoginCallBack(true, " + LoginUtils.getPassport(lolxy) + ", " + LoginUtils.getToken(lolxy)
                + ", " + name + ")", lastCall());
        // After a completed login, the account no longer counts as a first login.
        assertFalse(LoginUtils.isFirstLogin(lolxy));
    }

    @Test
    public void backOnLoginScreenReportsFailure() {
        LoginActivity login = loginScreen();
        // Back on the login screen is a failed login for the game.
        tap(login, "back");
        assertEquals("LoginCallBack(false, null, null, )", lastCall());
        assertTrue(login.isFinishing());
    }

    @Test
    public void storedAccountLogsInThroughTheBindCheck() throws Exception {
        // bound (1): logged in with no screen
        String bound = newName();
        boundAccount(bound, "secret1", newPhone());
        storeLogin(bound, "secret1");
        XYSDK.doLogin();
        assertEquals("LoginCallBack(true, " + LoginUtils.getPassport(lolxy) + ", " + LoginUtils.getToken(lolxy)
                + ", " + bound + ")", awaitCall("LoginCallBack"));
        // Nothing was started: a bound stored account logs in with no screen shown.
        assertNull(shadowOf(lolxy).getNextStartedActivity());

        // unbound (0): the bind screen, for the stored name
        String unbound = newName();
        register(unbound, "secret1");
        storeLogin(unbound, "secret1");
        XYSDK.doLogin();
        await(() -> shadowOf(lolxy).peekNextStartedActivity() != null);
        Intent bind = shadowOf(lolxy).getNextStartedActivity();
        assertEquals(BindActivity.class.getName(), bind.getComponent().getClassName());
        // The bind screen is told which account it is for through the "login_account" extra.
        assertEquals(unbound, bind.getStringExtra("login_account"));

        // expired token (2004 -> 200000): the login screen
        LoginActivity.writeToPref(lolxy, LoginUtils.getPassport(lolxy), unbound, "secret1", "expired");
        XYSDK.doLogin();
        await(() -> shadowOf(lolxy).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(lolxy).getNextStartedActivity().getComponent().getClassName());

        // any other answer (-1000): failure
        GameNative.calls().clear();
        // No account has the openuid "unknown", so the server answers 1004.
        LoginActivity.writeToPref(lolxy, "unknown", unbound, "secret1", "expired");
        XYSDK.doLogin();
        assertEquals("LoginCallBack(false, null, null, )", awaitCall("LoginCallBack"));
    }

    @Test
    public void logoutShowsTheLoginScreenAgain() throws Exception {
        String name = newName();
        register(name, "secret1");
        storeLogin(name, "secret1");

        // Clearing the login data still leaves the name stored, and the login screen shows it
        // again.
        XYSDK.ClearLoginData();

        assertEquals(name, text(loginScreen(), "username"));
    }

    @Test
    public void registerFillsTheLoginScreen() throws Exception {
        XYSDK.doLogin();
        // Opened through a controller so the test can stop it while the register screen is in
        // front and restart it afterwards.
        ActivityController<LoginActivity> loginScreen = open(lolxy, LoginActivity.class);
        LoginActivity login = loginScreen.get();
        tap(login, "registerbtn");
        loginScreen.pause().stop();
        RegisterActivity register = next(login, RegisterActivity.class);
        String name = text(register, "username");
        // The register screen suggests a name of "xy_" followed by seven digits; the message shows
        // the name if it does not match.
        assertTrue(name, name.matches("xy_\\d{7}"));

        // The terms box starts ticked: this first tap unticks it, so the submit below is refused.
        tap(register, "isread");
        type(register, "password", "secret1");
        tap(register, "registerfinishbtn");
        assertEquals("请先同意示例条款", ShadowToast.getTextOfLatestToast());

        tap(register, "isread");
        tap(register, "registerfinishbtn");
        await(register::isFinishing);
        // Coming back to the front, the login screen picks up the name that was just registered.
        loginScreen.restart().resume();
        assertEquals(name, text(login, "username"));

        tap(login, "registerbtn");
        RegisterActivity again = next(login, RegisterActivity.class);
        type(again, "username", name);
        type(again, "password", "secret1");
        tap(again, "registerfinishbtn");
        // The same name a second time gets the server's 1013 answer, which shows up as a toast.
        await(() -> "帐号已存在".equals(ShadowToast.getTextOfLatestToast()));

        // The new account has no phone, so logging in with it offers the bind screen.
        bindScreenAfterLogin(login, name);
    }

    @Test
    public void termsShowTheCompanysClause() {
        LoginActivity login = loginScreen();
        tap(login, "registerbtn");
        RegisterActivity register = next(login, RegisterActivity.class);
        // Tapping the terms label opens the clause screen.
        tap(register, "textlabel2");
        SolmeraClauseActivity clause = next(register, SolmeraClauseActivity.class);

        assertEquals("示例服务条款", text(clause, "title"));
        tap(clause, "back");
        assertTrue(clause.isFinishing());
    }

    @Test
    public void forgottenPasswordIsResetThroughTheBoundPhone() throws Exception {
        String name = newName();
        String phone = newPhone();
        boundAccount(name, "oldpass1", phone);
        LoginActivity login = loginScreen();
        // The name is typed first because the get-back screen takes it over from the login screen.
        type(login, "username", name);
        tap(login, "forgetpwd");
        GetPwdBackActivity getBack = next(login, GetPwdBackActivity.class);
        assertEquals(name, text(getBack, "username"));

        type(getBack, "phone", phone);
        tap(getBack, "code");
        // The server stores the code when it sends it; the test reads it off there as the user
        // would read it off the phone.
        await(() -> PassportServer.smsCode(phone) != null);
        // The server accepts a code only once and only for the phone bound to the account.
        type(getBack, "smscode", PassportServer.smsCode(phone));
        tap(getBack, "submitbtn");
        await(() -> shadowOf(getBack).peekNextStartedActivity() != null);
        ResetPwdActivity reset = next(getBack, ResetPwdActivity.class);
        type(reset, "newpassword", "newpass1");
        tap(reset, "resetdonebtn");
        await(reset::isFinishing);
        // Returning the reset screen's result closes the get-back screen too.
        returnResult(reset, getBack);
        assertTrue(getBack.isFinishing());

        // After the reset the old password fails and the new one works.
        login(login, name, "oldpass1");
        assertEquals("LoginCallBack(false, null, null, )", awaitCall("LoginCallBack"));
        login(login, name, "newpass1");
        assertTrue(awaitCall("LoginCallBack(true").endsWith(", " + name + ")"));
    }

    @Test
    public void screensLetTheUserTryAgainWhenTheServerDoesNotAnswer() throws Exception {
        // Every screen and account is set up while the server still answers; down(true) then makes
        // each request close with no answer.
        LoginActivity login = loginScreen();
        String name = newName();
        register(name, "secret1");
        storeLogin(name, "secret1");
        tap(login, "registerbtn");
        RegisterActivity register = next(login, RegisterActivity.class);
        type(register, "password", "secret1");
        // Built on its own, not reached through the bind flow.
        BindVerifyActivity verify = Robolectric.buildActivity(BindVerifyActivity.class).setup().get();
        type(verify, "phone", newPhone());
        type(verify, "smscode", "123456");
        ResetPwdActivity reset = Robolectric.buildActivity(ResetPwdActivity.class).setup().get();
        type(reset, "newpassword", "newpass1");
        PassportServer.down(true);

        login(login, name, "secret1");
        // A login that gets no answer also reports failure to the game.
        assertLoadingEndsWith(login, "loginbtn", "网络请求错误");
        assertEquals("LoginCallBack(false, null, null, )", lastCall());
        tap(register, "registerfinishbtn");
        assertLoadingEndsWith(register, "registerfinishbtn", "网络请求错误");
        tap(verify, "submitbtn");
        // The verify screen uses a different message from the other three.
        assertLoadingEndsWith(verify, "submitbtn", "读取网络数据错误");
        tap(reset, "resetdonebtn");
        assertLoadingEndsWith(reset, "resetdonebtn", "网络请求错误");
    }

    /** The tapped button can be tapped again once the request has failed, and the toast says why. */
    private static void assertLoadingEndsWith(android.app.Activity screen, String button, String toast) throws Exception {
        // Polls until the button can be tapped again, which it cannot while its request is
        // running.
        await(() -> view(screen, button).isClickable());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingAScreenDuringItsRequestDoesNotCrash() throws Exception {
        String name = newName();
        register(name, "secret1");
        XYSDK.doLogin();
        ActivityController<LoginActivity> login = open(lolxy, LoginActivity.class);
        type(login.get(), "username", name);
        type(login.get(), "password", "secret1");
        // Each screen gets valid input, so tapping really sends a request, and the screen is left
        // before the answer comes.
        leaveDuringRequest(login, "loginbtn");
        storeLogin(name, "secret1");

        ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class).setup();
        type(register.get(), "password", "secret1");
        leaveDuringRequest(register, "registerfinishbtn");
        ActivityController<BindVerifyActivity> verify = Robolectric.buildActivity(BindVerifyActivity.class).setup();
        type(verify.get(), "phone", newPhone());
        type(verify.get(), "smscode", "123456");
        leaveDuringRequest(verify, "submitbtn");
        ActivityController<ResetPwdActivity> reset = Robolectric.buildActivity(ResetPwdActivity.class).setup();
        type(reset.get(), "newpassword", "newpass1");
        leaveDuringRequest(reset, "resetdonebtn");
    }

    @Test
    public void stringRules() {
        // The well-known MD5 of "abc", in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtils.md5("abc"));
        // null is hashed as the empty string.
        assertEquals(StringUtils.md5(""), StringUtils.md5(null));
        // Only null and "" count as empty; a single space does not.
        assertTrue(StringUtils.isEmpty(null) && StringUtils.isEmpty("") && !StringUtils.isEmpty(" "));
        assertTrue(StringUtils.isLegalString("Ab_9"));
        // Allowed are letters, digits and underscore only, with at least one character; a hyphen,
        // non-ASCII letters, "" and null all fail.
        assertFalse(StringUtils.isLegalString("a-b") || StringUtils.isLegalString("名字")
                || StringUtils.isLegalString("") || StringUtils.isLegalString(null));
        assertTrue(StringUtils.isPhoneNumber("13800138000"));
        // A phone number needs 11 characters and no letters; null is refused.
        assertFalse(StringUtils.isPhoneNumber("1380013800") || StringUtils.isPhoneNumber("1380013800a")
                || StringUtils.isPhoneNumber(null));
    }

    @Test
    public void httpUtilsEncodesFormValuesOrSendsThemAsTheyAre() throws Exception {
        StringBuilder body = new StringBuilder();
        // Port 0 lets the system pick a free port; the handler keeps the last request body for the
        // assertions.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", exchange -> {
            body.setLength(0);
            body.append(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        echo.start();
        String url = "http://localhost:" + echo.getAddress().getPort() + "/";
        // LinkedHashMap keeps "a" before "b", so the body can be compared exactly.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", "x y&z=名");
        params.put("b", null);

        assertEquals("ok", HttpUtils.doPost(url, params));
        // doPost sends UTF-8 form encoding: space becomes "+", "&" becomes %26, "=" becomes %3D,
        // the CJK character becomes %E5%90%8D, and the null value is sent as "b=".
        assertEquals("a=x+y%26z%3D%E5%90%8D&b=", body.toString());
        params.put("a", "x%2By");
        assertEquals("ok", HttpUtils.doSmsCodeRequest(url, params));
        // doSmsCodeRequest sends values unencoded: "x%2By" arrives as typed.
        assertEquals("a=x%2By&b=", body.toString());

        echo.stop(0);
        // With the server stopped, the failed connection makes doPost return null.
        assertNull(HttpUtils.doPost(url, params));
    }
}
