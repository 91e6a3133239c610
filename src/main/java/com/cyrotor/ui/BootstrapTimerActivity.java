/*
 * Counts elapsed time on screen. onCreate records the start on the elapsedRealtime clock and posts
 * tick. Each tick redraws the text and reposts itself one second later, until onDestroy removes
 * it.
 */
package com.cyrotor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.TextView;

import com.cyrotor.R;

/**
 * Shows the time passed since the screen opened, in minutes and seconds.
 */
public class BootstrapTimerActivity extends Activity {

    private final Handler handler = new Handler();
    private long startTime;
    private TextView timer;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // elapsedRealtime ignores wall-clock changes; for example, 125 seconds shows as 02:05.
            long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
            timer.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bootstrap_timer);
        timer = (TextView) findViewById(R.id.tv_timer);
        startTime = SystemClock.elapsedRealtime();
        handler.post(tick);
    }

    @Override
    protected void onDestroy() {
        // Without this, the handler would keep running tick and would keep the destroyed activity
        // alive.
        handler.removeCallbacks(tick);
        super.onDestroy();
    }
}
