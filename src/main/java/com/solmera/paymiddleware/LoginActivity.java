/*
 * Drives a username and password login screen. Input is checked, the credentials are posted from a
 * background thread, and the parsed JSON comes back through a main-thread Handler. A successful
 * login stores the returned openuid, token and credentials in the "login" preferences. Unless the
 * "expire" extra was set, a second request then fetches the phone-binding status, which decides
 * between opening BindActivity and finishing. The result is reported through the static
 * mLoginResultCallback, and the static isLoginCallbackFlag, shared by every instance, also decides
 * whether the back key may close the screen.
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
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.paymiddleware.utils.HttpUtils;
import com.solmera.paymiddleware.utils.LoginUtils;
import com.solmera.paymiddleware.utils.ResourceUtil;
import com.solmera.paymiddleware.utils.StringUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: LoginActivity
 * @Description: 登陆activity
 * 
 */
public class LoginActivity extends Activity {

	private EditText usernameText, passwordText;
	private Button loginbtn, registerbtn;
	private TextView forgetpwdTextView;
	/**
	 * Compared against msg.arg1 in the user-info cases to choose the invalid-name toast or the
	 * password recovery screen.
	 */
	private static final int LEGAL_PASSPORT = 4000;
	public static String regName;
	/**登陆回调状态码：6000 成功，7000 失败，8000 取消**/
	private static int isLoginCallbackFlag = -100;
	private ImageView animView;
	private AnimationDrawable animationDrawable;
	private boolean isDebugInfoShow;
	private boolean isDebug;
	private static SharedPreferences sharedPreferences;
	/**
	 * Used as msg.what only for the login response, which keeps it apart from user-info replies,
	 * whose what is the server's errcode.
	 */
	private static final int LOGIN_RESULT_CODE = 5000;
	private ImageButton back;
	// 判断是否是过期接入的帐号密码登陆
	private boolean isExpired;
	private InputMethodManager im;
	/**
	 * Empty until setArgsOnEnv runs in onCreate, so the login click relies on that order.
	 */
	private String loginPath = "";
	private String tempname, temppwd;
	private String account_type;
	private String platform = "";
	/**
	 * Login parameters. TreeMap keeps the keys sorted, and the same map is refilled on every
	 * click, so each key is overwritten rather than duplicated.
	 */
	private TreeMap<String, String> args;
	private TreeMap<String, String> userInfoArgs;
	private String openuid;
	private final String user_ip = "127.0.0.1";
	private String xy_token = "";
	private String getUserInfopath = "";
	/**
	 * Assigned from outside this class. Every use checks it for null, so leaving it unset only
	 * suppresses notification.
	 */
	public static LoginResultCallback mLoginResultCallback;

	/**
	 * Both debug switches default to true when never written, and platform stays null when absent.
	 */
	private void initArgs() {

		sharedPreferences = getSharedPreferences("login", Context.MODE_PRIVATE);
		isDebugInfoShow = sharedPreferences.getBoolean("isDebugInfoShow", true);
		isDebug = sharedPreferences.getBoolean("isDebug", true);
		openuid = LoginUtils.getPassport(LoginActivity.this);
		platform = sharedPreferences.getString("platform", null);
	}

	/**
	 * 根据环境设置登录和用户信息接口路径
	 * 
	 * @param isDebug
	 */
	private void setArgsOnEnv(boolean isDebug) {
		// The test domain is the default, so the production domain is used only when the "isDebug"
		// preference was written as false.
		String domain = "https://test.passport.example/";

		if (!isDebug) {
			domain = "https://passport.example/";
		}
		loginPath = domain + "?c=account&a=userLogin";
		getUserInfopath = domain + "?c=account&a=userGetInfo";
		StringUtils.printLog(isDebug, "LoginActivity 路径", domain);
	}

	public LoginActivity() {

	}

	private static String getPhoneIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * Saves a session in one commit. openuid and xy_token go under md5-hashed fixed names, and the
	 * account and the md5 of the password go under the md5 of the device id with suffix 1 or 2.
	 */
	public static void writeToPref(Context context, String param, String account, String pwd,String xy_token) {
		sharedPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(StringUtils.md5("openuid"), param);
		editor.putString(StringUtils.md5(getPhoneIMEI(context)) + "1", account);
		editor.putString(StringUtils.md5(getPhoneIMEI(context)) + "2", StringUtils.md5(pwd));
		editor.putString(StringUtils.md5("xy_token"), xy_token);
		editor.commit();
	}

