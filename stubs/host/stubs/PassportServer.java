/*
 * Stand-in for the passport (account) and pay servers, sign-in and billing services that are not
 * rebuilt here. One HTTPS server on 127.0.0.1:443; the code's own URLs (test.passport.example,
 * passport.example, test.pay.example, pay.example) reach it through the test JVM's hosts file and
 * trust store (pom.xml). It keeps accounts, tokens, SMS codes, bound phones and orders in memory and
 * answers {"errcode":N,"msg":"…","data":{…}} from them. Orders answer unpaid unless a test calls
 * answerPaid(true); while a test has called down(true), requests go unanswered, as over a lost network.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class PassportServer {

    // Each Robolectric sandbox loads its own copy of this class, so what the server keeps lives in
    // a JDK map that all copies share: "account:<name>" (a map of its fields), "code:<phone>",
    // "order:<number>" (the fields it was placed with), "paid".
    @SuppressWarnings("unchecked")
    private static final Map<String, Object> STATE = (Map<String, Object>) System.getProperties()
            .computeIfAbsent("stubs.PassportServer", k -> new ConcurrentHashMap<String, Object>());
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Starts the server once per JVM. */
    public static void start() throws Exception {
        if (STATE.putIfAbsent("started", Boolean.TRUE) != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", PassportServer::handle);
        https.start();
    }

    /** A test's own call: from now on orders answer paid (true) or unpaid (false). */
    public static void answerPaid(boolean paid) {
        STATE.put("paid", paid);
    }

    /** A test's own call: from now on requests are dropped unanswered (true), or answered (false). */
    public static void down(boolean down) {
        STATE.put("down", down);
    }

    /** The last SMS code sent to a phone, as the user would read it off the phone. */
    public static String smsCode(String phone) {
        return (String) STATE.get("code:" + phone);
    }

    /** The fields an order was placed with. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> order(String orderNumber) {
        return (Map<String, String>) STATE.get("order:" + orderNumber);
    }

    private static void handle(HttpExchange exchange) {
        if (Boolean.TRUE.equals(STATE.get("down"))) {
            exchange.close();
            return;
        }
        try {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String answer;
            synchronized (STATE) {
                answer = answer(query.get("c") + "/" + query.get("a"), params).toString();
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    private static JSONObject answer(String action, Map<String, String> p) throws Exception {
        Map<String, String> account;
        switch (action) {
        case "account/userCheckAccount":
            return account(p.get("login_account")) != null ? reply(1013, "帐号已存在") : reply(0, "ok");
        case "account/userRegister":
            if (account(p.get("reg_account")) != null) {
                return reply(1013, "帐号已存在");
            }
            account = new HashMap<String, String>();
            account.put("name", p.get("reg_account"));
            account.put("openuid", newId());
            account.put("password", p.get("reg_password"));
            STATE.put("account:" + p.get("reg_account"), account);
            return reply(0, "ok").put("data", new JSONObject().put("openuid", account.get("openuid")));
        case "account/userLogin":
            account = account(p.get("login_account"));
            if (account == null || !account.get("password").equals(p.get("login_password"))) {
                return reply(1002, "帐号或密码错误");
            }
            account.put("token", newId());
            return reply(0, "ok").put("data", new JSONObject().put("openuid", account.get("openuid"))
                    .put("xy_token", account.get("token")));
        case "account/sendSMSCode":
            if (!md5("YOUR_SIG_PREFIX_" + p.get("platform") + "_" + p.get("phone")).equals(p.get("sig"))) {
                return reply(1005, "签名错误");
            }
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            STATE.put("code:" + p.get("phone"), code);
            System.out.println("SMS to " + p.get("phone") + ": " + code);
            return reply(0, "ok");
        case "account/userGetPwdBack":
            account = account(p.get("login_account"));
            if (account == null || account.get("phone") == null || !account.get("phone").equals(p.get("phone"))) {
                return reply(1007, "手机号与帐号绑定的不符");
            }
            if (!codeMatches(p)) {
                return reply(1006, "验证码错误");
            }
            account.put("reset", "1");
            return reply(0, "ok").put("data", new JSONObject().put("openuid", account.get("openuid")));
        default:
            break;
        }
        // The rest act for a logged-in user: the openuid and its token (or a passed userGetPwdBack).
        account = byOpenuid(p.get("openuid"));
        if (account == null) {
            return reply(1004, "用户不存在");
        }
        boolean tokenOk = p.get("xy_token") != null && p.get("xy_token").equals(account.get("token"));
        if (!tokenOk && !(action.equals("account/userChangePassword") && account.containsKey("reset"))) {
            return reply(2004, "登录凭证已过期");
        }
        switch (action) {
        case "account/userGetInfo":
            String status = account.containsKey("phone") ? "1" : "0";
            return reply(0, "ok").put("data", new JSONObject().put(account.get("openuid"),
                    new JSONObject().put("safe_cellphone_status", status)));
        case "account/userBindBySMS":
            if (!codeMatches(p)) {
                return reply(1006, "验证码错误");
            }
            JSONObject fields = new JSONObject(new String(Base64.getMimeDecoder().decode(p.get("update_fields")),
                    StandardCharsets.UTF_8));
            account.put("phone", fields.getString("safe_cellphone"));
            return reply(0, "ok");
        case "account/userChangePassword":
            account.remove("reset");
            account.put("password", p.get("new_password"));
            return reply(0, "ok");
        case "pay/createOrder":
            String orderNumber = "XY" + System.currentTimeMillis() + RANDOM.nextInt(1000);
            STATE.put("order:" + orderNumber, p);
            boolean paid = Boolean.TRUE.equals(STATE.get("paid"));
            return reply(paid ? 0 : 3001, paid ? "支付成功" : "订单未支付")
                    .put("data", new JSONObject().put("ordernumber", orderNumber));
        default:
            return reply(1000, "未知接口 " + action);
        }
    }

    private static boolean codeMatches(Map<String, String> p) {
        // A code serves once.
        String code = (String) STATE.get("code:" + p.get("phone"));
        return code != null && code.equals(p.get("xcode")) && STATE.remove("code:" + p.get("phone")) != null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> account(String name) {
        return (Map<String, String>) STATE.get("account:" + name);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> byOpenuid(String openuid) {
        for (Map.Entry<String, Object> entry : STATE.entrySet()) {
            if (entry.getKey().startsWith("account:")
                    && ((Map<String, String>) entry.getValue()).get("openuid").equals(openuid)) {
                return (Map<String, String>) entry.getValue();
            }
        }
        return null;
    }

    private static JSONObject reply(int errcode, String msg) throws Exception {
        return new JSONObject().put("errcode", errcode).put("msg", msg);
    }

    private static String newId() {
        return new BigInteger(64, RANDOM).toString(16);
    }

    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
