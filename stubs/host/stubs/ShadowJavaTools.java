/*
 * Stand-in for the game's native side (see GameNative): JavaTools' native methods, registered as a
 * Robolectric shadow in robolectric.properties, so JavaTools calls them unchanged.
 */
package stubs;

import com.mitero.lolxy.JavaTools;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JavaTools.class)
public class ShadowJavaTools {

    @Implementation
    protected void setJNIEnv() {
        GameNative.call("JavaTools.setJNIEnv");
    }

    @Implementation
    protected static void Quit() {
        GameNative.call("Quit");
    }

    @Implementation
    protected static void SensorBegan() {
        GameNative.call("SensorBegan");
    }

    @Implementation
    protected static void SensorEnded() {
        GameNative.call("SensorEnded");
    }

    @Implementation
    protected static void Enterbackground() {
        GameNative.call("Enterbackground");
    }

    @Implementation
    protected static void Enterforeground() {
        GameNative.call("Enterforeground");
    }

    @Implementation
    protected static void ExitMenu() {
        GameNative.call("ExitMenu");
    }

    @Implementation
    protected static void AlertViewBack1() {
        GameNative.call("AlertViewBack1");
    }

    @Implementation
    protected static void AlertViewBack2() {
        GameNative.call("AlertViewBack2");
    }
}
