/*
 * Binds LoginActivity's three @InjectView fields. Each view is looked up by id from the source
 * through the finder and cast to the field's type, so a view of the wrong type fails with a
 * ClassCastException.
 */
package com.cyrotor.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Views;

import com.cyrotor.R;

public class LoginActivity$$ViewInjector {
    public static void inject(Views.Finder finder, LoginActivity target, Object source) {
        View view;
        view = finder.findById(source, R.id.et_email);
        target.emailText = (EditText) view;
        view = finder.findById(source, R.id.et_password);
        target.passwordText = (EditText) view;
        view = finder.findById(source, R.id.b_signin);
        target.signInButton = (Button) view;
    }
}