	/**
	 * Request 1000 is the BindActivity launch below. A RESULT_OK from it, or from request 1001,
	 * closes this screen too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if ((requestCode == 1000 || requestCode == 1001) && resultCode == Activity.RESULT_OK) {
			this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// regName is static, so a value set elsewhere survives until this activity is destroyed.
		if(!StringUtils.isEmpty(regName)){

			usernameText.setText(regName);
			passwordText.requestFocus();
			// The keyboard is requested after a 500 ms delay from a timer thread, so the request
			// comes once the window is back in front.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					im.showSoftInput(passwordText, 0);
				}
			}, 500);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtil.getLayoutId(LoginActivity.this, "com_solmera_middleware_activity_login"));

		im = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		initArgs();
		setArgsOnEnv(isDebug);
		initViews();
		if(!StringUtils.isEmpty(LoginUtils.getUserName(getApplicationContext()))){
			usernameText.setText(LoginUtils.getUserName(getApplicationContext()));
			passwordText.requestFocus();
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					im.showSoftInput(passwordText, 0);
				}
			}, 500);
		} else {
			usernameText.requestFocus();
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					InputMethodManager im = (InputMethodManager) getApplicationContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					im.showSoftInput(usernameText, 0);
				}
			}, 500);
		}
		
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel sets the shared flag before notifying, and since it is not success,
				// onKeyUp keeps swallowing back.
				isLoginCallbackFlag = LoginUtils.LOGIN_CANCEL;
				if (mLoginResultCallback != null) {
					mLoginResultCallback.isLogined(isLoginCallbackFlag);
				}
				LoginActivity.this.finish();
			}
		});
		// Read once here. On a successful login it chooses between finishing at once and the
		// phone-binding check.
		isExpired = this.getIntent().getBooleanExtra("expire", false);
		args = new TreeMap<String, String>();
		loginbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in the order network, username, password, and the first failure shows
				// its toast and sends nothing.
				if (HttpUtils.isNetworkAvailable(LoginActivity.this)) {
					tempname = usernameText.getText().toString().trim();
					temppwd = passwordText.getText().toString().trim();

					if (StringUtils.isLegalString(tempname)) {
						account_type = "username";

						if (!StringUtils.isEmpty(account_type)) {

							StringUtils.printLog(isDebugInfoShow, "loginbtn-->账户类型", account_type);
							// The trimmed password must pass isLegalString and be 6 to 12
							// characters long, so "abc12" (5) is rejected before any request.
							if (StringUtils.isLegalString(temppwd) && temppwd.length() <= 12 && temppwd.length() >= 6) {
								// Blocks a second request while one is in flight. loginFailed, the
								// handler's default case and onStop make the button clickable
								// again.
								loginbtn.setClickable(false);
								animView.setVisibility(View.VISIBLE);
								animationDrawable = (AnimationDrawable) animView.getBackground();
								animationDrawable.start();
								args.put("platform", platform);
								args.put("account_type", account_type);
								args.put("login_account", tempname);
								args.put("login_password", StringUtils.md5(temppwd));
								args.put("user_ip", user_ip);
								args.put("time", System.currentTimeMillis() + "");
								new Thread() {
									public void run() {

										String result = HttpUtils.doPost(loginPath, args);
										// Always sent. It carries what 5000 and the parsed object
										// when the body is valid JSON, and otherwise what 0 with a
										// null obj.
										Message msg = Message.obtain(handler);
										try {
											if (result != null) {
												JSONObject jsonObject = new JSONObject(result);
												msg.what = LOGIN_RESULT_CODE;
												msg.obj = jsonObject;
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
										// 无返回或无法解析时obj为空, 由handler按登录失败处理
										msg.sendToTarget();
									};
								}.start();
							} else {

								Toast.makeText(LoginActivity.this, "请输入合法的密码", Toast.LENGTH_SHORT).show();
							}
						}
					} else {

						Toast.makeText(LoginActivity.this, "请输入字母数字下划线组成的用户名", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(LoginActivity.this, "请先链接网络", Toast.LENGTH_SHORT).show();
				}
			}
		});
		registerbtn.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
			}
		});

		forgetpwdTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, GetPwdBackActivity.class);
				String login_account = usernameText.getText().toString().trim();
				intent.putExtra("login_account", login_account);
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// While the shared flag is anything but success, including its initial -100, back is
			// consumed. The on-screen back button is the way to cancel.
			if (isLoginCallbackFlag != LoginUtils.LOGIN_SUCCESS) {
				handled = true;
			} else {
				handled = super.onKeyUp(keyCode, event);
			}
			break;
		}
		default:
			handled = super.onKeyUp(keyCode, event);
			break;
		}

		return handled;
	}

	private void initViews() {
		back = (ImageButton) findViewById(ResourceUtil.getId(LoginActivity.this, "back"));
		usernameText = (EditText) findViewById(ResourceUtil.getId(LoginActivity.this, "username"));
		passwordText = (EditText) findViewById(ResourceUtil.getId(LoginActivity.this, "password"));
		forgetpwdTextView = (TextView) findViewById(ResourceUtil.getId(LoginActivity.this, "forgetpwd"));
		loginbtn = (Button) findViewById(ResourceUtil.getId(LoginActivity.this, "loginbtn"));
		registerbtn = (Button) findViewById(ResourceUtil.getId(LoginActivity.this, "registerbtn"));
		animView = (ImageView) findViewById(ResourceUtil.getId(LoginActivity.this, "animview"));

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Drops replies that arrive after destruction, since onDestroy has nulled the views
			// they touch.
			if (isDestroyed()) {
				return;
			}
			JSONObject jsonObject = (JSONObject) msg.obj;
			StringUtils.printLog(isDebugInfoShow, "登录界面返回的jsonobject", String.valueOf(jsonObject));
			if (jsonObject != null) {
				switch (msg.what) {

				// what 0 is a user-info reply with errcode 0, and those replies carry arg1 2000.
				case 0: {
					if (msg.arg1 == 2000) {
						loginbtn.setClickable(true);
						if (animationDrawable != null && animationDrawable.isRunning()) {
							animationDrawable.stop();
							animView.setVisibility(View.GONE);
							animationDrawable = null;
						}

						try {

							JSONObject jdata = jsonObject.getJSONObject("data");

							// The status is nested under the openuid just returned by login. A
							// missing key ends in loginFailed.
							String safe_cellphone_status = jdata.getJSONObject(openuid).getString("safe_cellphone_status");

							int isBind = Integer.parseInt(safe_cellphone_status);

							// Status 0 opens BindActivity for result 1000 with the current flag.
							// Any other value reports the flag, which is success by now, and
							// finishes.
							if (isBind == 0) {
								Intent intent = new Intent(LoginActivity.this, BindActivity.class);
								intent.putExtra("login_account", tempname);
								intent.putExtra("isLoginCallbackFlag", isLoginCallbackFlag);
								startActivityForResult(intent, 1000);
							} else {
								if (mLoginResultCallback != null) {
									mLoginResultCallback.isLogined(isLoginCallbackFlag);
								}

								LoginActivity.this.finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							loginFailed("读取网络数据错误");
						}

					} else if (msg.arg1 == LEGAL_PASSPORT) {
						Toast.makeText(LoginActivity.this, "无效的用户名", Toast.LENGTH_SHORT).show();
					}
				}
					break;
				// A user-info errcode of 1013 fails the login with the server's msg, or an empty
				// string when it is absent.
				case 1013: {
					isLoginCallbackFlag = LoginUtils.LOGIN_FAILURE;
					if (msg.arg1 == LEGAL_PASSPORT) {
						Intent intent = new Intent(LoginActivity.this, GetPwdBackActivity.class);
						startActivity(intent);
					}
					loginFailed(jsonObject.optString("msg"));
				}
					break;
				case LOGIN_RESULT_CODE: {

					try {
						int errcode = jsonObject.getInt("errcode");
						if (errcode == 0) {
							// Success is recorded before the follow-up request, so back is allowed
							// from here on even though binding is still unchecked.
							isLoginCallbackFlag = LoginUtils.LOGIN_SUCCESS;
							JSONObject jsonObject2 = jsonObject.getJSONObject("data");
							openuid = jsonObject2.getString("openuid");
							xy_token  = jsonObject2.getString("xy_token");
							// Credentials are saved before the expire check, so both branches keep
							// the session. The expired branch finishes without calling
							// mLoginResultCallback.
							writeToPref(getApplicationContext(), openuid, tempname, temppwd,xy_token);
							// 如果接入过期,结束登录
							if (isExpired) {
								if (animationDrawable != null && animationDrawable.isRunning()) {
									animationDrawable.stop();
									animView.setVisibility(View.GONE);
									animationDrawable = null;
								}
								LoginActivity.this.finish();
							} else {
								userInfoArgs = new TreeMap<String, String>();
								userInfoArgs.put("platform", platform);
								userInfoArgs.put("openuid", openuid);
								userInfoArgs.put("fields", "safe_cellphone_status");
								userInfoArgs.put("user_ip", user_ip);
								userInfoArgs.put("time", System.currentTimeMillis() + "");
								userInfoArgs.put("xy_token", xy_token);
								new Thread() {

									@Override
									public void run() {
										String result = HttpUtils.doPost(getUserInfopath, userInfoArgs);
										try {
											if (result != null) {
												JSONObject jsonObject = new JSONObject(result);
												Message message = Message.obtain(handler);
												// The errcode string becomes msg.what, sending 0 and
												// 1013 to their cases and any other value to
												// default.
												message.what = Integer.parseInt(jsonObject.getString("errcode"));
												message.arg1 = 2000;
												message.obj = jsonObject;
												message.sendToTarget();
											} else {
												// No body, or bad JSON, sends an empty message whose
												// null obj takes the network-error path.
												Message.obtain(handler).sendToTarget();
											}
										} catch (JSONException e) {
											e.printStackTrace();
											Message.obtain(handler).sendToTarget();
										}
									}

								}.start();
							}

						} else {
							loginFailed(jsonObject.getString("msg"));
						}
					} catch (Exception e) {
						e.printStackTrace();
						loginFailed("读取网络数据错误");
					}
				}
					break;

				// Other user-info errcodes mark failure and toast the server msg, but unlike
				// loginFailed they do not notify mLoginResultCallback.
				default:
					isLoginCallbackFlag = LoginUtils.LOGIN_FAILURE;
					loginbtn.setClickable(true);
					if (animationDrawable != null && animationDrawable.isRunning()) {
						animationDrawable.stop();
						animView.setVisibility(View.GONE);
						animationDrawable = null;
					}
					try {
						Toast.makeText(LoginActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT)
								.show();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
				}
			} else {
				loginFailed("网络请求错误");
			}

		}
	};

	/**
	 * 登录失败: 停止加载动画, 恢复登录按钮, 回调失败并提示
	 */
	private void loginFailed(String message) {
		// The flag is set first, so the callback receives the failure code and back stays blocked.
		isLoginCallbackFlag = LoginUtils.LOGIN_FAILURE;
		loginbtn.setClickable(true);
		if (animationDrawable != null && animationDrawable.isRunning()) {
			animationDrawable.stop();
			animView.setVisibility(View.GONE);
			animationDrawable = null;
		}
		if (mLoginResultCallback != null) {
			mLoginResultCallback.isLogined(isLoginCallbackFlag);
		}
		Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen mid-request resets the button and hides the animation. A reply that
		// arrives later is still handled.
		loginbtn.setClickable(true);
		if (animationDrawable != null && (animationDrawable.isRunning() || animView.getVisibility() == View.VISIBLE)) {
			animationDrawable.stop();
			animView.setVisibility(View.GONE);
			animationDrawable = null;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		usernameText = null;
		passwordText = null;

		if (forgetpwdTextView != null) {
			forgetpwdTextView.setOnClickListener(null);
			forgetpwdTextView = null;
		}
		if (loginbtn != null) {
			loginbtn.setOnClickListener(null);
			loginbtn = null;
		}

		if (registerbtn != null) {
			registerbtn.setOnClickListener(null);
			registerbtn = null;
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

		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}

		// Clearing the static regName keeps a later instance from pre-filling a stale name.
		regName = null;
		account_type = null;
		tempname = null;
		temppwd = null;
		args = null;

	}

}
