/*
 * Test screen for the payment flow: it reuses the bind layout and turns the back image button into
 * a payment trigger. onCreate registers a PayResultCallback that logs success when status is 0 and
 * failure otherwise. Each tap fills a new PayParamsBean with fixed test values plus platform,
 * IMEI, passport and token read at tap time, hands it to PayUtils and opens the pay center.
 */
package com.solmera.paymiddleware;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.solmera.paymiddleware.bean.PayParamsBean;
import com.solmera.paymiddleware.utils.LoginUtils;
import com.solmera.paymiddleware.utils.PayUtils;
import com.mitero.lolxy.R;

//支付测试界面
public class GameAActivity extends Activity{
	
	ImageButton button;
	Button testbtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_solmera_middleware_activity_bind);
		button = (ImageButton)findViewById(R.id.back);
		
		// Registered before any tap, so the outcome of a payment started here reaches this logger.
		PayUtils.setPayResultCallback(new PayResultCallback() {
			@Override
			public void getOrderNumber(int status) {
				Log.e("支付是否成功", status == 0 ? "支付成功":"支付失败");
			}
		});
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PayParamsBean paramsBean = new PayParamsBean();
				
				paramsBean.platform = LoginUtils.getPlatform(GameAActivity.this);
				paramsBean.sid = "0";
				// The amount and the product fields are fixed test values; only platform, IMEI,
				// openuid and token come from the device or the stored login.
				paramsBean.pay_rmb = "0.02";
				paramsBean.imei = PayUtils.getPhoneIMEI(GameAActivity.this);
				paramsBean.resource_id = "1123107";
				paramsBean.taocan_id = "0";
				paramsBean.callback_url = "";
				paramsBean.jump_url = "";
				paramsBean.openuid = LoginUtils.getPassport(GameAActivity.this);
				paramsBean.token = LoginUtils.getToken(GameAActivity.this);
				paramsBean.pay_type = "";
				paramsBean.card_id = "";
				paramsBean.card_pass = "";
				paramsBean.bindid = "";
				
				paramsBean.productprice = "9";
				paramsBean.productname = "仙石";
				paramsBean.productcount = "50";
				
				// The bean is handed to PayUtils first, and only then is the pay center opened.
				PayUtils.initPayParamBean(paramsBean);
				PayUtils.jumpToPayCenter(GameAActivity.this);
			}
		});
		
		
	}
	
}
