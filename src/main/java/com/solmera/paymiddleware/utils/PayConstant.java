/*
 * String identifiers for five payment methods, grouped as constants in a class that cannot be
 * instantiated.
 */
package com.solmera.paymiddleware.utils;

/**
 * 支付常量类
 * @ClassName PayConstant
 */
public class PayConstant {

    /**
     * 易宝支付:yeepay
     */
    public static final String YEEPAY = "yeepay";
    
    /**
     * 支付宝支付:alipaymobile
     */
    public static final String ALIPAY = "alipaymobile";
    
    /**
     * MO9支付:monine
     */
    public static final String MO9 = "monine";
    
    /**
     * 腾讯财付通支付:tenpaymobile
     */
    public static final String TENPAY = "tenpaymobile";
    
    /**
     * 支付方式:oneninepaymobile
     */
    public static final String ONENINE = "oneninepaymobile";
    
    /**
     * Private, so the class only holds constants.
     */
    private PayConstant() {
        // ignore
    }
}
