/*
 * Turns a socket input stream into a complete HTTP response held in memory. readHttpResponseBuffer
 * reads until HttpResp finds the header and shifts body bytes already received to the buffer
 * start. It then picks chunked or length-based body reading. readRespAsString and
 * readRespAsInputStream build on it and gunzip the body when Content-Encoding is gzip.
 * getCyroTorUseSocketInThread sends a GET from a background thread and logs the text.
 */
package com.cyrotor.rawhttp;

import android.util.Pair;

import com.comm.util.IOUtil;
import com.comm.util.LogUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

public class HttpUtil {
	public static Pair<ByteBuffer, HttpResp> readHttpResponseBuffer(InputStream ins) throws IOException{
		// The header and the first body bytes must fit in 8192 bytes; this buffer is not grown
		// while the header is searched for, so a longer header makes put throw
		// BufferOverflowException.
		ByteBuffer buffer = ByteBuffer.allocate(8192);
		byte[] tmp = new byte[1024];
		int ret;

		HttpResp head = null;
		while (true) {
			ret = ins.read(tmp, 0, tmp.length);
			// An end of stream before a complete header throws.
			if (ret <= 0)
				throw new IOException();
			
			buffer.put(tmp, 0, ret);
			LogUtil.d("add ret to buff:" + ret);
			// The whole buffer is rescanned after each read.
			head = HttpResp.tryGetHttpRespHead(buffer);
			if (head != null) {
				break;
			}
		}

		LogUtil.d("detect head");
		
		int headLength = head.getContentStart();
		byte[] realbuffer = buffer.array();
		LogUtil.d("buffer.position():" + buffer.position());
		// move the body bytes already read to the start of the buffer
		for (int i = 0; i < buffer.position() - headLength; ++i) {
			realbuffer[i] = realbuffer[headLength + i];
		}
		
		// Leaves the body bytes readable from 0 to limit, the layout readChunckedBody expects.
		buffer.position(buffer.position() - headLength);
		buffer.limit(buffer.position());
		buffer.position(0);

		ByteBuffer result;
		if (head.isChunked()) {
			LogUtil.d("is chuncked:" + buffer.position());
			LogUtil.d("is chuncked limit:" + buffer.limit());
			result = head.readChunckedBody(ins, buffer);
		} else {
			LogUtil.d("is content length");
			// Switches to append mode, with position at the end of data and limit at capacity, the
			// layout readContentLengthBody writes into.
			buffer.position(buffer.limit());
			buffer.limit(buffer.capacity());
			result = head.readContentLengthBody(ins, buffer, head.getContentLength());
		}

		// In both branches the body ends at result's position; the backing array may hold more
		// bytes past it.
		return new Pair<ByteBuffer, HttpResp>(result, head);
	}
	
	public static InputStream readRespAsInputStream(InputStream ins) throws IOException{
		Pair<ByteBuffer, HttpResp> resp = readHttpResponseBuffer(ins);
		ByteBuffer result = resp.first;
        InputStream stream;
        if (resp.second.isContentGziped()) {
            // Only the bytes up to position are the body.
            InputStream resultIns = new ByteArrayInputStream(result.array(), 0, result.position());
            stream = new GZIPInputStream(resultIns);
        } else {
            stream = new ByteArrayInputStream(result.array(), 0, result.position());
        }

		return stream;
	}

    public static String readRespAsString(InputStream ins) throws IOException{
        Pair<ByteBuffer, HttpResp> resp = readHttpResponseBuffer(ins);
        ByteBuffer result = resp.first;
        String s;
        if (resp.second.isContentGziped()) {
            InputStream resultIns = new ByteArrayInputStream(result.array(), 0, result.position());
            GZIPInputStream gzipStream = new GZIPInputStream(resultIns);
            s = IOUtil.readStream(gzipStream);
        } else {
            // Decoded with the platform default charset.
            s = new String(result.array(), 0, result.position());
        }

        return s;
    }
    
    /**
     * Reads UTF-8 text line by line and joins the lines without their line breaks; null input or
     * any exception yields an empty string.
     */
    public static String readStream(InputStream is) {
		String str = "";
		if (is != null) {
			try {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is, "utf-8"));
				StringBuffer sb = new StringBuffer();
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				str = sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return str;
	}
    

	public static void getCyroTorUseSocketInThread(){
		new Thread(new Runnable() {
			
			private void runRawSocket(){
				try {
					Socket s = new Socket("www.photosite.example", 80);
					OutputStream os = s.getOutputStream();
					InputStream ins = s.getInputStream();
					StringBuilder sb = new StringBuilder();
					sb.append("GET http://www.photosite.example/ HTTP/1.1\r\n");
					sb.append("HOST: www.photosite.example\r\n");
					sb.append("Accept-Language:zh-CN,zh;q=0.8,zh-TW;q=0.6,en;q=0.4\r\n");
					sb.append("Cache-Control:max-age=0\r\n");
					sb.append("\r\n");
					os.write(sb.toString().getBytes());
					os.flush();
					LogUtil.d("flush to socket");
					HttpUtil.readRespAsString(ins);

					LogUtil.d("after read http resp header");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void run() {
				// Exceptions are only logged, so the caller that started the thread never sees a
				// failure.
				HttpReq req;
				try {
					req = new HttpReq("GET", "http://www.photosite.example/");
                    LogUtil.d(req.executeString());
				} catch (Exception e) {
					LogUtil.d("get http result error");
					e.printStackTrace();
				}
			}
		}).start();
	}
    
    
}
