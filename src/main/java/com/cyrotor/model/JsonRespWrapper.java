/*
 * Pairs a response code with its raw data string; LOCAL_ERROR and its message are the values for a
 * failed request.
 */
package com.cyrotor.model;

public class JsonRespWrapper {
	public int code;
	public String data;
	public static final int LOCAL_ERROR = - 1;
	public static final String LOCAL_ERROR_MSG = "请求服务器失败，请重新再试";

    public JsonRespWrapper(int code, String data){
        this.code = code;
        this.data = data;
    }

    public JsonRespWrapper(){}
}
