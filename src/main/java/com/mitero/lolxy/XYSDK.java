/*
 * Holds static purchase values set through setters and starts login and payment through an Android
 * login and pay library, with results going to native methods. doLogin runs on the UI thread of
 * the LOLXY instance. A first login opens the library's login screen with mLoginResultCallback.
 * For a returning user, the bind-check code is sent as a Message to the Handler given to init. All
 * state is static, so init must run before doLogin, and the setters before doXYPay.
 */
package com.mitero.lolxy;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solmera.paymiddleware.LoginResultCallback;
import com.solmera.paymiddleware.bean.PayParamsBean;
import com.solmera.paymiddleware.utils.LoginUtils;
import com.solmera.paymiddleware.utils.PayUtils;

import java.net.URLEncoder;

public class XYSDK {
	/**
	 * Target of the bind-check Message in doLogin; it stays null until init runs.
	 */
	public static Handler mHandler;

	/**
	 * Staged by the setters below; doXYPay reads only mNotify_url, mPay_RMB, mPrice_game,
	 * mProduct_name and the two extras, and overwrites the URL and extras with their encoded
	 * forms.
	 */
	public static String mResource_id;
	public static String mTaocan_id;
	public static String mPay_RMB;
	public static String mNotify_url;
	public static String mSid;
	public static String mPay_type;
	public static String mCard_id;
	public static String mCard_pass;
	public static String mPrice_game;
	public static String mProduct_name;
	public static String mProduct_count;
	public static String mBind_id;
	public static String mAppExt1;
	public static String mAppExt2;

	/**
	 * Must run before doLogin for a returning user, since the bind-check Message is built for this
	 * handler.
	 */
	public static void init(Handler handler)
	{
		mHandler = handler;
	}

	// doLogin's login result; LOLXY's handler hands the bind check's result on to it too.
	public static final LoginResultCallback mLoginResultCallback = new LoginResultCallback() {
	                    @Override
	                    public void isLogined(int loginState) {
	                    	System.out.println("loginState = " + loginState);
	                        // A state other than the three cases below reaches no callback at all.
	                        switch (loginState){
	                            // On success the passport, token and user name are read back from
	                            // the library's stored login and passed to the native
	                            // LoginCallBack.
	                            case LoginUtils.LOGIN_SUCCESS:
	                    			String openid = LoginUtils.getPassport(LOLXY.getContext().getApplicationContext());  
	                    			String token = LoginUtils.getToken(LOLXY.getContext().getApplicationContext()); 
	                    			String name = LoginUtils.getUserName(LOLXY.getContext().getApplicationContext());
	                    			System.out.println("登录是否成功的回调信息" + "openid" + openid );
	                    			LoginCallBack(true, openid, token, name);
	                                break;
	                            // Failure and cancel both report false with null ids and an empty
	                            // name, so the native side cannot tell them apart.
	                            case LoginUtils.LOGIN_FAILURE:
	                    			LoginCallBack(false, null, null, "");
	                                break;
	                            case LoginUtils.LOGIN_CANCEL:
	                    			LoginCallBack(false, null, null, "");
	                                break;
	                        }
	                    }
	                };

