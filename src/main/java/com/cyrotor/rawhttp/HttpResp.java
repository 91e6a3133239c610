/*
 * Parses an HTTP response read from a raw byte stream. tryGetHttpRespHead scans a ByteBuffer for
 * the blank line that ends the header and builds an instance with the status line, the headers and
 * the offset where the body starts. The caller then reads the body with readChunckedBody or
 * readContentLengthBody, both of which grow buffers through readFromStreamToBuffer and
 * extendByteBuffer. Header names and values are stored lowercase, so lookups go through getHeader,
 * which lowercases the key.
 */
package com.cyrotor.rawhttp;

import com.comm.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class HttpResp {

	public String httpVersion;
	public int statusCode;
	public String statusInfo;

	public HashMap<String, String> headers = new HashMap<String, String>();
	
	/**
	 * Offset of the first body byte in the buffer given to tryGetHttpRespHead, just past the CRLF
	 * CRLF.
	 */
	public int conentStart = 0;

	/** The content length of a body that runs until the connection closes. */
	public static final int LENGTH_UNTIL_CLOSE = Integer.MAX_VALUE;
	
	public HttpResp() {
		
	}
	
	/**
	 * Splits at the first colon only, so "Host: a:80" keeps "a:80" as the value; a line without a
	 * colon throws ArrayIndexOutOfBoundsException.
	 */
	public void addHead(String line){
		String[] part = line.split(":", 2);
		LogUtil.d("parts:" + part.length);
		headers.put(part[0].trim().toLowerCase(), part[1].trim().toLowerCase()); 
	}
	
	/**
	 * "HTTP/1.1 200 OK" gives version HTTP/1.1, code 200 and info OK; the limit of 3 keeps spaces
	 * inside the reason phrase, and a line with fewer than three parts throws.
	 */
	public void setStatusLine(String line) {
		String[] part = line.trim().split(" ", 3);
		LogUtil.d("PARTLENGTH:" + part.length);
		statusCode = Integer.parseInt(part[1]);
		httpVersion = part[0];
		statusInfo  = part[2];
	}

	public int getContentStart(){
		return conentStart;
	}
	
	/**
	 * A declared length is parsed as is; a non-numeric value throws NumberFormatException.
	 */
	public int getContentLength() {
		String length = getHeader("Content-Length");
		// Without a length the body runs until the connection closes; 204 and 304 have none.
		if (length == null) {
			return statusCode == 204 || statusCode == 304 ? 0 : LENGTH_UNTIL_CLOSE;
		}
		return Integer.parseInt(length);
	}
	
	public boolean isChunked(){
		return "chunked".equalsIgnoreCase(getHeader("Transfer-Encoding"));
	}
	
	/**
	 * Scans bytes 0 to position-1 of the array-backed buffer for CRLF CRLF and returns null until
	 * the whole header has arrived, so the caller can read more and retry. The header text is
	 * decoded with the platform default charset.
	 */
	public static HttpResp tryGetHttpRespHead(ByteBuffer byteBuffer) {
		LogUtil.d("start detect head");
		byte[] mark = new byte[] {'\r', '\n', '\r', '\n'};
		int len = byteBuffer.position();
		byte[] buffer = byteBuffer.array();
		boolean found =  false;
		// Stopping at len - 4 keeps the four-byte compare inside the bytes received.
		for (int i = 0; i <= len - 4; ++i) {
			found = false;
			for(int k = 0 ; k < 4; ++k){
				if(buffer[i+k] != mark[k])
					break;
				if(k == 3){
					LogUtil.d("found at last");
					found = true;
				}
				
			}
			if(!found)
				continue;
			
			HttpResp resp = new HttpResp();
			resp.conentStart = i + 4;
			String s = new String(buffer, 0, resp.conentStart);
			LogUtil.d("found head:" + s);
			// split drops the trailing empty strings left by the final CRLF CRLF, so only the
			// status line and header lines remain.
			String[] lines = s.split("\\r\\n");
			LogUtil.d("LENGTH:" + lines.length);
			resp.setStatusLine(lines[0]);
			LogUtil.d("after set status line");
			for(int k = 1 ; k < lines.length; ++k){
				LogUtil.d("add header start");
				resp.addHead(lines[k]);
				LogUtil.d("add header end");
			}
			LogUtil.d("after set header");
			return resp;
		}
		LogUtil.d("didn't found head");
		return null;
		
	}

	public String getHeader(String s) {
		return headers.get(s.toLowerCase());
	}
	
	/**
	 * Decodes chunked transfer coding, taking bytes first from buffer (position at the next unread
	 * body byte, limit at the end of data) and then from the stream, and appends each chunk's data
	 * to a new buffer. Each pass reads a hex size line, then copies that many bytes. A size of 0
	 * ends the body, and nothing after it is read. The result's position is the decoded length.
	 */
	public ByteBuffer readChunckedBody(InputStream ins, ByteBuffer buffer) throws IOException{
		ByteBuffer result = ByteBuffer.allocate(buffer.capacity());
		byte[] tmp = new byte[1024];
		int chunckLen, tmpByte, digit;
		boolean firstFound = false;
		boolean digitFound;
		while (true) {
			chunckLen = 0;
			firstFound = false;
			digitFound = false;
			while (true) {
				// Refills when at most one byte is left, asking the stream for at least one more.
				if (buffer.remaining() <= 1) {
					// read now
					LogUtil.d("read from ins when in read head");
					buffer = readFromStreamToBuffer(buffer, ins, tmp, 1);
					continue;
				}
				tmpByte = buffer.get();
				if (tmpByte == '\r') {
					LogUtil.d("found:\\r");
					firstFound = true;
					continue;
				}
				// A CRLF ends the size line only after a hex digit; a CRLF before any digit closes
				// the previous chunk's data and is skipped.
				if (tmpByte == '\n') {
					if (firstFound) {
						if (!digitFound) {
							// line break that closes the previous chunk's data
							firstFound = false;
							continue;
						}
						LogUtil.d("found:\\r\\n and break");
						break;
					} else {
						firstFound = false;
					}
					
					continue;
				} else {
					firstFound = false;
					digitFound = true;
					// Hex digits accumulate, e.g. "1A" gives 1*16 + 10 = 26.
					if (tmpByte >= '0' && tmpByte <= '9') {
						digit = tmpByte - '0';
					} else if (tmpByte >= 'A' && tmpByte <= 'F') {
						digit = tmpByte - 'A' + 10;
					} else if (tmpByte >= 'a' && tmpByte <= 'f') {
						digit = tmpByte - 'a' + 10;
					} else {
						throw new IOException("invalid chunk size");
					}
					
					// Rejecting values above MAX_VALUE >> 4 keeps the shift from overflowing into
					// a negative size.
					if (chunckLen > (Integer.MAX_VALUE >> 4)) {
						throw new IOException("chunk size too large");
					}
					chunckLen = (chunckLen << 4) + digit;
					LogUtil.d("length:" + tmpByte);
				}
			}

			LogUtil.d("chunck leng:" + chunckLen);
			if (chunckLen == 0) {
				break;
			}
			LogUtil.d("chunckLength:" + chunckLen);

			LogUtil.d("buffer.remaining:" + buffer.remaining());
			LogUtil.d("buffer.position:" + buffer.position());

			// Reads just enough more that the whole chunk sits in buffer before it is copied.
			if (buffer.remaining() < chunckLen) {
				buffer = readFromStreamToBuffer(buffer, ins, tmp, chunckLen - buffer.remaining());
			}

			if (result.remaining() < chunckLen) {
				result = extendByteBuffer(result, chunckLen);
			}
			
			result.put(buffer.array(), buffer.position(), chunckLen);
			buffer.position(buffer.position() + chunckLen);
		}

		return result;
	}

	
	
	/**
	 * Copies bytes 0 to position-1 into a buffer of twice the old capacity plus needLen, capped at
	 * Integer.MAX_VALUE, e.g. 8192 with 1024 needed gives 17408; the copy's position ends after
	 * the copied bytes.
	 */
	public static ByteBuffer extendByteBuffer(ByteBuffer result, int needLen) {
		long newCapacity = Math.min((long) result.capacity() * 2 + needLen, Integer.MAX_VALUE);
		ByteBuffer tmpBuffer = ByteBuffer.allocate((int) newCapacity);
		tmpBuffer.put(result.array(), 0, result.position());
		return tmpBuffer;
	}

	/**
	 * Appends at least minLength bytes after the buffer's limit (the end of valid data), growing
	 * the buffer as needed. It then restores the original position, so unread bytes stay readable
	 * and limit marks the new end. A single read may add more than minLength, and an end of stream
	 * before minLength throws IOException.
	 */
	public static ByteBuffer readFromStreamToBuffer(ByteBuffer buffer, InputStream ins, byte[] tmp, int minLength) throws IOException {
		int pos = buffer.position();
		int readLen;
		// Writing starts at limit rather than position, so bytes not yet consumed are not
		// overwritten.
		buffer.position(buffer.limit());
		int remainLength = minLength;
		LogUtil.d("remainLength:" + remainLength);
		while (remainLength > 0) {
			readLen = ins.read(tmp, 0, tmp.length);
			if (readLen <= 0) {
				LogUtil.d("readLen less than 0");
				throw new IOException("read error");
			}
			
			LogUtil.d("read length:" + readLen);
			
			if (buffer.capacity() < buffer.position() + readLen) {
				buffer = extendByteBuffer(buffer, readLen);
			}
			
			LogUtil.d("after extend:");
			buffer.limit(buffer.position() + readLen);
			buffer.put(tmp, 0, readLen);
			remainLength -= readLen;
			LogUtil.d("remain length:" + remainLength);
		}
		
		LogUtil.d("haha:");
		buffer.position(pos);
		LogUtil.d("buffer.position:" + buffer.position());
		LogUtil.d("buffer.remaing:" + buffer.remaining());
		return buffer;
	}

    public boolean isContentGziped() {
        return "gzip".equalsIgnoreCase(getHeader("Content-Encoding"));
    }

	/**
	 * Reads until contentLength body bytes sit in buffer; position marks the end of the data and
	 * so gives the body length. With LENGTH_UNTIL_CLOSE it reads until the end of the stream.
	 */
	public ByteBuffer readContentLengthBody(InputStream ins,
			ByteBuffer buffer, int contentLength) throws IOException {
		LogUtil.d("content length:" + contentLength);
        if (contentLength < 0) {
            throw new IOException("invalid content length");
        }
        // Extra bytes already received past the declared length are dropped by moving position
        // back.
        if (buffer.position() > contentLength) {
            buffer.position(contentLength);
        }

        int remainLength = contentLength - buffer.position();
		int readLen;
		LogUtil.d("postion:" + buffer.position());
		while(remainLength > 0){
			// Reads at most 1024 bytes at a time and grows the buffer before each read.
			int toRead = Math.min(1024, remainLength);
			if (buffer.capacity() < buffer.position() + toRead) {
				buffer = extendByteBuffer(buffer, toRead);
			}
			readLen = ins.read(buffer.array(), buffer.position(), toRead);
			if(readLen <= 0){
				LogUtil.d("wrong length");
				// An early end of stream is an error only when a real length was declared; for
				// LENGTH_UNTIL_CLOSE it is the normal end.
				if (contentLength != LENGTH_UNTIL_CLOSE) {
					throw new IOException("body shorter than its content length");
				}
				break;
			}
			
			buffer.position(buffer.position() + readLen);
			remainLength -= readLen;
		}
		
		return buffer;
	}
	
}
