/*
 * Replacement of the app's web service (a stand-in that runs on loopback): the reply to one call
 * of the REST protocol (binary, JSON or XML body, 204, or an error).
 */
package com.welvavex.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Status, headers and body of a reply. A handler that sets nothing answers 204 No Content.
 */
public class RestReply {

	public static final String EXCEPTION_HEADER = "x-trimbleexception";

	private int status = 204;
	private byte[] body = new byte[0];
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public void noContent() {
		status = 204;
		body = new byte[0];
	}

	public void ok(String contentType, byte[] data) {
		status = 200;
		body = data;
		header("content-type", contentType);
	}

	/**
	 * A format=binary reply: objects written with BinaryObject, one after the other.
	 */
	public void binary(byte[]... objects) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] object : objects) {
			out.write(object);
		}
		ok("application/octet-stream", out.toByteArray());
	}

	public void json(String text) {
		ok("application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public void xml(String text) {
		ok("application/xml; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Header names are kept as given (lower case, as the client looks them up).
	 */
	public void header(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * The error reply: the x-trimbleexception header and a body in the format the client asked for,
	 * which the client reads as the exception type and message.
	 */
	public void error(int httpStatus, String type, String message, int format) throws IOException {
		headers.clear();
		status = httpStatus;
		header(EXCEPTION_HEADER, type);
		if (format == RestRequest.FORMAT_BINARY) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);
			dos.writeUTF(type);
			dos.writeUTF(message);
			dos.flush();
			body = out.toByteArray();
			header("content-type", "application/octet-stream");
		} else if (format == RestRequest.FORMAT_JSON) {
			body = ("{\"exception\":" + jsonString(type) + ",\"message\":" + jsonString(message) + "}")
					.getBytes(StandardCharsets.UTF_8);
			header("content-type", "application/json; charset=utf-8");
		} else {
			body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><response><err type=\"" + xmlText(type)
					+ "\" msg=\"" + xmlText(message) + "\"/></response>").getBytes(StandardCharsets.UTF_8);
			header("content-type", "application/xml; charset=utf-8");
		}
	}

	public int getStatus() {
		return status;
	}

	public byte[] getBody() {
		return body;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public static String jsonString(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	public static String xmlText(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
