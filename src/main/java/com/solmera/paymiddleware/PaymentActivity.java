/*
 * Lets the user pick a payment method for the order held in PayUtils' shared PayParamsBean. It
 * shows the product, count and price, writes the chosen method into the bean and opens
 * PayCenterActivity. Back reports -1 to the static callback and closes the screen. A RESULT_OK
 * from the payment screen closes this screen too.
 */
package com.solmera.paymiddleware;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solmera.paymiddleware.bean.PayParamsBean;
import com.solmera.paymiddleware.utils.PayConstant;
import com.solmera.paymiddleware.utils.PayUtils;
import com.solmera.paymiddleware.utils.ResourceUtil;

/**
 * 选择支付方式
 */
public class PaymentActivity extends Activity {

	/**
	 * Static and possibly null; on this screen only the back button uses it.
	 */
	public static PayResultCallback mPayResultCallback;
	/**
	 * 每种支付方式一个按钮, 按钮id即支付方式
	 */
	private static final String[] PAY_TYPES = { PayConstant.YEEPAY, PayConstant.ALIPAY,
			PayConstant.MO9, PayConstant.TENPAY, PayConstant.ONENINE };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtil.getLayoutId(this, "com_solmera_middleware_activity_payment"));
		final PayParamsBean paramsBean = PayUtils.getPayParamsBean();
		((TextView) findViewById(ResourceUtil.getId(this, "productname")))
				.setText(paramsBean.productname + " x " + paramsBean.productcount);
		((TextView) findViewById(ResourceUtil.getId(this, "payrmb"))).setText(paramsBean.pay_rmb + "元");

		findViewById(ResourceUtil.getId(this, "back")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPayResultCallback != null) {
					mPayResultCallback.getOrderNumber(-1);
				}
				finish();
			}
		});

		for (final String payType : PAY_TYPES) {
			findViewById(ResourceUtil.getId(this, payType)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The bean is shared, so this is the pay_type that PayCenterActivity reads
					// when it builds the order.
					paramsBean.pay_type = payType;
					startActivityForResult(new Intent(PaymentActivity.this, PayCenterActivity.class), 3000);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// PayCenterActivity always returns RESULT_OK, so this screen closes after any payment
		// reply.
		if (requestCode == 3000 && resultCode == RESULT_OK) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
