package com.solmera.paymiddleware;

/**
 * Receives the final payment status from the payment screens, where 0 means success.
 */
public interface PayResultCallback {
	/**
	 * @param status 0：支付成功；其他：支付失败；-1：用户取消支付
	 */
	public void getOrderNumber(int status);
}
