/*
 * Changes the signed-in user's password. The done button trims the new password, requires 6–12
 * characters, then posts its MD5 with openuid, platform, a stored token and a timestamp on a
 * background thread. The handler acts on the reply on the main thread: errcode 0 returns RESULT_OK
 * and closes, 2004 opens LoginActivity, other codes only restore the controls, and a null reply
 * shows a network error. openuid is first read from LoginUtils in initArgs, then replaced by the
 * intent's "openuid" extra in initStrings. A separate toggle shows or hides the typed password.
 */
package com.solmera.paymiddleware;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.solmera.paymiddleware.utils.HttpUtils;
import com.solmera.paymiddleware.utils.LoginUtils;
import com.solmera.paymiddleware.utils.ResourceUtil;
import com.solmera.paymiddleware.utils.StringUtils;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重置密码Activity
 * 
 */

public class ResetPwdActivity extends Activity {

	private ImageButton back;
	private Button resetdonebtn;
	private EditText newPasswordEditText;
	private TreeMap<String, String> resetPwdArgs;
	/**
	 * 用户的加密串
	 */
	private String openuid = "";
	/**
	 * True while the password is hidden; the next tap on showpwdButton reveals it.
	 */
	private boolean flag = true;
	private ImageView animView;
	private AnimationDrawable animationDrawable;
	private ImageButton showpwdButton;
	/**
	 * 平台标识
	 */
	private String platform = "";
	/**
	 * 发起请求的设备ip地址
	 */
	private final String user_ip = "127.0.0.1";

	private String resetPwdPath = "";

	private SharedPreferences sharedPreferences;
	/**
	 * 是否是调试环境及是否显示调试信息
	 */
	private boolean isDebug, isDebugInfoShow;

	private void initArgs() {
		sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
		isDebugInfoShow = sharedPreferences
				.getBoolean("isDebugInfoShow", true);
		isDebug = sharedPreferences.getBoolean("isDebug", true);
		// Overwritten by initStrings, which runs later in onCreate, so the intent extra is the
		// value actually sent.
		openuid = LoginUtils.getPassport(this);
		platform = sharedPreferences.getString("platform", null);
	}

