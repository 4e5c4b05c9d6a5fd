/*
 * Declares the one callback through which the login screen reports its result.
 */
package com.solmera.paymiddleware;

public interface LoginResultCallback{
	/**
	 * @param resultCode  6000：登陆成功；7000：登陆失败；8000：用户取消登陆
	 */
	public void isLogined(int resultCode);
}
