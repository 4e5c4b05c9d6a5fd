/*
 * Shows the terms of service. The title is built from the company name stored in the "login"
 * preferences, with a default name when none is stored. Back closes the screen without setting a
 * result.
 */
package com.solmera.paymiddleware;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solmera.paymiddleware.utils.ResourceUtil;

/**
 * 服务条款
 */
public class SolmeraClauseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtil.getLayoutId(this, "com_solmera_middleware_activity_clause"));
		String clauseName = getSharedPreferences("login", MODE_PRIVATE).getString("companyname", "示例");
		((TextView) findViewById(ResourceUtil.getId(this, "title"))).setText(clauseName + "服务条款");
		findViewById(ResourceUtil.getId(this, "back")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
