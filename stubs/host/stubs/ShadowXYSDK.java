/*
 * Stand-in for the game's native side (see GameNative): XYSDK's native methods, registered as a
 * Robolectric shadow in robolectric.properties, so XYSDK and LOLXY call them unchanged.
 */
package stubs;

import com.mitero.lolxy.XYSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(XYSDK.class)
public class ShadowXYSDK {

    @Implementation
    protected void setJNIEnv() {
        GameNative.call("XYSDK.setJNIEnv");
    }

    @Implementation
    protected static void LoginCallBack(boolean isLoginOK, String openid, String token, String userName) {
        GameNative.call("LoginCallBack", isLoginOK, openid, token, userName);
    }

    @Implementation
    protected static void PayCallBack(int resultCode, String msg, String param2) {
        GameNative.call("PayCallBack", resultCode, msg, param2);
    }
}
