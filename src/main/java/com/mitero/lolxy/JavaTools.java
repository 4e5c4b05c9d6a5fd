/*
 * Connects the native game code with Android services through static methods, and the native
 * methods declared here carry events back from Java to native code. init must run first. It stores
 * the handler that later receives dialog requests and fetches the sensor and vibrator services
 * that RegisterListener and CancelListener use. A shake passes from the accelerometer listener
 * through the internal handler to the native SensorBegan and SensorEnded callbacks. The remaining
 * helpers act on the context returned by LOLXY.getContext() or getInstance(). They read device,
 * network, memory and package state, copy or delete files and assets, and open the browser, exit
 * the app or record a one-time tracking point.
 */
package com.mitero.lolxy;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;

import com.tendcloud.appcpa.TalkingDataAppCpa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * =======================================================================
 * ========== 本类包含C++/Java交互的API ==========
 */
public class JavaTools {

	/**
	 * Set only by init and used by CallMessageDialog to build and deliver dialog messages, so init
	 * has to run before any MessageBox method is called.
	 */
	public static Handler mHandler;
	private static Vibrator vibrator;
	private static SensorManager sensorManager;
	/**
	 * Time in milliseconds of the last accelerometer event that passed the throttle; events
	 * dropped by the throttle do not update it.
	 */
	private static long lastUpdateTime;
	/**
	 * Minimum gap between handled sensor events; a gap of exactly 150 ms is still dropped because
	 * the check uses <=.
	 */
	private static final int UPDATE_INTERVAL_TIME = 150;// 毫秒
	/**
	 * Message code shared between the sensor listener and the internal handler so that the handler
	 * recognises a shake.
	 */
	private static final int SENSOR_SHAKE = 10;// 摇晃消息

	/**
	 * Implemented in the loaded native library, like the static natives below; the static ones are
	 * callbacks into native code.
	 */
	public native void setJNIEnv();

	public static native void Quit();
	public static native void SensorBegan();
	public static native void SensorEnded();
	public static native void Enterbackground();
	public static native void Enterforeground();
	public static native void ExitMenu();
	public static native void AlertViewBack1();
	public static native void AlertViewBack2();
	
	/**
	 * Must run before RegisterListener, which does nothing while sensorManager is null, and before
	 * any dialog call, which needs mHandler.
	 */
	public static void init(Handler handler) {
		mHandler = handler;

		// 获取传感器管理器的实例
		sensorManager = (SensorManager) LOLXY.getContext()
				.getSystemService(Context.SENSOR_SERVICE);
		// 得到一个振动器服务的实例
		vibrator = (Vibrator) LOLXY.getContext().getSystemService(
				Context.VIBRATOR_SERVICE);
	}

