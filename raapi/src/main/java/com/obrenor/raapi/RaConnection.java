/*
 * Carries the framed key/value protocol over one socket. send writes a request and reads the
 * reply's pair count, readReturnCode checks the first pair, and each request method reads the
 * remaining pairs, either into one Properties or split into records. The streams are buffered, so
 * only send's flush puts a request on the wire. Calls must not overlap, because requests and
 * replies share the streams with nothing but the counts to delimit them. An exception partway
 * through a reply leaves unread bytes that the next request would read as its own.
 */
package com.obrenor.raapi;

import com.obrenor.raapi.info.PipeInteger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * 与RA服务的连接。每个请求和应答都是一列有序的键值对：先写键值对的个数，再依次写键和值，
 * 每个字符串为4字节长度加UTF-8字节。应答的第一对是返回码（RETURN_CODE）。
 */
public class RaConnection {

	private Socket socket;

	private DataInputStream input;

	private DataOutputStream output;

	public RaConnection(Socket socket) throws IOException {
		this.socket = socket;
		input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	/**
	 * 发送请求，应答的键值放入out。
	 * 
	 * @return 返回码
	 */
	public long request(Properties in, Properties out) throws IOException {
		// The count includes the RETURN_CODE pair, which is why the loop starts at 1; for example,
		// a count of 3 puts two pairs into out.
		int count = send(in);
		long returnCode = readReturnCode();
		for (int i = 1; i < count; i++) {
			// Java evaluates arguments left to right, so the key is read before the value; a
			// repeated key overwrites the earlier value.
			out.setProperty(readString(), readString());
		}
		return returnCode;
	}

	/**
	 * 发送多条记录的查询：应答中NEXT_RESULT_TAG所指的键开始一条新记录（Properties，放入out），
	 * TOTAL_TAG所指的键是总数，SQL_开头的键放入sqlOut。
	 * 
	 * @return 返回码
	 */
	public long request(Properties in, Vector out, PipeInteger total,
			Properties sqlOut) throws IOException {
		// Both tags are taken from the request before it is sent; when one is absent it is null,
		// key.equals(null) is false, and that role never applies.
		String nextResultTag = in.getProperty("NEXT_RESULT_TAG");
		String totalTag = in.getProperty("TOTAL_TAG");
		int count = send(in);
		long returnCode = readReturnCode();
		Properties record = null;
		for (int i = 1; i < count; i++) {
			String key = readString();
			String value = readString();
			// SQL_ keys are tested first, so they never reach a record even if they match a tag.
			if (key.startsWith("SQL_")) {
				sqlOut.setProperty(key, value);
			} else if (key.equals(totalTag)) {
				// A non-numeric total throws NumberFormatException, which is unchecked and so is
				// not wrapped in IOException.
				total.setValue(Integer.parseInt(value));
			} else {
				// The first ordinary key opens a record even if it is not the tag, and every later
				// tag key opens another; for example, with tag A, the keys A, B, A give the
				// records {A,B} and {A}.
				if (record == null || key.equals(nextResultTag)) {
					record = new Properties();
					out.add(record);
				}
				record.setProperty(key, value);
			}
		}
		return returnCode;
	}

	/**
	 * 写出请求。
	 * 
	 * @return 应答的键值对个数
	 */
	private int send(Properties request) throws IOException {
		// Properties iterates in hash order, not insertion order, so the pairs go out in no fixed
		// order; a non-String key or value would throw ClassCastException below.
		output.writeInt(request.size());
		for (Iterator it = request.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			writeString((String) entry.getKey());
			writeString((String) entry.getValue());
		}
		output.flush();
		// Reading the reply's count here makes send block until the RA starts answering.
		return input.readInt();
	}

	private long readReturnCode() throws IOException {
		String key = readString();
		// Every reply must start with RETURN_CODE; any other first key is reported as an
		// IOException with that key.
		if (!"RETURN_CODE".equals(key)) {
			throw new IOException("应答没有返回码:" + key);
		}
		try {
			return Long.parseLong(readString());
		} catch (NumberFormatException e) {
			throw new IOException(e);
		}
	}

	private void writeString(String s) throws IOException {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		// The length is in bytes, not characters; "证书" is 2 characters but is written as 6 bytes.
		output.writeInt(bytes.length);
		output.write(bytes);
	}

	private String readString() throws IOException {
		byte[] bytes = new byte[input.readInt()];
		// readFully throws EOFException if the stream ends before the announced length.
		input.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * 关闭连接，关闭时的错误被忽略。
	 */
	public void close() {
		try {
			// Closing the socket also closes both streams wrapped around it.
			socket.close();
		} catch (IOException e) {
			// 连接已不可用
		}
	}
}
