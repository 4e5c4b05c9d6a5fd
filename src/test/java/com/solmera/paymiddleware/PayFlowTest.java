package com.solmera.paymiddleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.mitero.lolxy.XYSDK;
import com.solmera.paymiddleware.utils.LoginUtils;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.PassportServer;

public class PayFlowTest extends GameTestCase {

    /** A logged-in account; the game sets up a purchase and pays. */
    private PaymentActivity payFromGame() throws Exception {
        // A fresh account, logged in through the stored-login path, is needed because an order
        // carries the passport and token.
        String name = newName();
        register(name, "secret1");
        storeLogin(name, "secret1");
        XYSDK.setProductName("仙石");
        XYSDK.setProductPrice("6");
        XYSDK.setPayRmb("6");
        // The query string in this URL is there so the order test can check how it is encoded.
        XYSDK.setNotifyUrl("http://game.example/notify?a=1");
        XYSDK.setAppExt1("role 7");
        XYSDK.setAppExt2("");
        XYSDK.doXYPay();
        return next(lolxy, PaymentActivity.class);
    }

    /**
     * The channel name is the id of the view tapped, and it reaches the server as the order's
     * pay_type.
     */
    private PayCenterActivity tapChannel(PaymentActivity payment, String channel) {
        tap(payment, channel);
        return next(payment, PayCenterActivity.class);
    }

    @Test
    public void payFromTheGameIsUnpaidByDefault() throws Exception {
        PaymentActivity payment = payFromGame();
        // The screen shows the name with a quantity of 1, and the yuan amount from setPayRmb.
        assertEquals("仙石 x 1", ((TextView) view(payment, "productname")).getText().toString());
        assertEquals("6元", ((TextView) view(payment, "payrmb")).getText().toString());

        PayCenterActivity center = tapChannel(payment, "alipaymobile");

        String call = awaitCall("PayCallBack");
        String orderNumber = LoginUtils.getOrderNumber(lolxy);
        assertNotNull(orderNumber);
        // The server's 3001 unpaid answer reaches the game as a failure that still carries the new
        // order number, and the toast shows the server's message.
        assertEquals("PayCallBack(3001, 支付失败, " + orderNumber + ")", call);
        assertEquals("订单未支付", ShadowToast.getTextOfLatestToast());
        // Returning the pay center's result closes the payment screen.
        returnResult(center, payment);
        assertTrue(payment.isFinishing());
    }

    @Test
    public void payReportsSuccessWhenTheServerSaysPaid() throws Exception {
        // From here on the server answers 0 "paid" to every order.
        PassportServer.answerPaid(true);
        PaymentActivity payment = payFromGame();

        tapChannel(payment, "yeepay");

        String call = awaitCall("PayCallBack");
        assertEquals("PayCallBack(0, 支付成功, " + LoginUtils.getOrderNumber(lolxy) + ")", call);
    }

    @Test
    public void backOnTheChannelScreenCancels() throws Exception {
        PaymentActivity payment = payFromGame();

        tap(payment, "back");

        // Backing out before choosing a channel places no order: the game gets -1 and a null order
        // number.
        assertEquals("PayCallBack(-1, 支付失败, null)", lastCall());
        assertTrue(payment.isFinishing());
    }

    @Test
    public void payTestScreenPaysWithItsFixedValues() throws Exception {
        String name = newName();
        register(name, "secret1");
        storeLogin(name, "secret1");
        GameAActivity test = Robolectric.buildActivity(GameAActivity.class).setup().get();

        // The test screen's "back" view starts a payment with values fixed in that screen, not the
        // ones set through XYSDK.
        tap(test, "back");
        tapChannel(next(test, PaymentActivity.class), "tenpaymobile");

        await(() -> ShadowLog.getLogsForTag("支付是否成功").size() > 0);
        // This screen logs the outcome under a tag instead of going through the game callback.
        assertEquals("支付失败", ShadowLog.getLogsForTag("支付是否成功").get(0).msg);
        assertEquals("9", PassportServer.order(LoginUtils.getOrderNumber(lolxy)).get("productprice"));
    }

    @Test
    public void orderCarriesThePurchaseAndABadTokenIsRefused() throws Exception {
        tapChannel(payFromGame(), "monine");
        awaitCall("PayCallBack");
        String orderNumber = LoginUtils.getOrderNumber(lolxy);

        Map<String, String> order = PassportServer.order(orderNumber);
        assertEquals("monine", order.get("pay_type"));
        assertEquals(LoginUtils.getPassport(lolxy), order.get("openuid"));
        assertEquals(LoginUtils.getToken(lolxy), order.get("xy_token"));
        assertEquals("仙石", order.get("productname"));
        assertEquals("http%3A%2F%2Fgame.example%2Fnotify%3Fa%3D1", order.get("callback_url"));
        // In the same way, the space became "+" and that "+" was encoded again, so one decode
        // leaves "role+7".
        assertEquals("role+7", order.get("appExtra1"));
        assertEquals("10001", order.get("platform"));
        assertNotNull(order.get("time"));

        // Keeps the passport but replaces the token, so the server's token check answers 2004.
        LoginActivity.writeToPref(lolxy, LoginUtils.getPassport(lolxy), "someone", "secret1", "stolen");
        XYSDK.setNotifyUrl("");
        XYSDK.setAppExt1("");
        XYSDK.doXYPay();
        tapChannel(next(lolxy, PaymentActivity.class), "oneninepaymobile");

        // The refused request brings back no new order number, so the callback repeats the one
        // stored by the order above.
        assertEquals("PayCallBack(2004, 支付失败, " + orderNumber + ")", awaitCall("PayCallBack(2004"));
        assertEquals("登录凭证已过期", ShadowToast.getTextOfLatestToast());
    }
}
