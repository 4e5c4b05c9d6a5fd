/*
 * Robolectric tests of the game's startup and of the JavaTools calls made for the native game,
 * each run against the LOLXY activity that GameTestCase creates. Calls back into the game are seen
 * through GameNative.calls(), an ordered list of call names. Robolectric shadows supply the
 * dialogs, sensors, connectivity, Wi-Fi, location, battery and memory facts. Each test drives one
 * area and checks both what reaches the game and what changed on the device or on disk.
 */
package com.mitero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import com.mitero.lolxy.JavaTools;
import com.mitero.lolxy.R;
import com.mitero.lolxy.XYSDK;
import com.solmera.paymiddleware.GameTestCase;
import com.solmera.paymiddleware.PayCenterActivity;
import com.solmera.paymiddleware.utils.LoginUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SensorEventBuilder;

import stubs.GameNative;

public class GameStartTest extends GameTestCase {

    @Test
    public void startStoresTheEnvAndTellsTheGameItsLifecycle() {
        // setup() runs create, start and resume, so the two setJNIEnv calls made in onCreate come
        // before the Enterforeground call from onResume.
        assertEquals(Arrays.asList("JavaTools.setJNIEnv()", "XYSDK.setJNIEnv()", "Enterforeground()"), GameNative.calls());
        assertEquals("10001", LoginUtils.getPlatform(lolxy));
        assertEquals("示例", lolxy.getSharedPreferences("login", Context.MODE_PRIVATE).getString("companyname", null));
        // Both classes must hold the one handler that LOLXY gave them.
        assertSame(JavaTools.mHandler, XYSDK.mHandler);
        assertNotNull(PayCenterActivity.mPayResultCallback);

        // pause adds Enterbackground, and Back adds ExitMenu without finishing the activity. Then
        // resume, pause and destroy add Enterforeground, Enterbackground and Quit, while stop adds
        // nothing.
        game.pause();
        lolxy.onBackPressed();
        game.resume().pause().stop().destroy();

        // subList(3, 8) skips the three startup calls and keeps the five lifecycle calls.
        assertEquals(Arrays.asList("Enterbackground()", "ExitMenu()", "Enterforeground()", "Enterbackground()", "Quit()"),
                GameNative.calls().subList(3, 8));
    }

    @Test
    public void messageBoxesHaveOneOrTwoButtonsThatAnswerTheGame() {
        // The dialog request travels to the main looper as message 1000, so the looper must idle
        // before the dialog exists.
        JavaTools.MessageBoxBtnOK("提示", "存档完成");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(dialog).getTitle());
        assertEquals("存档完成", shadowOf(dialog).getMessage());
        // The OK-only box passes no second button, so no negative button is shown.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        // The click reaches clickbuttonIndex1, which the game receives as AlertViewBack1().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AlertViewBack1()", lastCall());

        JavaTools.MessageBoxBtnYESNO("退出", "确定退出?");
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        Button no = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // The YES/NO box labels its buttons YES and NO, and the negative button answers through
        // AlertViewBack2().
        assertEquals("YES", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("NO", no.getText().toString());
        no.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AlertViewBack2()", lastCall());
    }

    @Test
    public void shakeOver19WithGapsOver150MsReachesTheGame() {
        SensorManager sensors = (SensorManager) lolxy.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        JavaTools.RegisterListener();
        // Any calls made while registering are dropped, so only the readings below are counted.
        GameNative.calls().clear();

        // The readings show three rules. The tilt of 12 is too weak, but it still counts as the
        // last reading, so the 25 that follows 50 ms later is dropped. The -25, 200 ms after that,
        // passes, so the sign of the reading does not matter.
        shake(sensors, accelerometer, 12);  // a tilt, not a shake
        shake(sensors, accelerometer, 25);  // too soon after the last reading
        assertTrue(GameNative.calls().isEmpty());
        shake(sensors, accelerometer, -25);
        assertEquals(Arrays.asList("SensorBegan()", "SensorEnded()"), GameNative.calls());

        // After CancelListener, readings no longer reach the game, so the count stays at the two
        // calls made earlier.
        JavaTools.CancelListener();
        shake(sensors, accelerometer, 25);
        assertEquals(2, GameNative.calls().size());
    }