	/* 当传感器检测到的数值发生变化时就会调用这个方法 */
	private static SensorEventListener sensorEventListener = new SensorEventListener() {
		// Throttles to one handled event per 150 ms. With events at 1000, 1100 and 1151 ms, the
		// event at 1100 is dropped (100 <= 150) and the one at 1151 passes, because lastUpdateTime
		// is still 1000.
		@Override
		public void onSensorChanged(SensorEvent event) {
			long currentUpdateTime = System.currentTimeMillis();
			// 两次检测的时间间隔
			long timeInterval = currentUpdateTime - lastUpdateTime;
			// 判断是否达到了检测时间间隔
			if (timeInterval <= UPDATE_INTERVAL_TIME)
				return;
			// 现在的时间变成last时间
			lastUpdateTime = currentUpdateTime;
			// 获取触发event的传感器类型
			int sensorType = event.sensor.getType();
			// Only accelerometer events are handled; any other sensor type falls through the
			// switch unchanged.
			switch (sensorType) {
			case Sensor.TYPE_ACCELEROMETER:
				float Xdata = event.values[0];// x轴方向的重力加速度
				float Ydata = event.values[1];// y轴方向的重力加速度
				float Zdata = event.values[2];// z轴方向的重力加速度
				// 摇一摇灵敏度
				int shakeThreshold = 19;

				// Accelerometer values are in m/s², so any single axis must exceed 19, roughly
				// twice gravity, for a shake. A phone lying still reads about 9.8 on one axis and
				// does not trigger it.
				if (Math.abs(Xdata) > shakeThreshold ||
						Math.abs(Ydata) > shakeThreshold ||
						Math.abs(Zdata) > shakeThreshold)
				{
					System.out.println("开始摇晃");
					// The message is only queued, so SensorEnded runs later when the internal
					// handler processes it, separate from the direct SensorBegan call just below.
					Message msg = new Message();
					msg.what = SENSOR_SHAKE;
					handler.sendMessage(msg);
					
					SensorBegan();
				}
				break;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	// 定义信息处理器
	static Handler handler = new Handler() {
		// Receives the SENSOR_SHAKE message queued by the sensor listener and forwards it to
		// native code; other message codes are ignored.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SENSOR_SHAKE:
				System.out.println("检测到摇晃，执行操作！");
				SensorEnded();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Registers the shared listener for the default accelerometer at normal delay; CancelListener
	 * removes that same listener instance.
	 */
	public static void RegisterListener() {
		System.out.println("摇晃注册监听器");
		// 为传感器注册监听器
		if (sensorManager != null) {
			sensorManager.registerListener(sensorEventListener, sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public static void CancelListener() {
		System.out.println("摇晃取消监听器");
		// 取消监听器
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	public static void test(boolean isLandScape, boolean isBgTransparent) {
		System.out.println("JavaTools from C++ callfunc java ");
	}

	/**
	 * Returns the per-device ANDROID_ID secure setting read through the app's content resolver.
	 */
	public static String getDeviceID() {
		String deviceId = android.provider.Settings.Secure.getString(LOLXY
				.getContext().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		System.out.println("DeviceID ＝" + deviceId);
		return deviceId;
	}

	/**
	 * Holds the most recent message built by CallMessageDialog; each call overwrites it.
	 */
	private static Message msg = null;

	/**
	 * 警告框：只有一个按钮的 确定
	 * 
	 * @param title
	 * @param message
	 */
	public static void MessageBoxBtnOK(String title, String message) {
		// Passing null as the second button label is what makes this a single-button dialog.
		CallMessageDialog(title, message, "确定", null);
	}

	/**
	 * 警告框：确认框：有2个按钮，按钮1：确定 按钮2：取消
	 * 
	 * @param title
	 * @param message
	 */
	public static void MessageBoxBtnOKCancel(String title, String message) {
		CallMessageDialog(title, message, "确定", "取消");
	}

	/**
	 * 警告框：错误提示框：有2个按钮，按钮1：重试 按钮2：取消
	 * 
	 * @param title
	 * @param message
	 */
	public static void MessageBoxBtnRetryCanel(String title, String message) {
		CallMessageDialog(title, message, "重试", "取消");
	}

	/**
	 * 警告框：有2个按钮，按钮1：YES 按钮2：NO
	 * 
	 * @param title
	 * @param message
	 */
	public static void MessageBoxBtnYESNO(String title, String message) {
		CallMessageDialog(title, message, "YES", "NO");
	}

	/**
	 * Packs the title, text and up to two button labels into a DialogMsg and sends it with what
	 * 1000 to the handler given to init. That handler shows the dialog on its own thread, so this
	 * can be called from native code on any thread.
	 */
	private static void CallMessageDialog(String title, String message,
			String button1, String button2) {

		msg = JavaTools.mHandler.obtainMessage();
		msg.what = 1000;
		DialogMsg dm = new DialogMsg();
		dm.title = title;
		dm.msg = message;
		dm.button1 = button1;
		dm.button2 = button2;
		msg.obj = dm;
		msg.sendToTarget();
	}

	/**
	 * Casts the context to LOLXY to run on the UI thread. Any failure, such as no app being able
	 * to view the URI, is caught and printed.
	 */
	public static void openExplorer(final String url) {
		((LOLXY) LOLXY.getContext()).runOnUiThread(new Runnable() {
			public void run() {
				try {
					System.out.println("openExplorer url = " + url);
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					LOLXY.getContext().startActivity(it);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 手机开启或者关闭屏保 true打开，false 关闭
	 * 
	 * @param bEnabled
	 */
	public static void enabledScreenLocked(boolean bEnabled) {
		// Maps the flag to 1 or 0 and writes it to the system setting key "lock_pattern_autolock".
		int lockpatternenable;
		if (bEnabled) {
			lockpatternenable = 1;
		} else {
			lockpatternenable = 0;
		}
		android.provider.Settings.System.putInt(LOLXY.getInstance()
				.getContentResolver(), "lock_pattern_autolock",
				lockpatternenable);
	}

	/**
	 * 创建文件目录
	 * 
	 * @param fileName
	 */
	public static boolean createDirectory(String fileName) {
		// Always returns true whether or not the directories were created.
		System.out.println("createDirectory" + fileName);
		File file = new File(fileName); // 创建指定的文件java.io.File对象
		createDirectory2(file);// 依此创建文件上层的文件目录
		return true;
	}

	// 创建任意多层文件目录
	public static void createDirectory2(File file) {
		// Recurses up to the first existing ancestor, then creates each level on the way back
		// down. For "/a/b/c" with only "/a" present, it makes "/a/b" first and then "/a/b/c".
		if (!file.getParentFile().exists()) {
			createDirectory2(file.getParentFile());
		}
		if (!file.exists()) {
			file.mkdir();
		}
	}

	/**
	 * 文件目录是否存在
	 * 
	 * @param fileName
	 */
	public static boolean isDirectoryExists(String fileName) {
		System.out.println("isDirectoryExists" + fileName);
		File file = new File(fileName); // 创建指定的文件java.io.File对象
		return file.exists();
	}

	/**
	 * 删除文件目录
	 * 
	 * @param fileName
	 */
	public static boolean removeDirectory(String fileName) {
		// Deletes depth-first: the children of a directory are removed before the directory
		// itself, because a non-empty directory cannot be deleted. The method returns true in
		// every case, including a missing path.
		File file = new File(fileName); // 创建指定的文件java.io.File对象
		if (file.exists()) { // 判断文件否存在
			if (file.isFile()) { // 判断是否是文件
				file.delete(); // 删除文件
			} else if (file.isDirectory()) { // 否则如果它是一个目录
				File[] files = file.listFiles(); // 声明目录下所有的文件 files[];
				if (files == null || files.length == 0) {
					file.delete();
					return true;
				} // 遍历目录下所有的文件
				for (File file2 : files) {
					removeDirectory(file2.getPath());// 把每个文件用这个方法进行迭代
				}
				file.delete();
			}
		}
		return true;
	}

	/**
	 * 删除文件
	 * 
	 * @param fileName
	 */
	public static boolean deleteFile(String fileName) {
		// Delegates to removeDirectory, so a directory path is removed recursively as well.
		removeDirectory(fileName);
		return true;
	}

	/**
	 * 复制文件
	 * 
	 * @param srcFile
	 * @param destFile
	 */
	public static boolean copyFile(String srcFile, String destFile,
			boolean bFailIfExits) {

		// Becomes true only after the copy loop finishes. It stays false for a missing,
		// non-regular or unreadable source and for any I/O exception.
		boolean bOk = false;

		File from = new File(srcFile);
		File to = new File(destFile);
		if (from.exists() && from.isFile() && from.canRead()) {

			if (!to.getParentFile().exists()) {// 如果文件夹不存在，则建立新的文件夹
				to.getParentFile().mkdirs();
			}

			// When bFailIfExits is true, an existing target is deleted first; in either case the
			// output stream opened next writes the file from its start.
			if (to.exists() && bFailIfExits) {
				to.delete();
			}
			try (FileInputStream in = new FileInputStream(from);
					FileOutputStream out = new FileOutputStream(to)) {

				byte bt[] = new byte[1024];
				int c;
				// read returns -1 at end of stream, which ends the loop, and each chunk of up to
				// 1024 bytes is written with its real length.
				while ((c = in.read(bt)) > 0) {
					out.write(bt, 0, c); // 将内容写到新文件当中
				}
				bOk = true;
			} catch (Exception ex) {
				Log.e("readfile", ex.getMessage());
			}
		}

		return bOk;
	}

	/**
	 * 复制文件（assets中的）
	 * 
	 * @param assetsFileName
	 * @param targetPath
	 * @return
	 */
	public static boolean copyAssetData(Context context, String assetsFileName,
			String targetPath) {
		boolean bOk = false;
		// The target keeps the asset's relative path. "sounds/a.ogg" copied into "/data/x" lands
		// at "/data/x/sounds/a.ogg", so that directory must already exist, which copyAssetsDir
		// ensures.
		try (InputStream open = context.getAssets().open(assetsFileName);
				FileOutputStream output = new FileOutputStream(targetPath
						+ File.separator + assetsFileName)) {
			byte[] buf = new byte[1024 * 10];
			int count = 0;
			while ((count = open.read(buf)) > 0) {
				output.write(buf, 0, count);
			}
			bOk = true;
		} catch (IOException e) {
			System.out.println("copyAssetData");
			e.printStackTrace();
		}
		return bOk;
	}

	/**
	 * 复制asset目录到指定目录
	 * 
	 * @param assetDirName
	 * @param targetFolder
	 */
	public static void copyAssetsDir(String assetDirName, String targetFolder) {
		try {
			// A dot in the name is the only test for a file. A directory name containing a dot is
			// therefore copied as a file, and a file name without a dot is listed as a directory.
			if (assetDirName.contains(".")) {// 如果子目录中包含.，说明这是一个文件（非文件目录）
				JavaTools.copyAssetData(LOLXY.getContext(), assetDirName,
						targetFolder);
			} else {
				// 非文件（文件目录）
				File f = new File(targetFolder + File.separator + assetDirName);
				if (!f.exists() && !f.isDirectory()) {// 如果文件目录不存在，则建立新的文件目录
					f.mkdirs();
				}

				// For a file name without a dot, list returns an empty array, so that path leaves
				// only an empty directory behind.
				String[] filenames = LOLXY.getContext().getAssets()
						.list(assetDirName);
				for (String filename : filenames) {
					String strtemp = assetDirName + File.separator + filename;
					// Opening an entry is used as a probe: success means a file, which is copied,
					// and failure means a subfolder. For "data/img", the open fails, so the method
					// recurses with "data/img" and creates the matching target directory before
					// copying into it.
					try {
						InputStream open = LOLXY.getContext().getAssets()
								.open(strtemp);
						open.close();
						JavaTools.copyAssetData(LOLXY.getContext(), strtemp,
								targetFolder);
					} catch (Exception ex) {
						// 如果open失败，表示这不是一个文件（而是一个文件夹）,则递归调用
						// 遍历assets目录下的assetDirName目录（文件夹）下的所有子资源对象
						copyAssetsDir(strtemp, targetFolder);
					}
				}
			}
		} catch (IOException e) {
			System.out.println("copyAssetsDir");
			e.printStackTrace();
		}
	}

	/**
	 * 写文件
	 * 
	 * @param filename
	 * @param str
	 */
	public static void writeFileData(String filename, String str) { // 写文件
		try {
			// Writes into the app's private files directory, replacing any existing file of that
			// name; the string is encoded with the platform default charset.
			FileOutputStream fout = LOLXY.getContext().openFileOutput(filename,
					Context.MODE_PRIVATE);
			byte[] bytes = str.getBytes();
			fout.write(bytes);
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取读取电池电量
	 * 
	 * @return
	 */
	public static float getBatteryLeve() {
		// Registering a null receiver returns the last sticky battery broadcast. The result is
		// level divided by scale, so 45 and 100 give 0.45. The defaults are 0 and 100 when the
		// extras are missing.
		Intent battery = LOLXY.getContext().registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		return battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
				/ (float) battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
	}

	/**
	 * 判断wifi是否开启
	 */
	public static boolean isWIFIEnabled() {
		boolean isOpenWifi = false;
		boolean isConnectWifi = false;
		WifiManager mWifiManager = (WifiManager) LOLXY.getContext()
				.getSystemService(Context.WIFI_SERVICE);
		int ipAddress = 0;
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		if (wifiInfo == null) {
			ipAddress = 0;
		} else {
			ipAddress = wifiInfo.getIpAddress();
		}
		isOpenWifi = mWifiManager.isWifiEnabled();
		// True only when Wi-Fi is switched on and holds a non-zero IP address. Wi-Fi that is
		// enabled but not associated with a network reports false.
		if (isOpenWifi && ipAddress != 0) {
			isConnectWifi = true;
			System.out.println("**** WIFI is on");
		} else {
			System.out.println("**** WIFI is off");
		}

		return isConnectWifi;
	}

	/**
	 * 判断3g网络是否开启
	 */
	public static boolean is3GEnabled() {
		boolean is3gEnabled = false;
		ConnectivityManager connMgr = (ConnectivityManager) LOLXY.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 移动网络的连接状态
		NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Reports any connected mobile data network, whatever its generation.
		if (mobile != null && mobile.isConnected()) {
			is3gEnabled = true;
		} else {
			is3gEnabled = false;
		}
		return is3gEnabled;
	}

	/**
	 * 通过判断查询网络类型
	 */
	public static int getNetState() {
		// Return codes: 0 for no active network, 1 for Wi-Fi and 2 for mobile. Other active types,
		// such as Ethernet, also return 0.
		int netType = 0;// 无网络
		ConnectivityManager connMgr = (ConnectivityManager) LOLXY.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null) {
			int nType = networkInfo.getType();
			System.out.println("networkInfo.getExtraInfo() is "
					+ networkInfo.getExtraInfo());
			if (nType == ConnectivityManager.TYPE_MOBILE) {
				netType = 2;// 移动网络
			} else if (nType == ConnectivityManager.TYPE_WIFI) {
				netType = 1;// wifi
			}
			System.out.println("getNetState netType = " + netType);

		}
		return netType;
	}

	/**
	 * 格式化内存信息（byte ——》XXMB）
	 */
	public static String formateFileSize(long size) {
		return Formatter.formatFileSize(LOLXY.getContext(), size);
	}

	/**
	 * 得到当前进程的内存信息
	 */
	public static float getThisProcessMemeryInfo() {
		ActivityManager activityManager = (ActivityManager) LOLXY.getContext()
				.getSystemService(Activity.ACTIVITY_SERVICE);
		float memorySize = 0;
		int pid = android.os.Process.myPid();
		int pids[] = new int[1];
		pids[0] = pid;
		android.os.Debug.MemoryInfo[] memoryInfoArray = activityManager
				.getProcessMemoryInfo(pids);
		// The total private dirty size is in kilobytes. The integer division happens before the
		// float conversion, so 50000 KB yields 48.0 MB with the fraction dropped.
		memorySize = memoryInfoArray[0].getTotalPrivateDirty() / 1024;
		System.out.println("正在运行程序的内存" + memorySize + "mb的内存");
		return memorySize;
	}

	/**
	 * 获得当前手机内存的可用空间大小
	 */
	public static long getAvailableInternalMemorySize() {
		ActivityManager mActivityManager = (ActivityManager) LOLXY.getContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		mActivityManager.getMemoryInfo(memoryInfo);
		long memorySize = 0;
		// availMem is available RAM in bytes and is returned unchanged; only the log line is
		// formatted.
		memorySize = memoryInfo.availMem;
		String sizeText = formateFileSize(memorySize);
		System.out.println("手机内存的可用空间大小" + memorySize + "mb的内存" + sizeText);
		return memorySize;
	}

	/**
	 * 得到当前手机内存的总大小
	 */
	public static long getTotalInternalMemorySize() {
		long initial_memory = 0;
		String meminfoPath = "/proc/meminfo";// 系统内存信息文件
		String firstLine;
		String[] fields;
		try {
			FileReader fileReader = new FileReader(meminfoPath);
			BufferedReader reader = new BufferedReader(
					fileReader, 8192);
			firstLine = reader.readLine();// 读取meminfo第一行，系统总内存大小
			System.out.println("firstLine = " + firstLine);
			// The first line looks like "MemTotal:  2048000 kB". Splitting on whitespace puts the
			// number in fields[1], and multiplying by 1024L turns 2048000 kB into 2097152000 bytes
			// without int overflow. If the file cannot be read, the method returns 0.
			fields = firstLine.split("\\s+");
			for (String num : fields) {
				Log.i(firstLine, num + "/t");
			}
			// 系统内存大小单位为KB
			initial_memory = Integer.parseInt(fields[1]) * 1024L;// 获得系统总内存
																					// 单位是byte
			reader.close();

		} catch (IOException e) {
		}
		String sizeText = formateFileSize(initial_memory);
		System.out.println("手机内存的总大小" + initial_memory + "mb的内存" + sizeText);// Byte转换为KB或者MB，内存大小规格化
		return initial_memory;
	}
	
	/**
	 * AlertView back to btn 1
	 */
	public static void clickbuttonIndex1()
	{
		// Forwards the first-button choice of an alert to native code; clickbuttonIndex2 does the
		// same for the second button.
		System.out.println("clickbuttonIndex1");
		AlertViewBack1();
	}
	
	/**
	 * AlertView back to btn 2
	 */
	public static void clickbuttonIndex2()
	{
		System.out.println("clickbuttonIndex2");
		AlertViewBack2();
	}
	/**
	 * getClientVersion,to get current 'AndroidManifest.xml' ClientVersion
	 */
	public static String getClientVersion() {
		// Returns the manifest versionName, or an empty string if the package lookup throws.
		PackageManager packageManager = LOLXY.getContext().getPackageManager();
		String version = "";
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(LOLXY
					.getContext().getPackageName(), 0);
			version = packInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("getClientVersion = " + version);
		return version;
	}
	
	/**
	 * GetCurTimeFrom1970, return milliseconds since 1970
	 */
	public static long GetCurTimeFrom1970() {
		long timestampFrom1970 = System.currentTimeMillis();
		return timestampFrom1970;
	}

	public static long GetUnixTimeFromStringTime(String timeText) {
		long timestampFrom1970 = 0;
		SimpleDateFormat format; // 输入类型
		// Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone and returns epoch
		// milliseconds. The text is reformatted into the same pattern before Timestamp.valueOf
		// because valueOf needs exactly that layout. Unparseable input returns 0.
		format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date;
		try {
			date = format.parse(timeText);
			String temp = format.format(date);
			Timestamp ts = Timestamp.valueOf(temp);
			timestampFrom1970 = ts.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timestampFrom1970;
	}

	public static void onSensorChanged() {

	}

	public static String getChannelID() {
		String channelid = getChannelCode(LOLXY.getContext());
		System.out.println("*****getChannelID = " + channelid);
		return channelid;
	}

	public static String getChannelCode(Context context) {
		// Reads the channel string from the application's manifest meta-data under the key given
		// here and maps a missing value to an empty string, so callers never receive null.
		String codeString = getMetaData(context, "UMENG_CHANNEL");// UMENG_CHANNEL是AndroidManifest.xml中定义的meta-data的名字

		if (codeString != null) {
			System.out.println("getChannelCode = " + codeString);
		} else {
			codeString = "";
		}
		return codeString;
	}

	// 获取androidmainfest.xml里面的metadata,根据key 获取value
	private static String getMetaData(Context context, String key) {
		// Returns null when the key is absent, when the application has no meta-data bundle (the
		// resulting exception is caught) or when the package lookup fails.
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Object value = ai.metaData.get(key);
			if (value != null) {
				return value.toString();
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 
	 * 退出游戏
	 */
	public static void exitGame() {
		// Posted to the main looper so the activity calls run on the UI thread. The sequence
		// brings the home screen forward, kills the package's background processes, finishes the
		// activity and then ends the VM with System.exit(0).
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				LOLXY.getInstance().startActivity(intent);

				ActivityManager am = (ActivityManager) LOLXY.getContext()
						.getSystemService(Context.ACTIVITY_SERVICE);
				am.killBackgroundProcesses(LOLXY.getInstance().getPackageName());
				LOLXY.getInstance().finish();
				System.exit(0);
			}
		});
	}

	/**
	 * 
	 * 创建快捷图标
	 */
	public static void createShortCut(Activity act, int icon, int appname) {
		// 创建快捷方式的Intent
		Intent shortcutintent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		// 不允许重复创建
		shortcutintent.putExtra("duplicate", false);
		// 需要现实的名称
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				act.getString(appname));
		// 快捷图片
		Parcelable ico = Intent.ShortcutIconResource.fromContext(
				act.getApplicationContext(), icon);
		// icon and appname are resource IDs. The broadcast asks the launcher to add a shortcut
		// with that label and icon that starts this activity's class, and the duplicate flag is
		// false.
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, ico);
		// 点击快捷图片，运行的程序主入口
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(
				act.getApplicationContext(), act.getClass()));

		// 发送广播
		act.sendBroadcast(shortcutintent);
	}
	
	/**
	 * Key passed to TalkingDataAppCpa.customizedTrackPoint in TalkingDataAppCpaTrackPoint below.
	 */
	private static String CAP_APP_KEY = "YOUR_TALKINGDATA_APP_KEY";
	/**
	 * 
	 * TalkingDataAppCpa点追踪
	 */
	public static void TalkingDataAppCpaTrackPoint() {
		// Runs the tracking call once per install, keyed by the "customizedTrackPoint" flag in the
		// "data" preferences.
		SharedPreferences share = LOLXY
				.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
		boolean customizedTrackPoint = share.getBoolean("customizedTrackPoint",
				false);
		System.out.println("TalkingDataAppCpa customized = "
				+ customizedTrackPoint);
		if (!customizedTrackPoint) {
			SharedPreferences.Editor sharedata_edit = LOLXY
					.getContext().getSharedPreferences("data",
							Context.MODE_PRIVATE).edit();
			// The flag is committed synchronously before the tracking call, so later calls skip
			// tracking even if that call throws.
			sharedata_edit.putBoolean("customizedTrackPoint", true);
			sharedata_edit.commit();
			System.out.println("TalkingDataAppCpa customized");
			TalkingDataAppCpa.customizedTrackPoint(LOLXY
					.getInstance(), CAP_APP_KEY);
		}
	}
}
