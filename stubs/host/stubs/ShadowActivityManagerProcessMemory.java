/*
 * Stand-in for the device's ActivityManager.getProcessMemoryInfo, which Robolectric lacks (it answers
 * null): each pid asked gets the private dirty memory of the running process, this JVM, read afresh
 * from /proc/self/smaps_rollup. Registered in robolectric.properties; the rest is Robolectric's own.
 */
package stubs;

import android.app.ActivityManager;
import android.os.Debug;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowActivityManagerProcessMemory extends ShadowActivityManager {

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            // Only otherPrivateDirty is filled, and the dalvik and native fields stay 0, whereas
            // Android splits each pid's memory across those fields; getTotalPrivateDirty() still
            // sums to this figure.
            infos[i].otherPrivateDirty = privateDirtyKb();
        }
        return infos;
    }

    private static int privateDirtyKb() {
        try {
            for (String line : Files.readAllLines(new File("/proc/self/smaps_rollup").toPath())) {
                if (line.startsWith("Private_Dirty:")) {
                    return Integer.parseInt(line.replaceAll("\\D", ""));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no Private_Dirty in /proc/self/smaps_rollup");
    }
}
