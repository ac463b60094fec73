/*
 * Runs one GET or POST on an AsyncTask and reports either the body or an error text to a
 * WebRequestListener. execute first checks for an active, connected network, and when there is
 * none it calls onRequestError at once without starting a task. GET requests put the Bundle into
 * the query string and read through HttpURLConnection, while any other request type is sent as a
 * form-encoded POST through Apache HttpClient. An optional progress dialog is shown before the
 * request and dismissed before the listener is called.
 */
package com.alvatia.infocare.HttpConnection;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class WebRequest {

	private Context context;
	private WebRequestListener webRequestListener;
	private Bundle bundleParams;
	private String requestType;
	private String url;

	/**
	 * When false, no progress dialog is created, so progressDialog stays null.
	 */
	private boolean progress_flag = true;

	public WebRequest(Context context, WebRequestListener webRequestListener, String requestType, String url, Bundle bundleParams, boolean progress_flag) {
		this.context = context;
		this.webRequestListener = webRequestListener;
		this.url = url;
		this.requestType = requestType;
		this.bundleParams = bundleParams;
		this.progress_flag = progress_flag;
	}

	public void execute() {

		if (isConnectionAvailable(context))
			new WebRequestAsyncTask().execute();
		else
			webRequestListener.onRequestError("No Internet Available");

	}

	/**
	 * Joins URL-encoded key=value pairs with & in keySet order; {a: "x y", b: "1"} gives
	 * a=x+y&b=1, and a null Bundle gives an empty string.
	 */
	public static String encodeUrl(Bundle parameters) {
		if (parameters == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String key : parameters.keySet()) {
			if (first)
				first = false;
			else
				sb.append("&");
			sb.append(URLEncoder.encode(key) + "="
					+ URLEncoder.encode(parameters.getString(key)));
		}
		return sb.toString();
	}
	
	public static boolean isConnectionAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	private String read(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			sb.append(line);
		}
		in.close();
		return sb.toString();
	}

	private class WebRequestAsyncTask extends AsyncTask<String, Void, String> {

		ProgressDialog progressDialog;
		/**
		 * Written in doInBackground and read in onPostExecute to pick which listener method
		 * receives the string.
		 */
		boolean isResponseSuccess;

		@Override
		protected void onPreExecute() {
			if (progress_flag)
				progressDialog = ProgressDialog.show(context, "Please wait...",
						"Please wait...", false);
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... uri) {
			String responseString = "";
			// A local copy, so appending the query string leaves the field unchanged.
			String url = WebRequest.this.url;

			if ("GET".equals(requestType)) {

				if (bundleParams != null) {
					url = url + "?" + encodeUrl(bundleParams);
					Log.e("URL: ", url);

				}
				try {

					URL url1 = new URL(url);
					HttpURLConnection urlConnection = (HttpURLConnection) url1.openConnection();
					urlConnection.setRequestMethod(requestType);

					// Asking for the status code sends the request; getInputStream then throws for
					// an error status, which lands in the catch as a failure.
					Log.e("WS Response Code: ", "" + urlConnection.getResponseCode());

					responseString = read(urlConnection.getInputStream());

					isResponseSuccess = true;

				} catch (Exception e) {
					isResponseSuccess = false;
					// The exception text becomes the message passed to onRequestError.
					responseString = e.toString();
				}

			} else {

				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(url);
					// Add your data

					if (bundleParams == null) {
						// With no parameters the POST is not sent; isResponseSuccess keeps its
						// default false, so the listener gets onRequestError with an empty string.
						return "";
					}
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(bundleParams.size());

					for (String key : bundleParams.keySet()) {
						nameValuePairs.add(new BasicNameValuePair(key, bundleParams.getString(key)));

					}

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					// The status code is not checked here, so any reply whose body can be read
					// counts as a success.
					responseString = EntityUtils.toString(entity);
					Log.d("Response of POST request - :", "" + responseString);

					isResponseSuccess = true;

				} catch (Exception e) {
					isResponseSuccess = false;
					responseString = e.toString();
				}

			}

			return responseString;
		}

		@Override
		protected void onPostExecute(String responseString) {
			// Exceptions thrown by the listener are caught and only logged.
			try {
				Log.e("WebRequest Result: ", responseString);

				if (progress_flag)
					if (progressDialog != null)
						progressDialog.dismiss();

				if (isResponseSuccess)
					webRequestListener.onRequestCompleted(responseString);
				else
					webRequestListener.onRequestError(responseString);

			} catch (Exception e) {
				Log.e("Exception: ", e.toString());
			}
			super.onPostExecute(responseString);
		}

	}

	/**
	 * Both callbacks run on the UI thread from onPostExecute, except the no-network error, which
	 * runs on the thread that called execute.
	 */
	public interface WebRequestListener {

		void onRequestCompleted(String response);

		void onRequestError(String response);

	}

}
