/*
 * Blocking HTTP helpers: a connectivity check, plus two form POSTs that share one private post
 * method. post joins the entries into key=value pairs separated by &, sends them as UTF-8 with 10
 * s connect and read timeouts, and returns the whole response body as UTF-8 text. Every failure is
 * printed and turned into null, including an error status, which makes getInputStream throw. So
 * every caller must handle a null result, and must call these methods off the UI thread.
 */
package com.solmera.paymiddleware.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络请求工具类
 * @ClassName HttpUtils
 */
public class HttpUtils {

    private HttpUtils() {
        // ignore
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this gives null and the method returns false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 以表单提交参数(值经URL编码), 返回响应内容, 失败返回null
     */
    public static String doPost(String url, Map<String, String> params) {
        return post(url, params, true);
    }

    /**
     * 同doPost, 但参数值原样提交(调用方已自行编码)
     */
    public static String doSmsCodeRequest(String url, Map<String, String> params) {
        return post(url, params, false);
    }

    private static String post(String url, Map<String, String> params, boolean encode) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A null value is sent as an empty string, and keys are never encoded. For
                // example, {a="x y", b=null} with encode on gives "a=x+y&b=".
                String value = entry.getValue() == null ? "" : entry.getValue();
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(entry.getKey()).append('=')
                        .append(encode ? URLEncoder.encode(value, "UTF-8") : value);
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int count;
            // Bytes are collected until the stream ends and are decoded only once at the end, so a
            // multi-byte character split across two reads stays whole.
            while ((count = in.read(buf)) > 0) {
                result.write(buf, 0, count);
            }
            in.close();
            return result.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Disconnect runs on success and on failure alike.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
