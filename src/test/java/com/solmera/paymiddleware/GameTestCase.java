/*
 * Base class for the Robolectric tests. Before each test it starts PassportServer, resets its paid
 * and down answers, clears the recorded game calls and builds LOLXY through create, start and
 * resume. The helpers act as a user would: they find views by resource name, type and tap, turn
 * the intents a screen starts into new activity controllers, hand results back, and wait for
 * background requests by idling the main looper. The account helpers register, log in and bind
 * phones through the app's own HttpUtils, so each test can begin from a known account state.
 */
package com.solmera.paymiddleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mitero.lolxy.LOLXY;
import com.mitero.lolxy.XYSDK;
import com.solmera.paymiddleware.utils.HttpUtils;
import com.solmera.paymiddleware.utils.ResourceUtil;
import com.solmera.paymiddleware.utils.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.GameNative;
import stubs.PassportServer;

/** Starts the stand-ins and LOLXY as the game starts, and drives its screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase {

    /**
     * Shared by every test in the JVM, so names and phones made in the same instant still differ.
     */
    private static int accounts;
    protected ActivityController<LOLXY> game;
    protected LOLXY lolxy;

    @Before
    public void startGame() throws Exception {
        PassportServer.start();
        PassportServer.answerPaid(false);
        PassportServer.down(false);
        GameNative.calls().clear();
        // setup() runs onCreate, onStart and onResume, so every test begins with the game in the
        // foreground.
        game = Robolectric.buildActivity(LOLXY.class).setup();
        lolxy = game.get();
    }

    /** Runs the main looper until done, for up to 10 s of background work. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 20 ms so background threads can post, then runs what they posted. 500
        // rounds give the "timed out" failure after about 10 s.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static String lastCall() {
        List<String> calls = GameNative.calls();
        // Returns an empty string when nothing has been called, so startsWith checks fail until
        // the first call arrives.
        return calls.isEmpty() ? "" : calls.get(calls.size() - 1);
    }

    /** Waits for the game to receive a call that starts so, and gives it whole. */
    protected static String awaitCall(String start) throws InterruptedException {
        await(() -> lastCall().startsWith(start));
        return lastCall();
    }

    /** The screen that `from` started last, set up as Android would. */
    protected static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // opened only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Taps, leaves the screen at once, and lets the request that the tap started end: nothing may crash. */
    protected static void leaveDuringRequest(ActivityController<?> screen, String id) throws InterruptedException {
        // A thread-safe list, because crashes are added from whichever thread fails.
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Threads alive before the tap are recorded, so only the threads the tap started are
        // joined.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        tap(screen.get(), id);
        // The screen is destroyed before its reply arrives, so the reply is handled on a screen
        // that is already dead.
        screen.pause().stop().destroy();
        for (int round = 0; round < 2; round++) { // a reply handled after leaving could start another request
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!running.contains(thread)) {
                    thread.join(10000);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The old handler is restored before the assert, so a failing test does not leave this one
        // installed.
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(Collections.emptyList(), crashes);
    }

    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        return open(from, type).get();
    }

    /** Hands a closed screen's result back to the screen that started it. */
    protected static void returnResult(Activity child, Activity parent) {
        // A result is passed back only from a child that has finished.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    protected static View view(Activity screen, String id) {
        return screen.findViewById(ResourceUtil.getId(screen, id));
    }

    protected static void type(Activity screen, String id, String text) {
        ((TextView) view(screen, id)).setText(text);
    }

    protected static void tap(Activity screen, String id) {
        view(screen, id).performClick();
    }

    protected static String newName() {
        // For example, a time ending in 12345678 and a counter of 3 give "u12345678_3", which
        // passes isLegalString.
        return "u" + System.currentTimeMillis() % 100000000 + "_" + ++accounts;
    }

    protected static String newPhone() {
        // Always "138" plus eight zero-padded digits, eleven digits in all, so the result passes
        // isPhoneNumber. The counter separates phones made within the same 10 ms.
        return "138" + String.format("%08d", (System.currentTimeMillis() / 10 + ++accounts) % 100000000);
    }

    protected static JSONObject passport(String action, String... keysAndValues) throws Exception {
        TreeMap<String, String> params = new TreeMap<String, String>();
        // Arguments alternate key and value; an odd count throws on the missing last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Always uses the non-debug passport host, and the reply must be JSON.
        return new JSONObject(HttpUtils.doPost("https://passport.example/?c=account&a=" + action, params));
    }

    protected static void register(String name, String password) throws Exception {
        // The password is sent as its md5, the same form storeLogin sends.
        passport("userRegister", "reg_account", name, "reg_password", StringUtils.md5(password));
    }

    /** Logs in at the server and stores the account as the login screen does. */
    protected void storeLogin(String name, String password) throws Exception {
        JSONObject data = passport("userLogin", "login_account", name, "login_password",
                StringUtils.md5(password)).getJSONObject("data");
        LoginActivity.writeToPref(lolxy, data.getString("openuid"), name, password, data.getString("xy_token"));
    }

    /** The login screen, as the game's doLogin opens it. */
    protected LoginActivity loginScreen() {
        // doLogin starts LoginActivity, and next() builds it from that intent.
        XYSDK.doLogin();
        return next(lolxy, LoginActivity.class);
    }

    protected static void login(LoginActivity screen, String name, String password) {
        type(screen, "username", name);
        type(screen, "password", password);
        tap(screen, "loginbtn");
    }

    /** On the bind screen: bind, type the SMS code the phone got, submit, and wait for it to close. */
    protected static BindVerifyActivity bindPhone(BindActivity bind, String phone) throws Exception {
        tap(bind, "bindphonebtn");
        BindVerifyActivity verify = next(bind, BindVerifyActivity.class);
        type(verify, "phone", phone);
        tap(verify, "code");
        // Tapping "code" sends the SMS request in the background, so the test waits until
        // PassportServer holds a code for this phone.
        await(() -> PassportServer.smsCode(phone) != null);
        type(verify, "smscode", PassportServer.smsCode(phone));
        tap(verify, "submitbtn");
        // The verify screen finishes once the bind reply has been handled.
        await(verify::isFinishing);
        return verify;
    }

    /** A registered account with a bound phone, logged out again. */
    protected void boundAccount(String name, String password, String phone) throws Exception {
        register(name, password);
        storeLogin(name, password);
        // With a stored login but no bound phone, doLogin reaches BindActivity only after a
        // background check. So the test waits for any started activity without consuming it, then
        // opens it.
        XYSDK.doLogin();
        await(() -> shadowOf(lolxy).peekNextStartedActivity() != null);
        bindPhone(next(lolxy, BindActivity.class), phone);
        // Clearing the login data and the recorded calls leaves the account bound but logged out,
        // with an empty call list.
        XYSDK.ClearLoginData();
        GameNative.calls().clear();
    }
}
