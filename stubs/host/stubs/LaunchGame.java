/*
 * The start: stands in for Android launching the game (the device is Robolectric). It brings up the
 * passport and pay stand-in, launches LOLXY as the launcher does, lets the game ask for a login,
 * then goes to the background and back, presses Back and quits. GameNative prints each call the
 * game's native side receives. Run it with the README's start command.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mitero.lolxy.LOLXY;
import com.mitero.lolxy.XYSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchGame {

    @Test
    public void launch() throws Exception {
        PassportServer.start();
        ActivityController<LOLXY> game = Robolectric.buildActivity(LOLXY.class).setup();
        System.out.println("started: " + game.get().getClass().getName());
        XYSDK.doLogin();
        Intent shown = shadowOf(game.get()).getNextStartedActivity();
        System.out.println("the game asks to log in, shown: " + shown.getComponent().getClassName());
        game.pause().resume();
        game.get().onBackPressed();
        game.pause().stop().destroy();
        System.out.println("the game received " + GameNative.calls().size() + " calls");
    }
}
