/*
 * Settings screen that reflects the login state. initLogin runs on every resume, so returning from
 * LoginActivity refreshes it. With a logged-in user it shows the nickname and a logout button;
 * otherwise it shows a prompt that opens LoginActivity.
 */
package com.cyrotor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import butterknife.InjectView;

import com.comm.BaseActionBarActivity;
import com.comm.util.ToastUtil;
import com.cyrotor.R;
import com.cyrotor.engine.User;
import com.cyrotor.ui.view.SettingItem;

public class SettingActivity extends BaseActionBarActivity {

    @InjectView(R.id.login)
    public SettingItem login;

    @InjectView(R.id.b_logout)
    public Button logout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        setTitle("设置");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        initLogin();

    }



    private void initLogin() {
        User u = User.getLoggedInUser();
        if (u != null) {
            login.setSubTitle(u.nick);
            logout.setVisibility(View.VISIBLE);
            logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    User.logOutUser();
                    ToastUtil.Short("退出用户成功");
                    // Re-running initLogin after logout takes the else branch, which switches the
                    // row to the login prompt and hides the button.
                    initLogin();
                }
            });
        } else {
            login.setSubTitle("点击登录");
            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener stays attached after a later login, so this check stops a tap
                    // from reopening the login screen while a user is logged in.
                    if (User.getLoggedInUser() == null) {
                        Intent i = new Intent(SettingActivity.this, LoginActivity.class);
                        startActivity(i);
                    }
                }
            });
            logout.setVisibility(View.GONE);
        }
    }
}
