/*
 * Activity that mirrors the progress of the update run by VersionService. While resumed, it binds
 * to the service, reads the current percentage through IUpdator and registers a listener for later
 * progress and cancel callbacks. Each value updates the bar and a percent label. The activity
 * finishes at 100, on a cancel from the service, or when either button is pressed, and the cancel
 * button first asks the service to cancel. Pausing unregisters the listener and unbinds, so the
 * binding lasts only from onResume to onPause.
 */
package com.cyrotor.update;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.comm.util.LogUtil;
import com.cyrotor.R;
import com.cyrotor.update.aidl.IUpdateListener;
import com.cyrotor.update.aidl.IUpdator;

public class ShowUpdateActivity extends Activity {
	private IUpdator mVersionUpdator = null;
	private UpdateListener mUpdateListener = null;
	/**
	 * True after a successful bindService until unbindService; this keeps onResume from binding
	 * twice and onPause from unbinding when not bound.
	 */
	private boolean mBinded = false;

	private ServiceConnection mConn = null;
	private Intent serviceIntent = null;

	private Button btnCancel = null;
	private Button btnMin = null;
	private ProgressBar pbUpdate = null;
	private TextView tvProgress = null;

	/**
	 * Formats an int as a percent label, e.g. 42 becomes "42%", since %% is a literal percent
	 * sign.
	 */
	private final String format = "%d%%";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_update);

		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnMin = (Button) findViewById(R.id.btnMin);
		pbUpdate = (ProgressBar) findViewById(R.id.pbUpdate);
		tvProgress = (TextView) findViewById(R.id.tvShowUpdateProgress);
		mUpdateListener = new UpdateListener();
		OnButtonClickListener listener = new OnButtonClickListener();
		btnCancel.setOnClickListener(listener);
		btnMin.setOnClickListener(listener);
		mConn = new UpdateServiceConnection();
		serviceIntent = new Intent(this, VersionService.class);
	}

	private class UpdateServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mVersionUpdator = IUpdator.Stub.asInterface(binder);
			try {
				int current = mVersionUpdator.getCurrentProgress();
				pbUpdate.setProgress(current);
				tvProgress.setText(String.format(format, current));

				// The update is already complete; finish does not return early, so the listener is
				// still registered below.
				if (current == 100) {
					finish();
				}

				boolean ok = mVersionUpdator.registerListener(mUpdateListener);
				LogUtil.d("registerListener:" + ok);
			} catch (Exception e) {
				// Retry by dropping any earlier listener and registering again.
				try {
					mVersionUpdator.unregisterListener();
					mVersionUpdator.registerListener(mUpdateListener);
				} catch (RemoteException e1) {
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogUtil.d("onServiceDisconnected:");
			try {
				mVersionUpdator.unregisterListener();
			} catch (RemoteException e) {
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!mBinded) {
			mBinded = bindService(serviceIntent, mConn, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mBinded) {
			try {
				// null while the connection has not arrived yet
				if (null != mVersionUpdator) {
					mVersionUpdator.unregisterListener();
				}
			} catch (RemoteException e) {
			}
			unbindService(mConn);
			mBinded = false;
		}
	}

	private class UpdateListener extends IUpdateListener.Stub {

		@Override
		public void progressUpdate(int value) throws RemoteException {
			pbUpdate.setProgress(value);
			tvProgress.setText(String.format(format, value));

			if (value == 100) {
				finish();
			}
		}

		@Override
		public void progressCanceled() throws RemoteException {
			finish();
		}
	}

	private class OnButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Cancel finishes whether or not the service call succeeds; minimize only closes the
			// screen without asking the service to cancel.
			if (v.getId() == R.id.btnCancel) {
				try {
					if (null != mVersionUpdator) {
						mVersionUpdator.cancelUpdate();
					}
					finish();
				} catch (RemoteException e) {
					finish();
				}
			} else if (v.getId() == R.id.btnMin) {
				finish();
			}
		}
	}
}
