/*
 * Persists one remote-has-update flag through a preferences cache named localstore, created when
 * the class loads; a flag never stored reads as false.
 */
package com.cyrotor.util;

import com.comm.util.AppContext;
import com.comm.util.SharedPreferencesCache;

public class LocalStore {

	public final static String REMOTE_HAS_UPDATE = "remote_has_update";

	public static SharedPreferencesCache cache = new SharedPreferencesCache(
			AppContext.getContext(), "localstore");
	
	public static void setRemoteHasUpdate(boolean hasUpdate) {
		cache.put(REMOTE_HAS_UPDATE, hasUpdate);
	}
	
	public static boolean getRemoteHasUpdate() {
		return cache.get(REMOTE_HAS_UPDATE, false);
	}

}
