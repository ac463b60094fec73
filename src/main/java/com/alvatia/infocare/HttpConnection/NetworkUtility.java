/*
 * Sends a multipart/form-data POST on a new thread and returns the response body to the caller,
 * which spins until the worker sets a completion flag. Bundle entries that are not byte arrays go
 * in first as text parts through encodePostBody, then the byte-array entries follow as raw parts,
 * and each part ends in a boundary delimiter. The result and the flag are static fields that every
 * call shares.
 */
package com.alvatia.infocare.HttpConnection;

import android.os.Bundle;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtility {

	/**
	 * Volatile so that the waiting loop in openConnection sees the worker's write, which happens
	 * only after response has been stored.
	 */
	private static volatile boolean responseFlag;
	static String response = "";

	public static String openConnection(final String url, final Bundle params,
			final boolean flag) {
		// Cleared before the worker starts, so the loop below waits for this call's request rather
		// than an earlier one.
		responseFlag = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(url)
							.openConnection();

					Bundle bundle = new Bundle();

					for (String key : params.keySet()) {
						if (params.get(key) instanceof byte[]) {
							bundle.putByteArray(key, params.getByteArray(key));
						}
					}

					con.setRequestMethod("POST");

					// The boundary declared here has to match the delimiter strings written into
					// the body below.
					con.setRequestProperty("Content-Type",
							"multipart/form-data;boundary="
									+ "---------------------------14737809831466499882746641449");
					con.setDoOutput(true);
					con.setDoInput(true);

					con.connect();

					OutputStream os = new BufferedOutputStream(
							con.getOutputStream());

					os.write(("--" + "---------------------------14737809831466499882746641449" + "\r\n").getBytes());
					os.write(encodePostBody(params,
							"---------------------------14737809831466499882746641449")
							.getBytes());
					os.write(("\r\n" + "--" + "---------------------------14737809831466499882746641449" + "\r\n").getBytes());

					if (!bundle.isEmpty()) {

						for (String key : bundle.keySet()) {

							// A key named file, in any letter case, is sent as a file part named
							// test.png with a binary content type.
							if (key.equalsIgnoreCase("file")) {

								os.write(("Content-Disposition: form-data;"
										+ "name=\"" + "file" + "\"; filename=\""
										+ "test.png" + "\"" + "\r\n")
										.getBytes());
								os.write(("Content-Type: application/octet-stream"
										+ "\r\n" + "\r\n").getBytes());
								os.write(bundle.getByteArray(key));

								os.write(("\r\n"
										+ "--"
										+ "---------------------------14737809831466499882746641449"
										+ "\r\n").getBytes());

							} else {
								os.write(("Content-Disposition: form-data; name=\""
										+ key + "\"\r\n\r\n").getBytes());
								os.write(bundle.getByteArray(key));
								os.write(("\r\n"
										+ "--"
										+ "---------------------------14737809831466499882746641449"
										+ "\r\n").getBytes());
							}

						}
					}
					os.flush();

					response = read(con.getInputStream());

				} catch (Exception e) {
					// Any failure yields an empty string, the same value as an empty reply body.
					response = "";
					Log.e("Network Utility", e.toString());
				}

				responseFlag = true;
			}
		}).start();

		// Blocks until the background request has finished.
		while (!responseFlag) {

		}

		return response;
	}

	/**
	 * A null Bundle gives an empty string; {name: "a"} with boundary B gives the name header, a
	 * blank line, a, then CRLF, two dashes, B and CRLF.
	 */
	public static String encodePostBody(Bundle parameters, String boundary) {
		if (parameters == null)
			return "";
		StringBuilder sb = new StringBuilder();

		for (String key : parameters.keySet()) {
			if (parameters.getByteArray(key) instanceof byte[]) {
				continue;
			}
			sb.append("Content-Disposition: form-data; name=\""
					+ key
					+ "\"\r\n\r\n"
					+ parameters.getString(key));
			sb.append("\r\n" + "--" + boundary + "\r\n");
		}

		return sb.toString();
	}

	/**
	 * Lines are appended without separators, so a body of "a\nb" comes back as "ab"; the stream is
	 * closed before returning.
	 */
	static String read(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			sb.append(line);
		}
		in.close();
		return sb.toString();
	}
}
