package com.cyrotor.ui;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the screens without an action bar.
 */
public class BaseFragmentActivity extends FragmentActivity {
}
