/*
 * Static helpers that keep login state in the private "login" preferences file, where
 * AppEnv.initEnv also writes the debug flags, platform and company name. The openuid, token and
 * order number are stored under the MD5 hash of their key names, and the login name under the MD5
 * of the device id with "1" appended. The platform is stored under its plain name. doIsBindRequest
 * reads these values and posts them to the passport service to learn whether a phone is bound. The
 * jump methods hand one result callback to the static fields of the three login screens before
 * starting one of them.
 */
package com.solmera.paymiddleware.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.solmera.paymiddleware.BindActivity;
import com.solmera.paymiddleware.BindVerifyActivity;
import com.solmera.paymiddleware.LoginActivity;
import com.solmera.paymiddleware.LoginResultCallback;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录工具类
 * @ClassName LoginUtils
 */
public class LoginUtils {
    
    /**
     * 登录成功
     */
    public static final int LOGIN_SUCCESS = 6000;
    /**
     * 登录失败
     */
    public static final int LOGIN_FAILURE = 7000;
    /**
     * 登录取消
     */
    public static final int LOGIN_CANCEL = 8000;
    
    /**
     * Shared by every method, but each one assigns it to the same "login" file before reading, so
     * no call depends on an earlier call having set it.
     */
    private static SharedPreferences sharedPreferences;
    
    private LoginUtils() {
        // ignore
    }
    
    /**
     * 执行是否绑定手机请求
     * @param context
     * @return 0为未绑定, 1为已绑定
     */
    public static int doIsBindRequest(Context context) {
        // Returned unchanged when the response is empty, the JSON cannot be parsed, or errcode is
        // neither 2004 nor 0.
        int state = -1000;
        String url = null;
        
        // Both flags default to true when initEnv has never run, so an app that skips setup uses
        // the test address and prints logs.
        sharedPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        boolean isDebugInfoShow = sharedPreferences.getBoolean("isDebugInfoShow", true);
        boolean isDebug = sharedPreferences.getBoolean("isDebug", true);
        // Null if nothing has been stored under these hashed keys; the nulls are then put into the
        // request map as they are.
        String token = sharedPreferences.getString(StringUtils.md5("xy_token"), null);
        String openuid = sharedPreferences.getString(StringUtils.md5("openuid"), null);
        String platform = sharedPreferences.getString("platform", null);
        
        if (isDebug) {
            url = "https://test.passport.example/?c=account&a=userGetInfo";
        } else {
            url = "https://passport.example/?c=account&a=userGetInfo";
        }
        
        // A TreeMap keeps the request parameters in key order.
        TreeMap<String, String> requestParams = new TreeMap<String, String>();
        // 游戏号
        requestParams.put("platform", platform);
        // 用户id
        requestParams.put("openuid", openuid);
        requestParams.put("fields", "safe_cellphone_status");
        requestParams.put("user_ip", "127.0.0.1");
        // 时间戳
        requestParams.put("time", System.currentTimeMillis() + "");
        // 账号凭证
        requestParams.put("xy_token", token);
        
        // An empty or missing result skips parsing and returns -1000.
        String resultStr = HttpUtils.doPost(url, requestParams);
        
        if (!StringUtils.isEmpty(resultStr)) {
            JSONObject tempObj = null;
            try {
                tempObj = new JSONObject(resultStr);
                int errcode = tempObj.getInt("errcode");
                // errcode 2004 is mapped to 200000 so that it stays apart from any parsed status
                // value.
                if (errcode == 2004) {
                    state = 200000;
                } else if (errcode == 0) {
                    StringUtils.printLog(isDebugInfoShow, "LoginUtils中返回是否绑定得字符串", resultStr);
                    JSONObject dataObj = tempObj.getJSONObject("data");
                    // The data object is keyed by the openuid itself. For example, with openuid
                    // "123" and data {"123":{"safe_cellphone_status":"1"}}, the method returns 1.
                    JSONObject userObj = dataObj.getJSONObject(openuid);
                    String safeCellphoneStatus = userObj.getString("safe_cellphone_status");
                    state = Integer.parseInt(safeCellphoneStatus);
                }
            } catch (JSONException e) {
                // Any missing key or wrong type lands here, and state keeps -1000 because it is
                // assigned only as the last step.
                e.printStackTrace();
            }
        }
        
        return state;
    }
    
