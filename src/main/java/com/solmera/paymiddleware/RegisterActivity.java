/*
 * Registers a new account in two network round trips. The finish button checks the prefilled
 * random name and a 6–12 character password, then posts the name to the account-check endpoint on
 * a background thread. The handler treats errcode 0 with no arg1 marker as "name accepted" and
 * posts the registration itself with the MD5 of the password. That second reply carries arg1
 * REGISTER_SUCCESS_CODE, so errcode 0 then closes the screen. tempname, temppwd and reg_type are
 * captured on click and reused by the handler. The button stays disabled, and the spinner runs,
 * until some reply reaches the handler.
 */
package com.solmera.paymiddleware;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.solmera.paymiddleware.utils.ResourceUtil;
import com.solmera.paymiddleware.utils.StringUtils;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册Activity
 * 
 */

public class RegisterActivity extends Activity {
	/**
	 * 注册时后台返回的信息数据标识
	 */
	private static final int REGISTER_SUCCESS_CODE = 1111;
	/**
	 * 登录名
	 */
	private String tempname;// 登录名称
	/**
	 * 密码
	 */
	private String temppwd;// 密码
	/**
	 * 注册界面的返回按钮
	 */
	private ImageButton backImgBtn;
	/**
	 * 注册界面中的输入用户名和密码框
	 */
	private EditText usernameText, passwordText;
	/**
	 * 注册界面中的服务条款
	 */
	private TextView textlabel2;
	/**
	 * 是否是 <strong>遵循</strong> 服务条款
	 */
	private boolean flag = true, isAgree = true;
	/**
	 * 是否是 <strong>遵循</strong> 服务条款 及 遵循按钮
	 */
	private ImageButton agreeImgBtn;

	/**
	 * Made unclickable when a check request starts and made clickable again in every handler
	 * branch except the one that starts the registration request.
	 */
	private Button registerfinishbtn;

	/**
	 * Taken from animView's background on each valid click and set to null once stopped, so it is
	 * null whenever no request is in flight.
	 */
	private AnimationDrawable animationDrawable;
	/**
	 * 平台标识及注册账户的类型
	 */
	private String platform = "", reg_type = "";
	/**
	 * 发起注册请求的设备ip地址
	 */
	private String user_ip = "127.0.0.1";

	/**
	 * Registration parameters, filled only in the handler after the account check returns errcode
	 * 0; the map is reused, so each attempt overwrites the same keys.
	 */
	private TreeMap<String, String> args;

	private ImageView animView;
	/**
	 * 檢查名稱是否存在时提交的参数
	 */
	private TreeMap<String, String> checkArgs;

	/**
	 * Empty until setArgsOnEnv runs in onCreate.
	 */
	private String registerPath = "", checkAccountExistPath = "";

	private SharedPreferences sharedPreferences;
	/**
	 * 是否是调试环境及是否显示调试信息
	 */
	private boolean isDebug, isDebugInfoShow;

	/**
	 * Prefix for the terms label text; defaults to "示例" when "companyname" was never stored.
	 */
	private String clauseName = "";

	private void initArgs() {
		// All settings come from the "login" preferences; both debug flags default to true, so an
		// empty store means the test domain and logging on, while platform defaults to null.
		sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
		isDebugInfoShow = sharedPreferences
				.getBoolean("isDebugInfoShow", true);
		isDebug = sharedPreferences.getBoolean("isDebug", true);
		platform = sharedPreferences.getString("platform", null);
		clauseName = sharedPreferences.getString("companyname", "示例");
	}

	/**
	 * 根据调试的环境设置接口请求的路径
	 * 
	 * @param isDebug
	 */
	private void setArgsOnEnv(boolean isDebug) {
		String domain = "https://test.passport.example/";
		if (!isDebug) {
			domain = "https://passport.example/";
		}
		registerPath = domain + "?c=account&a=userRegister";
		checkAccountExistPath = domain + "?c=account&a=userCheckAccount";
		StringUtils.printLog(isDebugInfoShow, "RegisterActivity 路径", domain);
	}

