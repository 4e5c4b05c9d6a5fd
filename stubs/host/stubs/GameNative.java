/*
 * Stand-in for the game's native side: the C++ engine and game behind JavaTools' and XYSDK's native
 * methods, which are not rebuilt here. ShadowJavaTools and ShadowXYSDK hand every native call to
 * call(), which prints it with its arguments, one line a call, and keeps the lines in order.
 */
package stubs;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameNative {

    private static final List<String> CALLS = new CopyOnWriteArrayList<String>();

    static void call(String method, Object... args) {
        String line = method + Arrays.deepToString(args).replace('[', '(').replace(']', ')');
        CALLS.add(line);
        System.out.println("game <- " + line);
    }

    /** What the game received so far, oldest first. */
    public static List<String> calls() {
        return CALLS;
    }
}