	public static void doLogin() {
	       LOLXY.getInstance().runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	           // The login screen is shown only on first login; otherwise the bind check runs
	           // instead and its result reaches mHandler.
	           if(LoginUtils.isFirstLogin(LOLXY.getContext().getApplicationContext())){
	                LoginUtils.jumpToLogin(LOLXY.getInstance(), mLoginResultCallback);
	           }else{
	        	   Log.e("已经登录", "跳转到绑定界面");
	                       // doIsBindRequest runs on a new thread rather than the UI thread this
	                       // Runnable was posted to; its int result becomes the Message's what
	                       // code.
	                       new Thread() {
	     						public void run() {
	     	    			int i = LoginUtils.doIsBindRequest(LOLXY.getContext().getApplicationContext());
	    	    			System.out.println("已经登录" + " i = " + i);
	    	    			// Message.obtain sets mHandler as the target, so sendToTarget delivers
	    	    			// the code on that handler's own looper thread.
	    	    			Message message = Message.obtain(mHandler);
	    	    			message.what = i;
	    	    			message.sendToTarget();
	     						}
	     					}.start();

	           	   
	           }
	            }
		    });

	    }
	
	/**
	 * Clears the stored login, passing the context itself rather than its application context as
	 * the other calls do.
	 */
	public static void ClearLoginData()
	{
		LoginUtils.clearUserData(LOLXY.getContext());
	}

	
	public static void setResourceID(String resourceId) {
		mResource_id = resourceId;
	}
	public static void setTaocanID(String taocanId) {
		mTaocan_id = taocanId;
	}
	public static void setPayRmb(String payRmb) {
		mPay_RMB = payRmb;
	}
	public static void setNotifyUrl(String notifyUrl) {
		mNotify_url = notifyUrl;
	}
	public static void setSID(String sid) {
		mSid = sid;
	}
	public static void setPayType(String payType) {
		mPay_type = payType;
	}
	public static void setCardID(String cardId) {
		mCard_id = cardId;
	}
	public static void setCardPass(String cardPass) {
		mCard_pass = cardPass;
	}
	public static void setProductPrice(String productPrice) {
		mPrice_game = productPrice;
	}
	public static void setProductName(String productName) {
		mProduct_name = productName;
	}
	public static void setProductCount(String productCount) {
		mProduct_count = productCount;
	}
	public static void setBindID(String bindId) {
		mBind_id = bindId;
	}
	public static void setAppExt1(String appExt1) {
		mAppExt1 = appExt1;
	}
	public static void setAppExt2(String appExt2) {
		mAppExt2 = appExt2;
	}

	public static void doXYPay() {

		try {
			// If any of the three fields is null, the exception skips the remaining encodes and is
			// only printed, so those fields keep their prior values.
			mNotify_url = URLEncoder.encode(mNotify_url, "UTF-8");
			mAppExt1 = URLEncoder.encode(mAppExt1, "UTF-8");
			mAppExt2 = URLEncoder.encode(mAppExt2, "UTF-8");
		} catch (Exception e) {
			System.out.println("token encode failed");
		}
		System.out.print("mNotify_url = " + mNotify_url);
		System.out.print("mAppExt1 = " + mAppExt1);
		System.out.print("mAppExt2 = " + mAppExt2);
		
		//应用内需自定义传递送币参数
		final PayParamsBean payBean = new PayParamsBean();
		// Resource, package and sid are fixed values here, not the staged fields; pay type, card
		// and bind fields are sent empty and the count as 1.
		payBean.resource_id = "1123107";
		payBean.taocan_id = "0";
		payBean.callback_url = mNotify_url;
		payBean.sid = "0";
		
		//由登录SDK提供的方法
		payBean.openuid = LoginUtils.getPassport(LOLXY.getInstance());
		payBean.token = LoginUtils.getToken(LOLXY.getInstance());
		payBean.platform = LoginUtils.getPlatform(LOLXY.getInstance());
		
		payBean.pay_type = "";
		payBean.card_id = "";
		payBean.card_pass = "";
		payBean.productprice = mPrice_game;
		payBean.productname =  mProduct_name;
		payBean.productcount = "1";
		payBean.imei = PayUtils.getPhoneIMEI(LOLXY.getInstance());
		payBean.pay_rmb = mPay_RMB;
		payBean.bindid = "";
		payBean.appExtra1 = mAppExt1; 
		payBean.appExtra2 = mAppExt2;

		//保存值
		PayUtils.initPayParamBean(payBean);
		PayUtils.jumpToPayCenter(LOLXY.getContext());
		
	}


     /**
      * Declared native, so their bodies come from a library linked through JNI, which must be
      * loaded before the login callback calls LoginCallBack.
      */
     public static native void LoginCallBack(boolean isLoginOK, String openid, String token,String userName);
     public static native void PayCallBack(int resultCode, String msg, String param2);
     /**
      * Unlike the two callbacks, this is an instance method, so calling it needs an XYSDK object.
      */
     public native void setJNIEnv(); 

}
