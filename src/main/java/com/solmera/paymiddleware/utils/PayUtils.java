/*
 * Keeps the payment parameters in one static field and passes a payment result callback to two
 * payment screens through their static fields. Both stay in place across calls until they are
 * replaced. The class also starts the payment screen and reads the device id.
 */
package com.solmera.paymiddleware.utils;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.solmera.paymiddleware.PayCenterActivity;
import com.solmera.paymiddleware.PayResultCallback;
import com.solmera.paymiddleware.PaymentActivity;
import com.solmera.paymiddleware.bean.PayParamsBean;

/**
 * 充值工具类
 * @ClassName PayUtils
 */
public class PayUtils {

    // 充值接口参数设置
    private static PayParamsBean paramsBean;
    
    private PayUtils() {
        // ignore
    }
    
    /**
     * 初始化充值参数
     * @param payParamsBean 充值实体类
     */
    public static void initPayParamBean(PayParamsBean payParamsBean) {
        // A null argument is ignored and the earlier bean is kept, so once set, the parameters
        // cannot be cleared through this method.
        if (payParamsBean != null) {
            paramsBean = payParamsBean;
        }
    }
    
    /**
     * 获取充值数据参数
     * @return paramsBean 充值参数数据类实例
     */
    public static PayParamsBean getPayParamsBean() {
        // Null until initPayParamBean receives a non-null bean; otherwise returns the bean that
        // was stored.
        return paramsBean;
    }
    
    /**
     * 跳转到PaymentActivity充值页面
     * @param context Activity
     */
    public static void jumpToPayCenter(Context context) {
        Intent intent = new Intent(context, PaymentActivity.class);
        // No FLAG_ACTIVITY_NEW_TASK is added here, unlike in LoginUtils, so context needs to be an
        // Activity.
        context.startActivity(intent);
    }
    
    /**
     * 设置充值回调接口
     * @param payResCallback 充值回调接口
     */
    public static void setPayResultCallback(PayResultCallback payResCallback) {
        // Both payment screens share the same callback; a null argument is stored as given.
        PaymentActivity.mPayResultCallback = payResCallback;
        PayCenterActivity.mPayResultCallback = payResCallback;
    }
    
    /**
     * 获取手机设备号
     * @param context
     * @return deviceId 手机设备号
     */
    public static String getPhoneIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Needs the READ_PHONE_STATE permission.
        return tm.getDeviceId();
    }
}
