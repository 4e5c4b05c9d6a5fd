/*
 * Binds a phone number to the signed-in account in two server steps: first requesting an SMS code,
 * then submitting that code with the number. Both requests run on plain background threads and
 * return the raw response string to the main-thread handler, tagged with Message.what 100000 for
 * the code request or 200000 for the bind. There the JSON errcode decides what the UI does. Setup
 * order matters: initArgs reads preferences before setArgsOnEnv picks test or live addresses from
 * isDebug. On a successful bind the static callback receives the flag from the Intent and the
 * screen finishes with RESULT_OK, which lets the caller close as well.
 */
package com.solmera.paymiddleware;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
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
import com.mitero.lolxy.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过短信验证码绑定手机
 */
public class BindVerifyActivity extends Activity {

    private EditText phoneEditText;
    private EditText smscodeEditText;
    private Button submitbtn;
    private Button codeButton;
    private ImageButton back;
    private TextView usernameText;
    private InputMethodManager im;
    private AnimationDrawable animationDrawable;
    private ImageView animView;
    /**
     * Seconds shown on the code button; CountdownTask decrements it once a second and restores 45
     * when it reaches 1.
     */
    private int countdown = 45;//获取验证码间隔时间
    /**
     * Filled in by setArgsOnEnv; both paths stay empty strings until it runs.
     */
    private String getSmsCodePath = "";//获取短信验证码路径
    private String userBindBySMSPath = "";//绑定手机路径
    /**
     * Read from preferences in initArgs; sent with both requests and folded into the code-request
     * signature.
     */
    private String platform = "";//特殊标识
    /**
     * Passport obtained from LoginUtils, sent as openuid in the bind request.
     */
    private String openuid;//特殊标识
    private TimerTask task;
    private Timer timer;
    private SharedPreferences sharedPreferences;
    /**
     * A TreeMap, so the bind parameters are kept and iterated in key order; it is rebuilt on every
     * submit.
     */
    private TreeMap<String, String> bindargs;
    /**
     * Created once in onCreate and reused by every code request, each of which overwrites the same
     * three keys.
     */
    private Map<String, String> smsargs;
    private String phonenum;
    private final String user_ip = "127.0.0.1";
    private boolean isDebugInfoShow;//打印值的
    /**
     * Defaults to true when the preference is absent, so without it requests go to the test
     * prefix.
     */
    private boolean isDebug;//是否是测试 测试true，线上false
    private String login_account;
    /**
     * Left at -100 unless the Intent carries isLoginCallbackFlag; reported on back and after a
     * successful bind.
     */
    private int isLoginCallbackFlag = -100;
    public static LoginResultCallback mLoginResultCallback;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getLayoutId(this, "com_solmera_middleware_activity_bindverify"));
        im = (InputMethodManager) getApplicationContext().getSystemService(
                INPUT_METHOD_SERVICE);
        // initArgs must run first: setArgsOnEnv depends on the isDebug value it loads, and
        // initStrings may then override the login_account it set.
        initArgs();
        setArgsOnEnv(isDebug);
        initViews();
        initStrings(getIntent());
        // Shows the name from LoginUtils, or from the Intent extra when one was passed.
        if(!StringUtils.isEmpty(login_account)){
        	usernameText.setText(login_account);
        }
        smsargs = new HashMap<String, String>();

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mLoginResultCallback != null) {
                    mLoginResultCallback.isLogined(isLoginCallbackFlag);
                }
                BindVerifyActivity.this.setResult(RESULT_OK);
                finish();
            }
        });

        codeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (HttpUtils.isNetworkAvailable(BindVerifyActivity.this)) {
                    phonenum = phoneEditText.getText().toString().trim();
                    // Both checks must pass; checkPhone adds the prefix rule, so 13812345678
                    // passes while 16012345678 is rejected.
                    if (!StringUtils.isPhoneNumber(phonenum) || !checkPhone(phonenum)) {
                        Toast.makeText(BindVerifyActivity.this,
                                "请输入11位合法手机号", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The button stays disabled until CountdownTask finishes its run.
                    codeButton.setClickable(false);
                    codeButton
                            .setBackgroundResource(R.drawable.com_solmera_middleware_getcode_bg);
                    smscodeEditText.setText("");

                    smsargs.put("phone", phonenum);
                    smsargs.put("platform", platform);
                    // The sig is the md5 of a fixed prefix joined with platform and number by
                    // underscores, so it differs for each number.
                    smsargs.put("sig", StringUtils.md5("YOUR_SIG_PREFIX_" + platform + "_" + phonenum));
                    // Each request creates a new Timer and stores it in the field; the countdown
                    // starts at once and ticks every second.
                    timer = new Timer();
                    task = new CountdownTask();
                    timer.schedule(task, 0, 1000);
                    // The network call runs off the main thread; its result, possibly null, comes
                    // back through a Message for handleMessage to interpret.
                    new Thread() {
                        @Override
                        public void run() {
                            StringUtils.printLog(isDebugInfoShow, "验证码地址", getSmsCodePath);
                            String result = HttpUtils.doSmsCodeRequest(getSmsCodePath, smsargs);
                            // 创建Message 并为Message分配任务
                            Message message = Message.obtain(handler);
                            // 100000 marks a code-request reply in handleMessage.
                            message.what = 100000;
                            message.obj = result;
                            message.sendToTarget();
                        }
                    }.start();
                } else {
                    Toast
                            .makeText(BindVerifyActivity.this,
                                    "请先链接网络",
                                    Toast.LENGTH_SHORT).show();
                }

            }
        });

        submitbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String smscodeString = smscodeEditText.getText().toString().trim();
                // An empty code field makes the submit tap a silent no-op.
                if (StringUtils.isEmpty(smscodeString)) {
                    return;
                }
                if (HttpUtils.isNetworkAvailable(BindVerifyActivity.this)) {
                    phonenum = phoneEditText.getText().toString().trim();
                    // Unlike the code request, submit applies only StringUtils.isPhoneNumber, not
                    // checkPhone.
                    if (!StringUtils.isPhoneNumber(phonenum)) {
                        Toast.makeText(BindVerifyActivity.this,
                                "请输入11位手机号", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Submit stays disabled and the loading animation runs until handleMessage
                    // receives the 200000 reply, a null result or unparsable JSON.
                    submitbtn.setClickable(false);
                    animView.setVisibility(View.VISIBLE);
                    animationDrawable = (AnimationDrawable) animView
                            .getBackground();
                    animationDrawable.start();
                    bindargs = new TreeMap<String, String>();
                    bindargs.put("platform", platform);
                    bindargs.put("openuid", openuid);
                    JSONObject object = new JSONObject();
                    try {
                        object.put("safe_cellphone", phonenum);
                        object.put("safe_cellphone_status", "1");
                        // update_fields is the JSON holding safe_cellphone and
                        // safe_cellphone_status "1", Base64-encoded with DEFAULT flags, which can
                        // add line breaks. It is then URL-encoded, so +, /, = and any newline are
                        // percent-escaped in the request.
                        bindargs.put("update_fields", URLEncoder.encode(Base64.encodeToString(object.toString().getBytes(), Base64.DEFAULT), "UTF-8"));
                        System.err.println("update_fields-->" + URLEncoder.encode(Base64.encodeToString(object.toString().getBytes(), Base64.DEFAULT), "UTF-8"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    bindargs.put("user_ip", user_ip);
                    // Current time in milliseconds, as a decimal string.
                    bindargs.put("time", System.currentTimeMillis() + "");
                    sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
                    // The token is stored under the md5 of its key name, so the lookup hashes the
                    // key the same way; a missing entry yields null.
                    String xy_token = sharedPreferences.getString(StringUtils.md5("xy_token"), null);
                    try {
                        bindargs.put("xy_token", URLEncoder.encode(xy_token, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                    bindargs.put("phone", phonenum);
                    bindargs.put("xcode", smscodeString);
                    StringUtils.printLog(isDebugInfoShow, "验证码", smscodeString);
                    // 日志中不输出令牌
                    TreeMap<String, String> loggedArgs = new TreeMap<String, String>(bindargs);
                    loggedArgs.remove("xy_token");
                    StringUtils.printLog(isDebugInfoShow, "设置密保提交的参数", loggedArgs.toString());
                    new Thread() {
                        @Override
                        public void run() {
                            String result = HttpUtils.doSmsCodeRequest(userBindBySMSPath, bindargs);
                            // 创建Message 并为Message分配任务
                            Message message = Message.obtain(handler);
                            // 200000 marks a bind reply in handleMessage.
                            message.what = 200000;
                            message.obj = result;
                            message.sendToTarget();
                        }
                    }.start();
                } else {
                    Toast
                            .makeText(BindVerifyActivity.this,
                                    "请先链接网络",
                                    Toast.LENGTH_SHORT).show();
                }

            }
        });


    }

    /**
     * Accepts exactly 11 digits: a 1, then 3, 4, 5, 7 or 8, then nine more digits. matches()
     * requires the whole string to fit.
     */
    public boolean checkPhone(String phone) {
        Pattern pattern = Pattern.compile("^1(3|4|5|7|8)\\d{9}$");
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
    }

    /**
     * When the login preferences lack these entries, platform is null and both debug flags are
     * true.
     */
    private void initArgs() {
        sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
        isDebugInfoShow = sharedPreferences.getBoolean("isDebugInfoShow", true);
        isDebug = sharedPreferences.getBoolean("isDebug", true);
        openuid = LoginUtils.getPassport(this);
        platform = sharedPreferences.getString("platform", null);

        login_account = LoginUtils.getUserName(this);
    }

    /**
     * The extra replaces login_account only when present, so without it the name loaded by
     * initArgs is kept.
     */
    private void initStrings(Intent data) {
    	if (data.hasExtra("login_account")) {
    		login_account = data.getStringExtra("login_account");
    	}
    	isLoginCallbackFlag = data.getIntExtra("isLoginCallbackFlag",
                isLoginCallbackFlag);
    }

    /**
     * The parameter shadows the field; both environments share the same query strings and differ
     * only in the host prefix.
     */
    private void setArgsOnEnv(boolean isDebug) {
        String prefix = "https://test.passport.example/";
        if (!isDebug) {
            prefix = "https://passport.example/";
        }
        userBindBySMSPath = prefix + "?c=account&a=userBindBySMS";
        getSmsCodePath = prefix + "?c=account&a=sendSMSCode";
        StringUtils.printLog(isDebugInfoShow, "BindVerifyActivity 路径", prefix);
    }

    /**
     * Runs on the Timer thread but posts each tick to codeButton, so text and clickability change
     * on the main thread.
     */
    class CountdownTask extends TimerTask {

        @Override
        public void run() {
            codeButton.post(new Runnable() {
                @Override
                public void run() {
                    // Shows the value, then decrements it: from 45 the button reads 45秒 down to
                    // 2秒. At that tick countdown becomes 1, so the same run restores the prompt
                    // text, re-enables the button, resets to 45 and cancels the timer.
                    codeButton.setText(countdown-- + "秒");
                    if (countdown == 1) {
                        codeButton.setText("获取验证码");
                        codeButton.setClickable(true);
                        codeButton
                                .setBackgroundResource(R.drawable.com_solmera_middleware_getcode_bg_pressed);
                        countdown = 45;
                        timer.cancel();
                    }
                }
            });

        }
    }

    /**
     * Created as a field during construction on the main thread, so the worker threads' messages
     * are handled there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Replies arriving after destruction are dropped, because onDestroy has already
            // cleared the views and fields they would touch.
            if (isDestroyed()) {
                return;
            }
            String result = (String) msg.obj;
            // A null result means no response was read; the else branch re-enables submit, stops
            // the loader and shows a network error.
            if (result != null) {
                try {
                    JSONObject obj = new JSONObject(result);
                    switch (msg.what) {
                        case 100000:
                            StringUtils.printLog(isDebugInfoShow,
                                    "获得的短信验证码", obj.toString());
                            // For a code request only a nonzero errcode is shown, as a toast of
                            // msg; the countdown keeps running either way.
                            if (obj.getInt("errcode") != 0) {
                                Toast.makeText(BindVerifyActivity.this, obj.getString("msg"), Toast.LENGTH_SHORT)
                                        .show();
                            }
                            break;
                        case 200000:
                            StringUtils.printLog(isDebugInfoShow,
                                    "设置密保成功的返回值", obj.toString());
                            // -1 stays when errcode is missing or not numeric, which leads to the
                            // generic error branch below.
                            int errCode = -1;
                            try {
                                errCode = Integer.parseInt(obj
                                        .getString("errcode"));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Success stops the loader, reports the flag to the callback and
                            // finishes with RESULT_OK, which BindActivity treats as completion.
                            if (errCode == 0) {
                                submitbtn.setClickable(true);
                                if (animationDrawable.isRunning()) {
                                    animationDrawable.stop();
                                    animView.setVisibility(View.GONE);
                                    animationDrawable = null;
                                }
                                if (mLoginResultCallback != null) {
                                    mLoginResultCallback.isLogined(isLoginCallbackFlag);
                                }
                                BindVerifyActivity.this.setResult(RESULT_OK);
                                finish();
                            }else if(errCode == 2004){
                                submitbtn.setClickable(true);
                                if (animationDrawable.isRunning()) {
                                    animationDrawable.stop();
                                    animView.setVisibility(View.GONE);
                                    animationDrawable = null;
                                }
                                Toast.makeText(BindVerifyActivity.this, "帐号过期,请重新登录", Toast.LENGTH_SHORT)
                                        .show();
                                Intent intent = new Intent(BindVerifyActivity.this, LoginActivity.class);
                                intent.putExtra("expire", true);
                                BindVerifyActivity.this.startActivity(intent);
                            } else {
                                try {
                                    submitbtn.setClickable(true);
                                    if (animationDrawable.isRunning()) {
                                        animationDrawable.stop();
                                        animView.setVisibility(View.GONE);
                                        animationDrawable = null;
                                    }
                                    Toast.makeText(BindVerifyActivity.this, obj.getString("msg"), Toast.LENGTH_SHORT)
                                            .show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;

                        default:
                            codeButton
                                    .setBackgroundResource(R.drawable.com_solmera_middleware_getcode_bg_pressed);
                            codeButton.setClickable(true);
                            submitbtn.setClickable(true);
                            if (animationDrawable != null
                                    && animationDrawable.isRunning()) {
                                animationDrawable.stop();
                                animView.setVisibility(View.GONE);
                                animationDrawable = null;
                            }
                            try {
                                Toast.makeText(BindVerifyActivity.this,
                                        obj.getString("msg"),
                                        Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    submitbtn.setClickable(true);
                    if (animationDrawable != null && animationDrawable.isRunning()) {
                        animationDrawable.stop();
                        animView.setVisibility(View.GONE);
                        animationDrawable = null;
                    }
                }
            } else {
                submitbtn.setClickable(true);
                if (animationDrawable != null && animationDrawable.isRunning()) {
                    animationDrawable.stop();
                    animView.setVisibility(View.GONE);
                    animationDrawable = null;
                }
                Toast
                        .makeText(BindVerifyActivity.this,
                                "读取网络数据错误",
                                Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Releases listeners, the countdown timer, the loader and queued handler messages, so no
        // later tick or reply touches the cleared views.
        super.onDestroy();
        if (back != null) {
            back.setOnClickListener(null);
            back = null;
        }
        if (submitbtn != null) {
            submitbtn.setOnClickListener(null);
            submitbtn = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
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
            // Passing null removes every queued callback and message; isDestroyed covers any that
            // arrive after this.
            handler.removeCallbacksAndMessages(null);
        }
        if (codeButton != null) {
            codeButton.setOnClickListener(null);
            codeButton = null;
        }
        usernameText = null;
        phoneEditText = null;
        smscodeEditText = null;
        task = null;
        timer = null;
        phonenum = null;
        countdown = 0;
        getSmsCodePath = null;
        openuid = null;
        smsargs = null;
        bindargs = null;
    }

    /**
     * Each view is found by its id name through ResourceUtil.
     */
    private void initViews() {
        back = (ImageButton) findViewById(ResourceUtil.getId(this, "back"));
        submitbtn = (Button) findViewById(ResourceUtil.getId(this, "submitbtn"));
        codeButton = (Button) findViewById(ResourceUtil.getId(this, "code"));
        usernameText = (TextView) findViewById(ResourceUtil.getId(this, "username"));
        phoneEditText = (EditText) findViewById(ResourceUtil.getId(this, "phone"));
        phoneEditText.requestFocus();
        // A local Timer, separate from the countdown field, shows the soft keyboard for the phone
        // field after 500 ms.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                im.showSoftInput(phoneEditText, 0);

            }
        }, 500);
        smscodeEditText = (EditText) findViewById(ResourceUtil.getId(this, "smscode"));
        animView = (ImageView) findViewById(ResourceUtil.getId(this, "animview"));
    }

}
