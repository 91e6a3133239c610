package com.cyrotor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of WebViewActivity's layout.
 */
public class WrapWebView extends WebView {

    public WrapWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