    /**
     * 是否是首次登录,通过判断openuid是否为空
     * @param context 
     * @return
     */
    public static boolean isFirstLogin(Context context) {
        // login为表名
        sharedPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        String openuid = sharedPreferences.getString(StringUtils.md5("openuid"), null);
        // An empty string also counts as a first login, and that is the value clearUserData
        // writes.
        if (StringUtils.isEmpty(openuid)) {
            return true;
        }
        return false;
    }
    
    /**
     * 跳转到自动登录Activity
     * @param context Activity 其他的Activity
     * @param loginResCallback 登录结果回调
     */
    public static void jumpToLogin(Context context, LoginResultCallback loginResCallback) {
        Intent intent = new Intent(context, LoginActivity.class);
        // One callback goes into all three screens' static fields, replacing any earlier one, so
        // whichever screen ends the flow can report the result.
        LoginActivity.mLoginResultCallback = loginResCallback;
        BindActivity.mLoginResultCallback = loginResCallback;
        BindVerifyActivity.mLoginResultCallback = loginResCallback;
        // Android needs this flag when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    /**
     * 跳转到绑定Activity
     * @param context
     * @param loginResCallback
     */
    public static void jumpToBind(Context context, LoginResultCallback loginResCallback) {
        sharedPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        // Uses the same device-id key as getUserName, and gives null if no login name was saved.
        String loginAccount = sharedPreferences.getString(StringUtils.md5(getPhoneIMEI(context)) + "1",
                null);
        Intent i = new Intent(context, BindActivity.class);
        LoginActivity.mLoginResultCallback = loginResCallback;
        BindActivity.mLoginResultCallback = loginResCallback;
        BindVerifyActivity.mLoginResultCallback = loginResCallback;
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("login_account", loginAccount);
        i.putExtra("jumpToBind", true);
        context.startActivity(i);
    }
    
    /**
     * 清除用户数据
     * @param context Activity
     */
    public static void clearUserData(Context context) {
        sharedPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor etr = sharedPreferences.edit();
        // Only the openuid is blanked. The token, order number and login name stay stored. commit
        // writes synchronously.
        etr.putString(StringUtils.md5("openuid"), "");
        etr.commit();
    }
    
    // 以下getXXX方法都返回null或相应的token值
    
    /**
     * 获取openuid(当前使用的通行证) 
     * @param context
     * @return 获取openuid(当前使用的通行证)
     */
    public static String getPassport(Context context) {
        // Like the getters below, this returns null if the key was never written; after
        // clearUserData it returns "".
        sharedPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        String openuid = sharedPreferences.getString(StringUtils.md5("openuid"), null);
        return openuid;
    }
    
    /**
     * 获取登录凭证
     * @param context
     * @return
     */
    public static String getToken(Context context) {
        sharedPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        String token = sharedPreferences.getString(StringUtils.md5("xy_token"), null);
        return token;
    }
    
    /**
     * 获取订单号(服务器端生成)
     * @param context
     * @return
     */
    public static String getOrderNumber(Context context) {
        sharedPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        String orderNumber = sharedPreferences.getString(StringUtils.md5("ordernumber"), null);
        return orderNumber;
    }
    
    /**
     * 获取服务器平台号
     * @param context
     * @return
     */
    public static String getPlatform(Context context) {
        sharedPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        // Read under its plain key, matching how initEnv stores it.
        String platform = sharedPreferences.getString("platform", null);
        return platform;
    }
    
    /**
     * 获取登陆者当前登录的用户名
     * @param context
     * @return
     */
    public static String getUserName(Context context) {
        sharedPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        String loginName = sharedPreferences.getString(StringUtils.md5(getPhoneIMEI(context)) + "1",
                null);
        return loginName;
    }
    
    // 获取手机Imei号
    private static String getPhoneIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Needs the READ_PHONE_STATE permission. The value becomes part of the hashed login-name
        // key.
        return tm.getDeviceId();
    }
}
