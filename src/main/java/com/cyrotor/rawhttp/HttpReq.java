/*
 * Builds a raw HTTP/1.1 request by hand and sends it over a plain socket. The constructor parses
 * the URL, and form and the header setters collect state. executeAndGetStream writes the request
 * line, headers, fixed default headers and an optional form body, then returns the socket's input
 * stream. executeString and executeStream pass that stream to HttpUtil, which parses the whole
 * response, and close it afterwards.
 */
package com.cyrotor.rawhttp;

import android.net.Uri;
import android.text.TextUtils;

import com.comm.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpReq {
	private String url;
	private String method;
	private Uri _uri;
	private HashMap<String, String> headers = new HashMap<String, String>();
	private Map<String, ?> _forms = null;

	public HttpReq(String method, String url) {
		this.url = url;
		this._uri = Uri.parse(url);
		this.method = method;
	}
	

	/**
	 * A null or empty map leaves any earlier form in place; the map is stored by reference, so
	 * later changes to it show up in the body.
	 */
	public HttpReq form(Map<String, ?> forms) {
		if (forms == null || forms.isEmpty()) {
			return this;
		}
		this._forms = forms;
		return this;
	}
	
	/**
	 * URL-encodes keys and values into key=value pairs joined by "&", in the map's iteration
	 * order, e.g. {q: "a b"} gives "q=a+b"; a null value yields "key=" with nothing after.
	 */
	private String getFormData() {
		if (_forms == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		boolean frist = true;
		for (Map.Entry<String, ?> entry : _forms.entrySet()) {
			if (!frist) {
				sb.append("&");
			}
			
			frist = false;
			sb.append(URLEncoder.encode(entry.getKey()));
			sb.append("=");
			if (entry.getValue() != null) {
				sb.append(URLEncoder.encode(entry.getValue().toString()));
			}
		}
		
		return sb.toString();
	}

	/**
	 * Keys are lowercased here, while setHeaders stores keys as given; getHeader needs the same
	 * case as the stored key.
	 */
	public void setHeader(String key, String val) {
		headers.put(key.toLowerCase(), val);
	}
	
	public HttpReq setHeaders(HashMap<String, String> headers) {
		if (headers != null) {
			for (String key : headers.keySet()) {
				this.headers.put(key, headers.get(key));
			}
		}
		
		return this;
	}

	/**
	 * Exact-key lookup; an empty stored value counts as missing and yields def.
	 */
	public String getHeader(String key, String def) {
		String val = headers.get(key);
		if (TextUtils.isEmpty(val)) {
			val = def;
		}
		return val;
	}

	public String getHeader(String key) {
		return getHeader(key, null);
	}
	
	/**
	 * The response is read fully into memory before the socket stream is closed, so the returned
	 * stream stays readable afterwards.
	 */
	public InputStream executeStream() throws IOException{
		InputStream ins = executeAndGetStream();
		try {
			return HttpUtil.readRespAsInputStream(ins);
		} finally {
			ins.close(); // closes the socket
		}
	}

	public String executeString() throws IOException {
		InputStream ins = executeAndGetStream();
		try {
			return HttpUtil.readRespAsString(ins);
		} finally {
			ins.close(); // closes the socket
		}
	}
	
	public InputStream executeAndGetStream() throws IOException {
		// Port defaults to 80 when the URL has none; the scheme is not checked, so the connection
		// is plain TCP.
		int port = _uri.getPort() == -1 ? 80 : _uri.getPort();
		Socket s = new Socket(_uri.getHost(), port);
		OutputStream os = s.getOutputStream();
		InputStream ins = s.getInputStream();
		StringBuilder sb = new StringBuilder();
		String path = _uri.getPath();

		// The request target is the path plus the query only, without scheme or host.
		if (!TextUtils.isEmpty(_uri.getQuery())) {
			path = path + "?" + _uri.getQuery();
		}

		sb.append(String.format("%s %s HTTP/1.1\r\n", method.toUpperCase(), path));

		boolean hostAdded = false;
		String host = _uri.getHost();

		// A stored Host header replaces the URL host in the single HOST line written below, so the
		// line is not sent twice.
		for (String key : headers.keySet()) {
			if (key.equalsIgnoreCase("HOST")) {
				host = getHeader(key);
				continue;
			}

			sb.append(String.format("%s: %s\r\n", key, getHeader(key)));
		}

		if (!hostAdded) {
			sb.append(String.format("HOST: %s\r\n", host));
		}

		// default headers
		sb.append("Accept:text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8\r\n");
		sb.append("Accept-Encoding:gzip,deflate,sdch\r\n");
		sb.append("Accept-Language:zh-CN,zh;q=0.8,zh-TW;q=0.6,en;q=0.4\r\n");
		sb.append("Cache-Control:max-age=0\r\n");
		byte[] formByte = null;
		String formData = getFormData();
		// The form is sent only for POST with non-empty form data; Content-Length counts the same
		// default-charset bytes that are written after the blank line.
		if (!TextUtils.isEmpty(formData) && "POST".equals(method.toUpperCase())) {
			formByte = formData.getBytes();
			sb.append("Content-Length:" + formByte.length + "\r\n");
		}

		// The blank line ends the header block; any body must follow it.
		sb.append("\r\n");
		LogUtil.d("request:" + sb.toString());
		os.write(sb.toString().getBytes());
		if (formByte != null) {
			os.write(formByte);
		}
		os.flush();
		LogUtil.d("flush to socket");
		// The caller owns this stream; closing it closes the socket.
		return ins;
	}

	
}
