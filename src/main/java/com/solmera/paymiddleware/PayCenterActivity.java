/*
 * Submits the order held in PayUtils' shared PayParamsBean and reports the outcome. onCreate
 * starts a loading animation, builds the form from the bean and posts it from a background thread.
 * The reply is parsed on the UI thread, and any order number is saved in the "login" preferences.
 * The static callback then receives the errcode, and the screen always finishes with RESULT_OK,
 * which also closes PaymentActivity.
 */
package com.solmera.paymiddleware;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.solmera.paymiddleware.bean.PayParamsBean;
import com.solmera.paymiddleware.utils.HttpUtils;
import com.solmera.paymiddleware.utils.PayUtils;
import com.solmera.paymiddleware.utils.ResourceUtil;
import com.solmera.paymiddleware.utils.StringUtils;

import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 提交订单并返回支付结果
 */
public class PayCenterActivity extends Activity {

	/**
	 * Static, so every instance shares it. The startup test finds it set once the game has
	 * started, and the null check below covers the case where it is not.
	 */
	public static PayResultCallback mPayResultCallback;
	private AnimationDrawable animationDrawable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtil.getLayoutId(this, "com_solmera_middleware_activity_paycenter"));
		ImageView animView = (ImageView) findViewById(ResourceUtil.getId(this, "animview"));
		// The view's background must be an AnimationDrawable, or this cast throws.
		animationDrawable = (AnimationDrawable) animView.getBackground();
		animationDrawable.start();

		final SharedPreferences sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
		String domain = "https://test.pay.example/";
		// A missing isDebug counts as true, so the test host is used unless the flag was stored as
		// false.
		if (!sharedPreferences.getBoolean("isDebug", true)) {
			domain = "https://pay.example/";
		}
		final String createOrderPath = domain + "?c=pay&a=createOrder";

		PayParamsBean paramsBean = PayUtils.getPayParamsBean();
		// A TreeMap sends the fields in key order. HttpUtils sends null bean fields as empty
		// values.
		final TreeMap<String, String> args = new TreeMap<String, String>();
		args.put("resource_id", paramsBean.resource_id);
		args.put("taocan_id", paramsBean.taocan_id);
		args.put("pay_rmb", paramsBean.pay_rmb);
		args.put("jump_url", paramsBean.jump_url);
		args.put("callback_url", paramsBean.callback_url);
		args.put("sid", paramsBean.sid);
		args.put("openuid", paramsBean.openuid);
		args.put("pay_type", paramsBean.pay_type);
		args.put("card_id", paramsBean.card_id);
		args.put("card_pass", paramsBean.card_pass);
		args.put("productname", paramsBean.productname);
		args.put("productprice", paramsBean.productprice);
		args.put("productcount", paramsBean.productcount);
		args.put("imei", paramsBean.imei);
		args.put("bindid", paramsBean.bindid);
		args.put("xy_token", paramsBean.token);
		args.put("platform", paramsBean.platform);
		args.put("appExtra1", paramsBean.appExtra1);
		args.put("appExtra2", paramsBean.appExtra2);
		args.put("time", System.currentTimeMillis() + "");

		new Thread() {
			public void run() {
				final String result = HttpUtils.doPost(createOrderPath, args);
				runOnUiThread(new Runnable() {
					public void run() {
						// These defaults describe an unreadable reply. A null or malformed result
						// leaves errcode at -1 with this message, and that -1 is what the callback
						// receives.
						int errcode = -1;
						String msg = "读取网络数据错误";
						try {
							JSONObject jsonObject = new JSONObject(result);
							errcode = jsonObject.getInt("errcode");
							msg = jsonObject.optString("msg");
							JSONObject data = jsonObject.optJSONObject("data");
							// The order number is saved only when data holds one. Its key is the
							// md5 of the text "ordernumber", so anything reading it must hash the
							// same text.
							if (data != null && data.has("ordernumber")) {
								sharedPreferences.edit()
										.putString(StringUtils.md5("ordernumber"), data.getString("ordernumber"))
										.commit();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The animation stops on every outcome, before any result is reported.
						animationDrawable.stop();
						if (mPayResultCallback != null) {
							mPayResultCallback.getOrderNumber(errcode);
						}
						// A failure shows a toast after the callback has run; a success shows
						// nothing here.
						if (errcode != 0) {
							Toast.makeText(PayCenterActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
						// RESULT_OK is set on every outcome, failures included, so PaymentActivity
						// finishes after any reply.
						setResult(RESULT_OK);
						finish();
					}
				});
			}
		}.start();
	}
}
