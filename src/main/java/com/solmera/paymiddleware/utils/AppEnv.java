package com.solmera.paymiddleware.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用环境参数供支付中间件使用
 * @ClassName AppEnv
 */
public class AppEnv {
    
    /**
     * Static methods only; the private constructor prevents instantiation.
     */
    private AppEnv() {
        // ignore
    }
    
    /**
     * 初始化应用的环境参数
     * @param context Activity
     * @param isDebug 是否处于开发状态
     * @param platform 平台ID
     * @param isDebugInfoShow 是否显示打印信息
     * @param companyName 公司名称
     */
    public static void initEnv(Context context, boolean isDebug, String platform, boolean isDebugInfoShow, String companyName) {
        // Writes to the "login" preferences file that LoginUtils reads back, so key names here
        // such as "platform" and "isDebug" must match those reads.
        SharedPreferences sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor etr = sp.edit();
        etr.putBoolean("isDebug", isDebug);
        etr.putString("platform", platform);
        etr.putBoolean("isDebugInfoShow", isDebugInfoShow);
        etr.putString("companyname", companyName);
        // commit() writes synchronously, so the values are stored before initEnv returns.
        etr.commit();
    }
}
