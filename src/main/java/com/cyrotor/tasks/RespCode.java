/*
 * Holds the code and user-facing message for a failed server request.
 */
package com.cyrotor.tasks;

public class RespCode {

    public static final int COMM_ERROR = -1;

    public static String getCommErrorMsg() {
        return "请求服务器失败，请重试!";
    }

}
