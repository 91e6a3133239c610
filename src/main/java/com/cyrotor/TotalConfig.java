/*
 * Process-wide singleton holding two JSON configurations. The remote one is read from shared
 * preferences, with the bundled remote.cfg asset as the fallback; the local one is read from the
 * local.cfg asset. The getters read these objects once they are built. updateFromServer only
 * writes a new remote string to preferences, so the in-memory object does not change until a later
 * process builds the singleton again.
 */
package com.cyrotor;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.comm.util.AppContext;
import com.comm.util.IOUtil;
import com.comm.util.LogUtil;
import com.cyrotor.engine.HttpEngine;
import com.cyrotor.model.JsonRespWrapper;
import com.cyrotor.tasks.BaseHttpAsyncTask;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class TotalConfig {
	private static TotalConfig _instance = null;
	public static final String KEY_REMOTE_CFG = "remote.cfg";
	public static final String KEY_LOCAL_CFG = "local.cfg";
	JSONObject remote_cfg_obj = null;
	JSONObject local_cfg_obj = new JSONObject();

	public static synchronized TotalConfig instance() {
		if (null == _instance) {
			_instance = new TotalConfig();
		}
		return _instance;
	}

	/**
	 * If the stored string fails to parse, the asset copy is tried. If that also fails,
	 * remote_cfg_obj stays null. A failed local parse keeps the empty object, so getChannel
	 * returns "googleplay".
	 */
	private TotalConfig() {
		try {
			remote_cfg_obj = new JSONObject(AppContext.getSharedPrefernce().get(KEY_REMOTE_CFG, getRemoteCfgFromAssets()));

		} catch (Exception e) {
			e.printStackTrace();
			try {
				remote_cfg_obj = new JSONObject(getRemoteCfgFromAssets());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		try {
			local_cfg_obj = new JSONObject(getLocalCfgFromAssets());
		} catch (Exception e) {
		}
	}

	/**
	 * doInBackground sets code 0 only when the response parses as a JSON object. onPostExecute
	 * then saves the raw response text under KEY_REMOTE_CFG, so a failed request leaves the stored
	 * config as it was.
	 */
	protected void updateFromServer() {
		BaseHttpAsyncTask getConfigTask = new BaseHttpAsyncTask(HttpEngine.APP_CONFIG_URL) {
			private JSONObject _respOBJ;

			@Override
			protected JsonRespWrapper doInBackground(String... params) {
				int code;
				String msg;
				try {
					_resp = httpEngine.get(_url, httpParams);
					_respOBJ = new JSONObject(_resp);
					code = 0;
					msg = "ok";
				} catch (Exception e) {
					e.printStackTrace();
					msg = JsonRespWrapper.LOCAL_ERROR_MSG;
					code = JsonRespWrapper.LOCAL_ERROR;
				}
				return new JsonRespWrapper(code, msg);
			}

			@Override
			protected void onPostExecute(JsonRespWrapper resp) {
				LogUtil.d("response:" + _resp);
				if (0 == resp.code && _respOBJ != null) {
					AppContext.getSharedPrefernce().put(KEY_REMOTE_CFG, _resp);
				}
			}
		};
		getConfigTask.run();
	}

	/**
	 * Returns null if the asset cannot be opened or read.
	 */
	public static String getRemoteCfgFromAssets() {
		Resources res = AppContext.getContext().getResources();
		AssetManager assetManager = res.getAssets();
		String mapString = null;
		try {
			InputStream inputStream = assetManager.open(KEY_REMOTE_CFG);
			mapString = IOUtil.readStream(inputStream);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return mapString;
	}

	public static String getLocalCfgFromAssets() {
		Resources res = AppContext.getContext().getResources();
		AssetManager assetManager = res.getAssets();
		String mapString = null;
		try {
			InputStream inputStream = assetManager.open(KEY_LOCAL_CFG);
			mapString = IOUtil.readStream(inputStream);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return mapString;
	}

	/**
	 * Returns null only when no remote config was loaded; a missing "cates" key gives an empty
	 * string.
	 */
	public String getCates() {
		String cateStr = null;
		if (null != remote_cfg_obj) {
			cateStr = remote_cfg_obj.optString("cates");
		}
		return cateStr;
	}

	public JSONObject getHosts() {

		JSONObject hosts = null;
		if (null != remote_cfg_obj) {
			hosts = remote_cfg_obj.optJSONObject("hosts");
		}
		return hosts;
	}

	public String getChannel() {
		return local_cfg_obj.optString("channel", "googleplay");
	}
}
