// Stand-in for the ixintui push service (not rebuilt): registering only logs; messages reach
// the app as com.ixintui.action.* broadcasts to PushReceiver.
package com.ixintui.pushsdk;

import android.content.Context;
import android.util.Log;

public class PushSdkApi {

    public static void register(Context context, int appId, String channel, String version) {
        Log.d("PushSdkApi", "register " + appId + " " + channel + " " + version);
    }
}
