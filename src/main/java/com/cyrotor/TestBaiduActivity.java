/*
 * Activity that only displays the test_baidu_ad layout and does nothing else.
 */
package com.cyrotor;

import android.app.Activity;
import android.os.Bundle;

public class TestBaiduActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_baidu_ad);
	}
}
