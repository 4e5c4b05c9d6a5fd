package com.solmera.paymiddleware.bean;

import java.io.Serializable;

/**
 * 支付参数实体类
 * @ClassName PayParamsBean
 */
public class PayParamsBean implements Serializable {

    /**
     * Fixed serial version, so serialized instances stay compatible only while the field set is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every field starts as an empty string, never null, so a parameter that is never set reads as
     * "".
     */
    public String resource_id  = "";// 充值类型(针对游戏币充值)
    public String taocan_id    = "";// 套餐ID
    public String pay_rmb      = "";// 充值金额
    public String jump_url     = "";// 充值成功后跳转URL
    public String callback_url = "";// 充值成功后服务器回调地址
    public String sid          = "";// 角色ID
    public String openuid      = "";// 通行证通过登录接口得到的id
    public String pay_type     = "";// 支付方式
    public String card_id      = "";// 卡号
    public String card_pass    = "";// 卡密
    public String productname  = "";// 游戏币名称
    public String productprice = "";// 游戏币单价
    public String productcount = "";// 游戏币数量
    public String imei         = "";// 设备id(数据统计)
    public String bindid       = "";// 登录账号id(数据统计)
    public String token        = "";// 登录凭证
    public String platform     = "";// 平台ID
    public String appExtra1    = "";// 自定义参数(回调服务器后由服务器解析)
    public String appExtra2    = "";// 自定义参数(回调服务器后由服务器解析)
}
