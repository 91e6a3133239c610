/*
 * Handles push broadcasts by branching on the intent action. Message broadcasts carry a JSON
 * payload that is parsed and handed to PushProcessor. Result broadcasts report how a command went
 * and are only logged. Notification-click broadcasts log the message text, and any other action is
 * ignored.
 */
package com.cyrotor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.comm.PushProcessor;
import com.comm.util.LogUtil;

import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The payload must be valid JSON. A parse failure, or any exception from the processor, is
        // caught and printed, so a bad message is dropped without crashing the receiver.
        if (action.equals("com.ixintui.action.MESSAGE")) {

            String message = intent.getStringExtra("com.ixintui.MESSAGE");

            String addition = intent.getStringExtra("com.ixintui.ADDITION");
            LogUtil.d("extra:" + addition);
            LogUtil.d("recv msg:" + message);


            try {
                JSONObject msgJson = new JSONObject(message);
                PushProcessor.processPushMessage(msgJson);
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else if (action.equals("com.ixintui.action.RESULT")) {
            String cmd = intent.getStringExtra("com.ixintui.COMMAND");
            // A missing code extra reads as 0 and so counts as success below. Any non-zero code
            // takes the error branch.
            int result = intent.getIntExtra("com.ixintui.CODE", 0);
            String addition = intent.getStringExtra("com.ixintui.ADDITION");

            if (result != 0) {
                String error = intent.getStringExtra("com.ixintui.ERROR");
                LogUtil.d("command is: " + cmd + " result error: " + error);
            } else {
                LogUtil.d("command is: " + cmd + " result ok");
                // For a successful register command, the addition extra holds the id the push
                // service assigned, which is why it is logged here.
                if ("register".equals(cmd)) {
                    LogUtil.d("recv aixintui id:" + addition);
                }
            }

            if (addition != null) {
                LogUtil.d("result extra: " + addition);
            }

            LogUtil.d("result:" + "command is: " + cmd + " result code: " + result + " extra:" + addition + " error:" + intent.getStringExtra("com.ixintui.ERROR"));

        } else if (action.equals("com.ixintui.action.notification.CLICK")) {
            String msg = intent.getStringExtra("com.ixintui.MESSAGE");
            LogUtil.d("notification click received, msg is: " + msg);
        }


    }

}
