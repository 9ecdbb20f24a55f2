/*
 * Each call starts a new thread, builds the whole request body in memory, posts it with
 * HttpURLConnection and reads the answer as UTF-8 text. The outcome is wrapped in a ResponseEntity
 * and posted through a Handler bound when the controller was made. Success means only that a 200
 * arrived; a thrown exception and any other status both give null content and go to
 * onGetDataFailed. Calls made one after another run on separate threads, so their callbacks can
 * arrive in any order.
 */
package com.elvatix.qexpress.http.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.pc.ioc.internet.ResponseEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts a request off the calling thread and calls the listener back on the calling thread's
 * looper. A network error or an answer other than 200 goes to onGetDataFailed.
 */
public class BaseGetDataController {
	/**
	 * Every multipart part starts with "--" and this text, and the body ends with it followed by
	 * "--".
	 */
	private static final String BOUNDARY = "----qexpress-boundary";
	private final OnDataGetListener listener;
	private final Handler handler;

	public BaseGetDataController(Context context, OnDataGetListener listener) {
		this.listener = listener;
		// A thread with no looper falls back to the main looper, so callbacks then run on the UI
		// thread.
		Looper looper = Looper.myLooper();
		this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	/** Posts the parameters as a form. */
	public void getData(String url, LinkedHashMap<String, String> params) {
		// Null files selects the URL-encoded branch of post.
		getData(url, params, null);
	}

	/** Posts the parameters and the files as multipart. */
	public void getDatas(String url, LinkedHashMap<String, String> params,
			LinkedHashMap<String, File> files) {
		getData(url, params, files);
	}

	public void getData(final String url, final LinkedHashMap<String, String> params,
			final LinkedHashMap<String, File> files) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays null when post throws or the status is not 200, and the listener then gets
				// a ResponseEntity built from null.
				String content = null;
				try {
					content = post(url, params, files);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final ResponseEntity entity = new ResponseEntity(content);
				final boolean ok = content != null;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (ok) {
							listener.onGetDataSuccesed(entity);
						} else {
							listener.onGetDataFailed(entity);
						}
					}
				});
			}
		}).start();
	}

	private static String post(String url, LinkedHashMap<String, String> params,
			LinkedHashMap<String, File> files) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Only null picks the form encoding; an empty file map still sends multipart with just the
		// text parts.
		if (files == null) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			StringBuilder sb = new StringBuilder();
			// params must not be null in either branch: the resulting exception is caught in run
			// and reported as a failure.
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Keys and values are percent-encoded and a null value is sent empty, e.g. {"a":"1
				// 2","b":null} becomes a=1+2&b=.
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
			body.write(sb.toString().getBytes("UTF-8"));
		} else {
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			for (Map.Entry<String, String> e : params.entrySet()) {
				// Unlike the form branch, multipart names and values are written without escaping.
				body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
						+ e.getKey() + "\"\r\n\r\n" + (e.getValue() == null ? "" : e.getValue())
						+ "\r\n").getBytes("UTF-8"));
			}
			for (Map.Entry<String, File> e : files.entrySet()) {
				body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
						+ e.getKey() + "\"; filename=\"" + e.getValue().getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				// Each file is copied whole into memory; a missing file throws and fails the
				// entire request.
				InputStream in = new FileInputStream(e.getValue());
				copy(in, body);
				in.close();
				body.write("\r\n".getBytes("UTF-8"));
			}
			body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		}
		OutputStream out = conn.getOutputStream();
		body.writeTo(out);
		out.close();
		// Any status other than 200, e.g. 201, counts as failure, and its body is not read.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			return null;
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		InputStream in = conn.getInputStream();
		copy(in, answer);
		in.close();
		conn.disconnect();
		// Decoded as UTF-8 whatever charset the server declares.
		return answer.toString("UTF-8");
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
