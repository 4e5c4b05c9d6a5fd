/*
 * Offers a choice to bind a phone number or skip it, and every way out reports a stored login flag
 * to the static callback and then finishes with RESULT_OK. onCreate reads the account and the flag
 * from the launching Intent. The bind button passes both to BindVerifyActivity with request code
 * 2000. When that screen returns RESULT_OK, this one finishes too, so both close together. The
 * back button, the skip button and the hardware back key all run the same report-and-finish steps.
 */
package com.solmera.paymiddleware;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import com.solmera.paymiddleware.utils.LoginUtils;
import com.solmera.paymiddleware.utils.ResourceUtil;

/**
 * 绑定账号
 */
public class BindActivity extends Activity{

	private Button bindphonebtn;
	private Button unbindphonebtn;
	private ImageButton back;
	private String login_account;
	/**
	 * Stays -100 unless the Intent supplies a flag or sets jumpToBind; it is the value handed to
	 * isLogined on every exit.
	 */
	private int isLoginCallbackFlag = -100;
	/**
	 * Static, so callers outside this class set it and it outlives any one instance; while it is
	 * null, exits report nothing.
	 */
	public static LoginResultCallback mLoginResultCallback;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtil.getLayoutId(this, "com_solmera_middleware_activity_bind"));
		initViews();
		initStrings(getIntent());		
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mLoginResultCallback != null){
					mLoginResultCallback.isLogined(isLoginCallbackFlag);
				}
				BindActivity.this.setResult(RESULT_OK);
				finish();
			}
		});
		
		bindphonebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("BindActivity", "绑定手机");
				Intent intent = new Intent(BindActivity.this, BindVerifyActivity.class);
				intent.putExtra("login_account", login_account);
				intent.putExtra("isLoginCallbackFlag", isLoginCallbackFlag);
				BindActivity.this.startActivityForResult(intent, 2000);
			}
		});
		
		unbindphonebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("BindActivity", "取消绑定手机");
				if(mLoginResultCallback != null){
					mLoginResultCallback.isLogined(isLoginCallbackFlag);
				}
				BindActivity.this.setResult(RESULT_OK);
				finish();
			}
		});
		
		
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply to request 2000 closes this screen; BindVerifyActivity sets
		// RESULT_OK on its back and success paths, so the user does not land back here.
		if(requestCode == 2000 && resultCode == RESULT_OK){
			BindActivity.this.setResult(RESULT_OK);
			finish();
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void initStrings(Intent data) {
		login_account = data.getStringExtra("login_account");
		boolean jumpToBind = data.getBooleanExtra("jumpToBind", false);
		// jumpToBind takes precedence: when it is true, any isLoginCallbackFlag extra is ignored
		// and the flag becomes LOGIN_SUCCESS; otherwise the extra is read with the current -100 as
		// its default.
		if (jumpToBind) {
			isLoginCallbackFlag = LoginUtils.LOGIN_SUCCESS;
		} else {
			isLoginCallbackFlag = data.getIntExtra("isLoginCallbackFlag",
					isLoginCallbackFlag);
		}
	}
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Handled on key release, running the same report-and-finish as the back button before the
		// superclass sees the key.
		case KeyEvent.KEYCODE_BACK:
			if(mLoginResultCallback != null){
				mLoginResultCallback.isLogined(isLoginCallbackFlag);
			}
			BindActivity.this.setResult(RESULT_OK);
			BindActivity.this.finish();
			break;

		default:
			break;
		}
        return super.onKeyUp(keyCode, event);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (back != null) {
			back.setOnClickListener(null);
			back = null;
		}
		if (bindphonebtn != null) {
			bindphonebtn.setOnClickListener(null);
			bindphonebtn = null;
		}
		if (unbindphonebtn != null) {
			unbindphonebtn.setOnClickListener(null);
			unbindphonebtn = null;
		}
		login_account = null;
	}
	
	private void initViews(){
		back = (ImageButton)findViewById(ResourceUtil.getId(this, "back"));
		bindphonebtn = (Button)findViewById(ResourceUtil.getId(this, "bindphonebtn"));
		unbindphonebtn = (Button)findViewById(ResourceUtil.getId(this, "unbindphonebtn"));
	}
	
}