	/**
	 * 随机产生注册名称
	 */
	private String randomUserName() {
		// Seeded with the current time in milliseconds; nextInt(9) yields digits 0–8, so a result
		// looks like "xy_3051872".
		Random random = new Random(System.currentTimeMillis());
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 7; i++) {
			sb.append(random.nextInt(9));
		}
		StringBuilder builder = new StringBuilder();
		builder.append("xy_").append(sb.toString());
		return builder.toString();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtil
				.getLayoutId(this, "com_solmera_middleware_activity_register"));
		// Order matters: initArgs supplies isDebug and isDebugInfoShow to setArgsOnEnv and
		// clauseName to initViews, and the views must exist before listeners are attached below.
		initArgs();
		setArgsOnEnv(isDebug);
		initViews();
		// Created once per activity and refilled on every attempt rather than rebuilt.
		args = new TreeMap<String, String>();
		checkArgs = new TreeMap<String, String>();
		/**
		 * 返回按钮的监听事件
		 */
		backImgBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		/**
		 *注册面板上完成按钮的点击
		 */
		registerfinishbtn
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Checks run in a fixed order (network, terms agreement, name, password)
						// and only the first failure is shown as a toast.
						if (HttpUtils.isNetworkAvailable(RegisterActivity.this)) {
							tempname = usernameText.getText().toString().trim();// 注册名称
							temppwd = passwordText.getText().toString().trim();// 密码
							
							if (isAgree) {
								
								if (StringUtils.isLegalString(tempname)) {
									// reg_type is always "username" here, so the emptiness check
									// that follows always passes.
									reg_type = "username";
									if (!StringUtils.isEmpty(reg_type)) {
										StringUtils.printLog(isDebugInfoShow,
												"注册账户的类型", reg_type);
										// Length is measured after trimming, so "abc12" (5) is
										// rejected and "abc123" (6) is accepted, provided
										// isLegalString also accepts it.
										if (StringUtils.isLegalString(temppwd)
												&& temppwd.length() <= 12
												&& temppwd.length() >= 6) {
											// Blocks a second submission while the request is in
											// flight; the handler restores clickability.
											registerfinishbtn
													.setClickable(false);
											animView
													.setVisibility(View.VISIBLE);
											animationDrawable = (AnimationDrawable) animView
													.getBackground();
											animationDrawable.start();
											checkArgs.put("platform", platform);
											checkArgs.put("account_type",
													reg_type);
											checkArgs.put("login_account",
													tempname);
											checkArgs.put(
													"time",
													System.currentTimeMillis() + "");
											// Network work runs off the main thread; results reach
											// the UI only through handler messages.
											new Thread() {
												public void run() {
													String result = HttpUtils
															.doPost(
																	checkAccountExistPath,
																	checkArgs);
													JSONObject jsonObject;
													try {
														jsonObject = new JSONObject(
																result);
														Message msg = Message
																.obtain(handler);
														// Server errcode becomes msg.what; a null or
														// unparsable body or a non-numeric errcode falls
														// into the catch below.
														msg.what = Integer
																.parseInt(jsonObject
																		.getString("errcode"));
														msg.obj = jsonObject;
														msg.sendToTarget();
													} catch (Exception e) {
														e.printStackTrace();
														// An empty message has obj null, which the handler
														// treats as a network error and uses to reset the
														// button and animation.
														Message.obtain(handler).sendToTarget();
													}

												};
											}.start();
										} else {
											Toast.makeText(
													RegisterActivity.this,
													"请输入合法的密码",
													Toast.LENGTH_SHORT).show();
										}

									}
								} else {
									Toast.makeText(RegisterActivity.this,
											"无效的用户名", Toast.LENGTH_SHORT)
											.show();
								}
							} else {
								Toast.makeText(RegisterActivity.this,
										"请先同意示例条款", Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(RegisterActivity.this, "请先连接网络",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		/**
		 * 服务条款按钮的事件处理
		 */
		textlabel2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(RegisterActivity.this,
						SolmeraClauseActivity.class);
				startActivity(intent);
			}
		});
		// Each tap flips the agreement and swaps the drawable; because flag and isAgree both start
		// true and change together, isAgree equals flag after every tap.
		agreeImgBtn.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				/**
				 * 改变服务条款的按钮的显示状态
				 */
				if (flag) {
					agreeImgBtn
							.setBackgroundResource(ResourceUtil
									.getDrawableId(RegisterActivity.this,
											"com_solmera_middleware_isread_bg"));
					/**
					 * 用户不同意服务条款
					 */
					isAgree = false;
				} else {
					/**
					 * 用户同意服务条款
					 */
					isAgree = true;
					agreeImgBtn
							.setBackgroundResource(ResourceUtil
									.getDrawableId(
											RegisterActivity.this,
											"com_solmera_middleware_isread_bg_pressed"));// 已阅读
				}
				flag = !flag;
			}
		});
	}

	/**
	 * 接收注册是否成功的返回消息<br>
	 * 
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Replies can arrive after the screen is closed, so they are dropped once the activity
			// is destroyed.
			if (isDestroyed()) {
				return;
			}
			// obj is null only when the request or its parsing failed, which selects the error
			// branch at the end.
			JSONObject jsonObject = (JSONObject) msg.obj;
			if (jsonObject != null) {
				switch (msg.what) {
				// 请求成功标识
				case 0:
					// Only the registration thread sets arg1, so errcode 0 with the marker means
					// the account was created, while errcode 0 without it means the name check
					// passed.
					if (msg.arg1 == REGISTER_SUCCESS_CODE) {
						StringUtils.printLog(isDebugInfoShow, "注册陈功返回的信息",
								jsonObject.toString());
						registerfinishbtn.setClickable(true);
						if (animationDrawable.isRunning()) {
							animationDrawable.stop();
							animView
									.setVisibility(View.GONE);
							animationDrawable = null;
						}
						// Registration succeeded, so the screen closes and returns to whatever
						// started it.
						finish();
					} else {
						/**
						 * 账户检查通过后,提交注册请求
						 */
						LoginActivity.regName = tempname;

						// Reuses the name and password captured at click time; the password is
						// sent only as its MD5 hash and user_ip is the fixed loopback value.
						args.put("platform", platform);
						args.put("reg_type", reg_type);
						args.put("reg_account", tempname);
						args.put("reg_password", StringUtils.md5(temppwd));
						args.put("user_ip", user_ip);
						args.put("time", System.currentTimeMillis() + "");

						new Thread() {
							public void run() {
								String result = HttpUtils.doPost(
										registerPath, args);
								JSONObject jsonObject;
								// The message is obtained before the request, so every path sends
								// exactly one; an empty result leaves obj null and triggers the
								// error branch.
								Message m = Message.obtain(handler);
								if (!StringUtils.isEmpty(result)) {
									try {
										jsonObject = new JSONObject(result);
										m.what = Integer.parseInt(jsonObject
												.getString("errcode"));
										m.obj = jsonObject;
										// Marks this reply as the registration response so the
										// errcode 0 case finishes instead of registering again.
										m.arg1 = REGISTER_SUCCESS_CODE;
										m.sendToTarget();
									} catch (JSONException e) {
										e.printStackTrace();
										m.sendToTarget();
									}
								} else {
									m.sendToTarget();
								}
							}

						}.start();
					}
					break;
				// The 1013 and default branches do the same work: restore the button, hide the
				// animation and toast the server's "msg" text, which is only logged if missing.
				case 1013:
					registerfinishbtn.setClickable(true);
					if (animationDrawable.isRunning()) {
						animationDrawable.stop();
						animView
								.setVisibility(View.GONE);
						animationDrawable = null;
					}
					try {
						Toast.makeText(RegisterActivity.this,
								jsonObject.getString("msg"), Toast.LENGTH_SHORT)
								.show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					registerfinishbtn.setClickable(true);
					if (animationDrawable.isRunning()) {
						animationDrawable.stop();
						animView
								.setVisibility(View.GONE);
						animationDrawable = null;
					}
					try {
						Toast.makeText(RegisterActivity.this,
								jsonObject.getString("msg"), Toast.LENGTH_SHORT)
								.show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
			} else {
				registerfinishbtn.setClickable(true);
				// Guarded for null because the animation may already have been cleared.
				if (animationDrawable != null && animationDrawable.isRunning()) {
					animationDrawable.stop();
					animView.setVisibility(View.GONE);
					animationDrawable = null;
				}
				Toast.makeText(RegisterActivity.this, "网络请求错误",
						Toast.LENGTH_SHORT).show();

			}
		}

	};

	@Override
	protected void onDestroy() {
		// Releases views and listeners; removeCallbacksAndMessages(null) drops queued replies, and
		// any a running thread posts later are ignored by the isDestroyed check.
		super.onDestroy();
		reg_type = null;
		user_ip = null;
		args = null;
		agreeImgBtn = null;
		usernameText = null;
		passwordText = null;
		if (backImgBtn != null) {
			backImgBtn.setOnClickListener(null);
			backImgBtn = null;
		}
		if (textlabel2 != null) {
			textlabel2.setOnClickListener(null);
			textlabel2 = null;
		}

		if (registerfinishbtn != null) {
			registerfinishbtn.setOnClickListener(null);
			registerfinishbtn = null;
		}
		if (agreeImgBtn != null) {
			agreeImgBtn.setOnClickListener(null);
			agreeImgBtn = null;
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
	}

	private void initViews() {
		/**
		 * 返回按钮
		 */
		backImgBtn = (ImageButton) findViewById(ResourceUtil.getId(this, "back"));
		/**
		 * 是否同意服务条款的选择按钮
		 */
		agreeImgBtn = (ImageButton) findViewById(ResourceUtil.getId(this, "isread"));
		/**
		 * 服务条款
		 */
		textlabel2 = (TextView) findViewById(ResourceUtil.getId(this, "textlabel2"));
		// Label reads clauseName followed by "服务条款", e.g. "示例服务条款" with the default.
		textlabel2.setText(clauseName + "服务条款");
		/**
		 * 设置注册的输入用户名和密码框
		 */
		usernameText = (EditText) findViewById(ResourceUtil.getId(this, "username"));
		// Prefilled so the user can register without typing a name; only the password needs input.
		usernameText.setText(randomUserName());
		passwordText = (EditText) findViewById(ResourceUtil.getId(this, "password"));
		/**
		 * 自动弹出软键盘
		 */
		// 获取焦点
		passwordText.requestFocus();
		/**
		 * 调用系统间隔500毫秒自动弹出软键盘
		 */
		final Timer timer = new Timer();
		// Shows the keyboard for the focused password field after a 500 ms delay; run executes on
		// the Timer's own thread, and cancel ends that thread after the single run.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				InputMethodManager im = (InputMethodManager) getApplicationContext()
						.getSystemService(INPUT_METHOD_SERVICE);
				im.showSoftInput(passwordText, 0);
				timer.cancel();
			}

		}, 500);
		registerfinishbtn = (Button) findViewById(ResourceUtil.getId(this,
				"registerfinishbtn"));
		animView = (ImageView) findViewById(ResourceUtil.getId(this, "animview"));
	}

}
