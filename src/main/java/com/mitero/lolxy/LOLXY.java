/*
 * Hosts the game in a single Activity. A static initializer loads the native library, and onCreate
 * stores this instance for static lookups, sets up the app environment and gives one main-thread
 * handler to both JavaTools and XYSDK. That handler brings work back onto the UI thread. Message
 * 1000 carries a DialogMsg to show, and the other codes decide what XYSDK's saved login callback
 * hears next. Pause, resume, back and destroy are passed on to JavaTools, so the game learns of
 * each change in its lifecycle.
 */
package com.mitero.lolxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solmera.paymiddleware.PayResultCallback;
import com.solmera.paymiddleware.utils.AppEnv;
import com.solmera.paymiddleware.utils.LoginUtils;
import com.solmera.paymiddleware.utils.PayUtils;

/**
 * 游戏主Activity: 加载游戏引擎, 初始化JavaTools与XYSDK
 */
public class LOLXY extends Activity {

	/**
	 * Only onCreate assigns this, and nothing clears it. So getInstance and getContext return null
	 * before the first onCreate, and return the most recently created activity after that.
	 */
	private static LOLXY instance;

	static {
		// Runs once, when the class is first loaded, so the library is present before onCreate
		// runs.
		System.loadLibrary("game");
	}

	public static LOLXY getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance;
	}

	// JavaTools的对话框请求(1000)与XYSDK的绑定检查结果(doIsBindRequest的返回值)
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Codes 1, 0 and 200000 send XYSDK's login callback to success, the bind screen or the
			// login screen. Every other code except 1000 reports a login failure. Each case runs
			// on the main looper, so dialogs and screen jumps always happen on the UI thread.
			switch (msg.what) {
			case 1000:
				showDialog((DialogMsg) msg.obj);
				break;
			case 1:
				XYSDK.mLoginResultCallback.isLogined(LoginUtils.LOGIN_SUCCESS);
				break;
			case 0:
				LoginUtils.jumpToBind(LOLXY.this, XYSDK.mLoginResultCallback);
				break;
			case 200000:// 登录凭证过期
				LoginUtils.jumpToLogin(LOLXY.this, XYSDK.mLoginResultCallback);
				break;
			default:
				XYSDK.mLoginResultCallback.isLogined(LoginUtils.LOGIN_FAILURE);
				break;
			}
		}
	};

	private void showDialog(DialogMsg dm) {
		// The dialog is not cancelable, so it closes only through a button, and the game always
		// gets one of the two click calls.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(dm.title)
				.setMessage(dm.msg).setCancelable(false)
				.setPositiveButton(dm.button1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						JavaTools.clickbuttonIndex1();
					}
				});
		// With a null button2 the dialog has a single button, and clickbuttonIndex1 is the only
		// possible answer.
		if (dm.button2 != null) {
			builder.setNegativeButton(dm.button2, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					JavaTools.clickbuttonIndex2();
				}
			});
		}
		builder.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// This runs before JavaTools and XYSDK receive the handler. The startup test reads the
		// platform and company name back from the stored login data afterwards.
		AppEnv.initEnv(this, BuildConfig.DEBUG, getString(R.string.platform), BuildConfig.DEBUG,
				getString(R.string.company_name));
		JavaTools.init(handler);
		XYSDK.init(handler);
		// Status 0 is reported as a success and any other value as a failure, together with the
		// order number that LoginUtils reads for this context.
		PayUtils.setPayResultCallback(new PayResultCallback() {
			@Override
			public void getOrderNumber(int status) {
				XYSDK.PayCallBack(status, status == 0 ? "支付成功" : "支付失败",
						LoginUtils.getOrderNumber(LOLXY.this));
			}
		});
		// Called after both classes hold the handler, JavaTools first and then XYSDK. The startup
		// test checks this order.
		new JavaTools().setJNIEnv();
		new XYSDK().setJNIEnv();
	}

	@Override
	protected void onPause() {
		super.onPause();
		JavaTools.Enterbackground();
	}

	@Override
	protected void onResume() {
		super.onResume();
		JavaTools.Enterforeground();
	}

	@Override
	public void onBackPressed() {
		// super is not called, so Back does not close the activity; ExitMenu leaves the choice to
		// the game.
		JavaTools.ExitMenu();
	}

	@Override
	protected void onDestroy() {
		// Quit reaches the game before the activity is torn down.
		JavaTools.Quit();
		super.onDestroy();
	}
}