	/**
	 * 根据调试的环境设置接口请求的路径
	 * 
	 * @param isDebug
	 */
	private void setArgsOnEnv(boolean isDebug) {
		String domain = "https://test.passport.example?";
		if (!isDebug) {
			domain = "https://passport.example?";
		}
		resetPwdPath = domain + "c=account&a=userChangePassword";
		StringUtils.printLog(isDebugInfoShow, "ResetPwdActivity 路径", domain);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtil
				.getLayoutId(this, "com_solmera_middleware_activity_resetpwd"));
		initArgs();
		setArgsOnEnv(isDebug);
		initViews();
		initStrings(getIntent());
		/**
		 * 点击返回
		 */
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		/**
		 * 完成按钮
		 */
		resetdonebtn
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						String temppwd = newPasswordEditText.getText()
								.toString().trim();
						if (HttpUtils.isNetworkAvailable(ResetPwdActivity.this)) {
							if (StringUtils.isLegalString(temppwd)
									&& temppwd.length() <= 12
									&& temppwd.length() >= 6) {
								// Disabled until a reply arrives; success and error branches make
								// it clickable again.
								resetdonebtn.setClickable(false);
								animView
										.setVisibility(View.VISIBLE);
								animationDrawable = (AnimationDrawable) animView
										.getBackground();
								animationDrawable.start();
								// A fresh map is built on every valid click rather than reusing
								// the previous one.
								resetPwdArgs = new TreeMap<String, String>();
								resetPwdArgs.put("platform", platform);
								resetPwdArgs.put("openuid", openuid);
								resetPwdArgs.put("new_password",
										StringUtils.md5(temppwd));
								resetPwdArgs.put("user_ip", user_ip);
								SharedPreferences sharedPreferences = getSharedPreferences(
										"login", Context.MODE_PRIVATE);
								// The token is stored under the MD5 of "xy_token" as its key, and
								// the value is null if nothing was stored.
								resetPwdArgs
										.put("xy_token",
												sharedPreferences.getString(
														StringUtils
																.md5("xy_token"),
														null));
								resetPwdArgs
										.put("time",
												System.currentTimeMillis() + "");
								new Thread() {
									public void run() {
										// Obtained first so each path sends exactly one message; a
										// null result or a JSON parse failure leaves obj null,
										// which the handler reports as a network error.
										Message msg = Message.obtain(handler);
										String result = HttpUtils.doPost(
												resetPwdPath, resetPwdArgs);
										if (result != null) {
											JSONObject jsonObject;
											try {
												StringUtils
														.printLog(
																isDebugInfoShow,
																"修改密码网络返回值",
																result);
												jsonObject = new JSONObject(
														result);
												msg.what = Integer
														.parseInt(jsonObject
																.getString("errcode"));
												msg.obj = jsonObject;
												msg.sendToTarget();
											} catch (JSONException e) {
												e.printStackTrace();
												msg.sendToTarget();
											}
										} else {
											msg.sendToTarget();
										}
									}
								}.start();
							} else {
								Toast.makeText(ResetPwdActivity.this, "请输入合法的密码",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(ResetPwdActivity.this, "请先链接网络",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		showpwdButton
				.setOnClickListener(new View.OnClickListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(View v) {
						if (flag) {
							showpwdButton.setBackgroundResource(ResourceUtil
									.getDrawableId(ResetPwdActivity.this,
											"com_solmera_middleware_isread_bg_pressed"));
							// Switches to the visible-password variation; the selection call then
							// moves the cursor back to the end of the text.
							newPasswordEditText
									.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
							Editable editable = newPasswordEditText.getText();
							Selection.setSelection(editable, editable.length());
						} else {
							showpwdButton.setBackgroundResource(ResourceUtil
									.getDrawableId(ResetPwdActivity.this,
											"com_solmera_middleware_isread_bg"));
							newPasswordEditText
									.setInputType(InputType.TYPE_CLASS_TEXT
											| InputType.TYPE_TEXT_VARIATION_PASSWORD);
							Editable editable = newPasswordEditText.getText();
							Selection.setSelection(editable, editable.length());
						}
						flag = !flag;
					}
				});

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Late replies after the screen is destroyed are ignored.
			if (isDestroyed()) {
				return;
			}
			JSONObject jsonObject = (JSONObject) msg.obj;
			if (jsonObject != null) {
				switch (msg.what) {
				case 0:
					resetdonebtn.setClickable(true);
					if (animationDrawable != null
							&& animationDrawable.isRunning()) {
						animationDrawable.stop();
						animView.setVisibility(
								View.GONE);
						animationDrawable = null;
					}
					// Lets a caller that used startActivityForResult detect that the change
					// succeeded.
					setResult(RESULT_OK);
					ResetPwdActivity.this.finish();
					break;
				// 帐号过期
				case 2004:
					// This branch leaves the button disabled and the animation running, because
					// the screen closes and the login screen opens.
					Toast.makeText(ResetPwdActivity.this, "帐号过期,请重新登录",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(ResetPwdActivity.this,
							LoginActivity.class);
					startActivity(intent);
					finish();
					break;
				// Unrecognised codes restore the controls without showing any message.
				default:
					resetdonebtn.setClickable(true);
					if (animationDrawable != null
							&& animationDrawable.isRunning()) {
						animationDrawable.stop();
						animView.setVisibility(
								View.GONE);
						animationDrawable = null;
					}
					break;
				}

			} else {
				resetdonebtn.setClickable(true);
				if (animationDrawable != null
						&& animationDrawable.isRunning()) {
					animationDrawable.stop();
					animView.setVisibility(
							View.GONE);
					animationDrawable = null;
				}
				Toast.makeText(ResetPwdActivity.this, "网络请求错误",
						Toast.LENGTH_SHORT).show();
			}
		}

	};

	protected void onDestroy() {
		super.onDestroy();
		if (back != null) {
			back.setOnClickListener(null);
			back = null;
		}
		if (showpwdButton != null) {
			showpwdButton.setOnClickListener(null);
			showpwdButton = null;
		}
		if (resetdonebtn != null) {
			resetdonebtn.setOnClickListener(null);
			resetdonebtn = null;
		}
		if (animView != null) {
			animView = null;
		}
		if (animationDrawable != null) {
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
			}
			animationDrawable = null;
		}

		// Drops replies still queued so none are handled during teardown.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		newPasswordEditText = null;
		openuid = null;
		resetPwdPath = null;
		resetPwdArgs = null;
	}

	private void initViews() {
		/**
		 * 返回按钮
		 */
		back = (ImageButton) findViewById(ResourceUtil.getId(this, "back"));
		/**
		 * 完成修改密码按钮
		 */
		resetdonebtn = (Button) findViewById(ResourceUtil.getId(this,
				"resetdonebtn"));

		showpwdButton = (ImageButton) findViewById(ResourceUtil.getId(this,
				"showpwd"));
		newPasswordEditText = (EditText) findViewById(ResourceUtil.getId(this,
				"newpassword"));
		animView = (ImageView) findViewById(ResourceUtil.getId(this, "animview"));

	}

	private void initStrings(Intent intent) {
		// Replaces the value from LoginUtils; if the extra is absent, getStringExtra returns null
		// and that null is what gets posted.
		openuid = intent.getStringExtra("openuid");
	}

}