    private static void shake(SensorManager sensors, Sensor accelerometer, float x) {
        // Only the value 25 comes 50 ms after the previous reading; every other value waits 200
        // ms. Idling after the send makes sure the listener's work is done before the asserts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(x == 25 ? 50 : 200));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {x, 0, 9.8f}).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void filesAndFoldersChangeOnDisk() throws Exception {
        File root = new File(lolxy.getFilesDir(), "save");
        String deep = root + "/a/b/c";
        // createDirectory makes every missing parent folder as well: a, b and c here.
        assertTrue(JavaTools.createDirectory(deep));
        assertTrue(new File(deep).isDirectory());
        assertTrue(JavaTools.isDirectoryExists(deep));

        // writeFileData writes the file by name into the app's private files, where
        // getFileStreamPath finds it.
        JavaTools.writeFileData("slot1", "level=3");
        File written = lolxy.getFileStreamPath("slot1");
        assertEquals("level=3", new String(Files.readAllBytes(written.toPath()), "UTF-8"));
        // The copy creates the missing x and y folders of its target.
        assertTrue(JavaTools.copyFile(written.getPath(), root + "/x/y/slot1", true));
        assertEquals("level=3", new String(Files.readAllBytes(new File(root, "x/y/slot1").toPath()), "UTF-8"));
        // A missing source makes the copy return false.
        assertFalse(JavaTools.copyFile(root + "/missing", root + "/z", true));
        assertFalse(JavaTools.copyFile(written.getPath(), root + "/x", false)); // a folder can't be written over

        JavaTools.deleteFile(written.getPath());
        assertFalse(written.exists());
        // Removal is recursive: root still holds a/b/c and x/y/slot1 when it is deleted.
        JavaTools.removeDirectory(root.getPath());
        assertFalse(root.exists());
    }

    @Test
    public void assetFoldersAreCopiedWithTheirSubfolders() throws Exception {
        File target = new File(lolxy.getFilesDir(), "res");
        // Robolectric lists an asset folder with its subfolders' files in it, so folders are copied one by one.
        JavaTools.copyAssetsDir("gamedata/maps", target.getPath());
        // A single file path copies just that file and keeps its asset-relative path under the
        // target.
        JavaTools.copyAssetsDir("gamedata/level.txt", target.getPath());
        assertEquals("level 1\n", new String(Files.readAllBytes(new File(target, "gamedata/level.txt").toPath()), "UTF-8"));
        assertEquals("map 1\n", new String(Files.readAllBytes(new File(target, "gamedata/maps/map1.txt").toPath()), "UTF-8"));
    }

