/*
 * Recovers a password by using the SMS code sent to the bound phone. It reuses the parent screen's
 * layout and code sending, enables the username box, and on submit posts the account, phone and
 * code from a background thread. The reply is handled on the UI thread: errcode 0 opens
 * ResetPwdActivity with the returned openuid, and any other errcode shows the server's message.
 * When ResetPwdActivity ends with RESULT_OK, this screen finishes as well.
 */
package com.solmera.paymiddleware;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solmera.paymiddleware.utils.HttpUtils;
import com.solmera.paymiddleware.utils.ResourceUtil;

import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 通过绑定手机的短信验证码找回密码, 获取验证码与绑定手机相同
 */
public class GetPwdBackActivity extends BindVerifyActivity {

	private EditText usernameText, phoneEditText, smscodeEditText;
	private String getPwdBackPath = "";
	private String platform = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The platform and the debug flag come from the "login" preferences. A missing isDebug
		// counts as true, so the test host is used unless the flag was stored as false.
		SharedPreferences sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
		platform = sharedPreferences.getString("platform", null);
		String domain = "https://test.passport.example/";
		if (!sharedPreferences.getBoolean("isDebug", true)) {
			domain = "https://passport.example/";
		}
		getPwdBackPath = domain + "?c=account&a=userGetPwdBack";

		usernameText = (EditText) findViewById(ResourceUtil.getId(this, "username"));
		// Enabled explicitly so the account name can be typed on this screen.
		usernameText.setEnabled(true);
		phoneEditText = (EditText) findViewById(ResourceUtil.getId(this, "phone"));
		smscodeEditText = (EditText) findViewById(ResourceUtil.getId(this, "smscode"));

		findViewById(ResourceUtil.getId(this, "submitbtn")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A TreeMap keeps the fields in key order, so the form body always lists them
				// alphabetically.
				final TreeMap<String, String> args = new TreeMap<String, String>();
				args.put("platform", platform);
				args.put("login_account", usernameText.getText().toString().trim());
				args.put("phone", phoneEditText.getText().toString().trim());
				args.put("xcode", smscodeEditText.getText().toString().trim());
				args.put("user_ip", "127.0.0.1");
				args.put("time", System.currentTimeMillis() + "");
				// The post runs off the UI thread because it blocks for up to the connect and read
				// timeouts. Its result, which is null on failure, is handed back through
				// runOnUiThread.
				new Thread() {
					public void run() {
						final String result = HttpUtils.doPost(getPwdBackPath, args);
						runOnUiThread(new Runnable() {
							public void run() {
								onGetPwdBack(result);
							}
						});
					}
				}.start();
			}
		});
	}

	private void onGetPwdBack(String result) {
		try {
			// A null or non-JSON reply throws here and ends in the generic network-error toast. So
			// does a missing errcode, or a missing data.openuid on success.
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.getInt("errcode") == 0) {
				Intent intent = new Intent(this, ResetPwdActivity.class);
				intent.putExtra("openuid", jsonObject.getJSONObject("data").getString("openuid"));
				// Request code 4000 is what onActivityResult matches to close this screen.
				startActivityForResult(intent, 4000);
			} else {
				Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(this, "读取网络数据错误", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code or result is left to the parent class.
		if (requestCode == 4000 && resultCode == RESULT_OK) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
