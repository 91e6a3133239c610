/*
 * Collects an email and password, posts them to the login endpoint and, on success, stores the
 * user and optionally opens a follow-on activity. The sign-in button is enabled only while both
 * fields have text, and this is rechecked on every edit and on resume. Enter or the IME done
 * action on the password field triggers the same handleLogin path, but only while the button is
 * enabled. handleLogin keeps at most one request in flight through loginTask, shows a progress
 * dialog while it runs, and clears both when the response arrives.
 */
package com.cyrotor.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Views;

import com.comm.BaseActionBarActivity;
import com.comm.util.LogUtil;
import com.comm.util.ToastUtil;
import com.cyrotor.R;
import com.cyrotor.engine.HttpEngine;
import com.cyrotor.engine.User;
import com.cyrotor.model.JsonRespWrapper;
import com.cyrotor.tasks.BaseHttpAsyncTask;

import java.util.HashMap;

public class LoginActivity extends BaseActionBarActivity {

    public static final String JUMP_ACTIVITY = "jump_activity";
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";

    /**
     * Activity class to open after a successful login, taken from the JUMP_ACTIVITY extra. When it
     * is null, the screen just finishes.
     */
    Class<?> targetClass;

    private String email;
    private String password;

    @InjectView(R.id.et_email)
    protected EditText emailText;
    @InjectView(R.id.et_password)
    protected EditText passwordText;
    @InjectView(R.id.b_signin)
    protected Button signInButton;


    private String token;
    private String authToken;
    private String authTokenType;

    /**
     * Built once at construction and shared by both fields, so an edit in either one reruns the
     * same validation.
     */
    private final TextWatcher watcher = validationTextWatcher();

    BaseHttpAsyncTask loginTask = null;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        targetClass = (Class<?>) getIntent().getSerializableExtra(JUMP_ACTIVITY);
        // Only stored here; handleLogin replaces it with the email field's text before it is used.
        email = getIntent().getStringExtra(PARAM_USERNAME);


        setContentView(R.layout.login_activity_new);

        // Must run after setContentView, because it looks the injected views up in the inflated
        // layout, and the listeners below dereference them.
        Views.inject(this);


        passwordText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Acts only on key-down, so one Enter press, which sends both a down and an up
                // event, logs in once. Returning false lets every other key reach the field.
                if ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)
                        && (signInButton.isEnabled())) {
                    handleLogin(signInButton);
                    handled = true;
                }
                return handled;
            }
        });

        passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handled = false;
                // Mirrors the key listener for soft keyboards that send IME_ACTION_DONE instead of
                // an Enter key event.
                if ((id == EditorInfo.IME_ACTION_DONE)
                        && (signInButton.isEnabled())) {
                    handleLogin(signInButton);
                    handled = true;
                }
                return handled;
            }
        });

        emailText.addTextChangedListener(watcher);
        passwordText.addTextChangedListener(watcher);


        TextView signUpText = (TextView) findViewById(R.id.tv_signup);
        signUpText.setMovementMethod(LinkMovementMethod.getInstance());
        signUpText.setText(Html.fromHtml("还没有帐号，赶快去<a href=\"http://www.photo-app.example/register\">注册</a>吧"));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


    }

    /**
     * {@link TextWatcher} to be notified when entered text is changed.
     */
    private TextWatcher validationTextWatcher() {
        return new TextWatcherAdapter() {
            public void afterTextChanged(Editable editable) {
                updateUIWithValidation();
            }

        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateUIWithValidation();
    }

    /**
     * Enables the sign-in button only when both the email and password fields are filled in.
     */
    private void updateUIWithValidation() {
        boolean populated = populated(emailText) && populated(passwordText);
        signInButton.setEnabled(populated);
    }

    /**
     * Checks if the given {@link android.widget.EditText} is populated.
     *
     * @param editText        {@link android.widget.EditText} to check if populated
     * @return true if populated, false otherwise
     */
    private boolean populated(EditText editText) {
        return editText.length() > 0;
    }

    public void handleLogin(View view) {

        LogUtil.d("登录了");

        // A non-null loginTask means a request is in flight, so repeated taps or Enter presses are
        // ignored until onPostExecute clears it.
        if (loginTask == null) {

            email = emailText.getText().toString();
            password = passwordText.getText().toString();

            showProgress();
            // getRespClass names LoginJsonWrapper as the response type, and the success branch
            // below casts the result to that type.
            loginTask = new BaseHttpAsyncTask(HttpEngine.APP_LOGIN_URL) {
                @Override
                public Class getRespClass() {
                    return LoginJsonWrapper.class;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void onPostExecute(final JsonRespWrapper jsonRespWrapper) {

                    LogUtil.d("登录回掉");

                    // Code 0 means success. Any other code shows the wrapper's data field as the
                    // failure text.
                    if (jsonRespWrapper.code == 0) {
                        LogUtil.d("登录成功了");

                        User u = ((LoginJsonWrapper) jsonRespWrapper).user;
                        LogUtil.d("user:" + u.id);
                        LogUtil.d("_resp:" + _resp);
                        User.setLogedInUser(u);


                        if (targetClass != null) {
                            Intent i = new Intent(LoginActivity.this, targetClass);
                            startActivity(i);
                        }
                        // Finishes whether or not a target was opened, so Back from the target
                        // activity does not return to this form.
                        finish();

                    } else {
                        LogUtil.d("登录失败:" + jsonRespWrapper.code);
                        ToastUtil.Short("登录失败:" + jsonRespWrapper.data);
                    }


                    // Runs after both branches. Clearing the task lets handleLogin start again, so
                    // a failed login can be retried.
                    loginTask = null;
                    hideProgress();

                }
            };

            HashMap<String, String> postParams = new HashMap<String, String>();
            postParams.put("email", email);
            // The password passes through User.transPassword first; only the transformed value is
            // sent, under the passwd key.
            postParams.put("passwd", User.transPassword(password));

            loginTask.post(postParams);
            // post sets the form parameters and must run before execute starts the request.
            loginTask.execute();
        }


    }

    /**
     * Hides the progress UI for a lengthy operation.
     */
    protected void hideProgress() {
        // Id 0 matches showProgress. The activity builds this dialog through onCreateDialog on
        // first show and reuses it afterwards.
        dismissDialog(0);
    }

    /**
     * Shows the progress UI for a lengthy operation.
     */
    @SuppressWarnings("deprecation")
    protected void showProgress() {
        showDialog(0);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getText(R.string.message_signing_in));
        dialog.setIndeterminate(true);
        // Cancelable, with a cancel listener that does nothing. Backing out hides the dialog, but
        // loginTask keeps running and its completion still handles the result.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });
        return dialog;
    }


    /**
     * 登录返回实体
     */
    class LoginJsonWrapper extends JsonRespWrapper {
        /**
         * Read only on the success path, where it becomes the logged-in user.
         */
        User user;
    }
}