    @Test
    public void deviceFactsAreReadFromTheDevice() throws Exception {
        Settings.Secure.putString(lolxy.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The device id is the Android ID from secure settings.
        assertEquals("a1b2c3", JavaTools.getDeviceID());

        ConnectivityManager connectivity = (ConnectivityManager) lolxy.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // getNetState maps Wi-Fi to 1, mobile to 2 and no active network to 0.
        assertEquals(1, JavaTools.getNetState());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, JavaTools.getNetState());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(0, JavaTools.getNetState());

        WifiManager wifi = (WifiManager) lolxy.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        assertFalse(JavaTools.isWIFIEnabled()); // on, but no address yet
        WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(connected);
        assertTrue(JavaTools.isWIFIEnabled());
        shadowOf((LocationManager) lolxy.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(JavaTools.is3GEnabled()); // mobile data off, whatever the location providers
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(JavaTools.is3GEnabled());

        // The battery figure comes from the sticky broadcast: level 30 on a scale of 100 gives
        // 0.3.
        lolxy.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertEquals(0.3f, JavaTools.getBatteryLeve(), 0.001f);

        // The total is the kB figure on the first line of /proc/meminfo times 1024, so the call
        // reports bytes.
        String memTotal = Files.readAllLines(new File("/proc/meminfo").toPath()).get(0).split("\\s+")[1];
        assertEquals(Long.parseLong(memTotal) * 1024, JavaTools.getTotalInternalMemorySize());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 << 30 bytes is 3 GiB, and the call returns that shadowed figure unchanged.
        memory.availMem = 3L << 30;
        shadowOf((ActivityManager) lolxy.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(3L << 30, JavaTools.getAvailableInternalMemorySize());
        // Samples taken before and after bracket the process's private dirty memory in MB. The 8
        // MB slack on each side allows for growth between the reads.
        long before = privateDirtyMb();
        float processMb = JavaTools.getThisProcessMemeryInfo();
        long after = privateDirtyMb();
        assertTrue(processMb > 0);
        assertTrue(processMb + " MB", processMb >= Math.min(before, after) - 8 && processMb <= Math.max(before, after) + 8);

        assertEquals("1.0.0", JavaTools.getClientVersion());
        assertEquals("official", JavaTools.getChannelID());
        // 2000000 bytes formats as "2.00 MB", so the units are 1000-based with two decimals; with
        // 1024-based units the figure would be 1.91.
        assertEquals("2.00 MB", JavaTools.formateFileSize(2000000));
    }

    /**
     * smaps_rollup reports kB, so stripping non-digits and dividing by 1024 gives MB. This needs a
     * Linux host whose kernel provides that file, and it throws if the line is missing.
     */
    private static long privateDirtyMb() throws Exception {
        for (String line : Files.readAllLines(new File("/proc/self/smaps_rollup").toPath())) {
            if (line.startsWith("Private_Dirty:")) {
                return Long.parseLong(line.replaceAll("\\D", "")) / 1024;
            }
        }
        throw new AssertionError("no Private_Dirty");
    }

    @Test
    public void openExplorerViewsThePage() {
        JavaTools.openExplorer("http://game.example/news");
        // The page opens through an ACTION_VIEW intent whose data is the given address.
        Intent intent = shadowOf(lolxy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://game.example/news", intent.getDataString());
    }

    @Test
    public void screenLockSettingFollowsTheGame() throws Exception {
        JavaTools.enabledScreenLocked(true);
        // The autolock system setting holds 1 while enabled and 0 otherwise.
        assertEquals(1, Settings.System.getInt(lolxy.getContentResolver(), "lock_pattern_autolock"));
        JavaTools.enabledScreenLocked(false);
        assertEquals(0, Settings.System.getInt(lolxy.getContentResolver(), "lock_pattern_autolock"));
    }

    @Test
    @SuppressWarnings("removal")
    public void exitGoesHomeFinishesAndExits() {
        // exitGame only posts its work, so nothing happens until the main looper runs.
        JavaTools.exitGame();
        // This security manager turns System.exit into a SecurityException that carries the
        // status, so the test JVM survives. The empty checkPermission lets the finally block set
        // the manager back to null.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            shadowOf(Looper.getMainLooper()).idle();
            throw new AssertionError("the process did not exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // Before exiting, the game was sent to the home screen and the activity was finished.
        Intent home = shadowOf(lolxy).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(lolxy.isFinishing());
    }

    @Test
    public void shortcutIsAskedOfTheLauncher() {
        // The shortcut request goes out as a broadcast carrying the app's name, with duplicates
        // turned off.
        JavaTools.createShortCut(lolxy, R.drawable.icon, R.string.app_name);
        Intent shortcut = shadowOf(lolxy.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("LOLXY", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertFalse(shortcut.getBooleanExtra("duplicate", true));
    }

    @Test
    public void installIsTrackedOnce() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured so the tracking call's text can be counted, and the finally
        // block restores it.
        System.setOut(new PrintStream(printed, true));
        try {
            JavaTools.TalkingDataAppCpaTrackPoint();
            JavaTools.TalkingDataAppCpaTrackPoint();
        } finally {
            System.setOut(out);
        }
        // A split with limit -1 keeps trailing empty parts, so the number of parts minus 1 is the
        // number of occurrences. Exactly one means the second call printed nothing.
        assertEquals(1, printed.toString().split("TalkingDataAppCpa.customizedTrackPoint\\(", -1).length - 1);
    }

    @Test
    public void timeTextBecomesMilliseconds() throws Exception {
        // Text in yyyy-MM-dd HH:mm:ss is read in the default time zone as epoch milliseconds, and
        // text that cannot be parsed gives 0.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-16 08:30:00").getTime(),
                JavaTools.GetUnixTimeFromStringTime("2026-12-16 08:30:00"));
        assertEquals(0, JavaTools.GetUnixTimeFromStringTime("yesterday"));
        long before = JavaTools.GetCurTimeFrom1970();
        // Idling 1500 ms of looper time moves the clock that GetCurTimeFrom1970 reads by exactly
        // 1500, so it follows the time Robolectric controls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1500, JavaTools.GetCurTimeFrom1970() - before);
    }
}
