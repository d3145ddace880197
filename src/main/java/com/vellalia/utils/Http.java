/*
 * Sends a form-encoded POST built from a compact key,value;key,value string. The result goes to an
 * optional callback as one string that starts with "200" on success or "201" on failure, followed
 * by the response body or the error text.
 */
package com.vellalia.utils;

import com.vellalia.callback.HttpCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class Http {
	// paramStr格式为 key1,value1;key2,value2
	public static void doHttpPost(String url, String paramStr, final HttpCallback callback) {
		AsyncHttpClient client = new AsyncHttpClient();
        TextHttpResponseHandler _responseHandler =new TextHttpResponseHandler() {  
			    @Override
			    public void onFailure(int statusCode, Header[] headers,
			    		String responseString, Throwable error) {
			        System.out.println("send failed");
			        if (callback != null) {
			        	callback.onResult("201" + error.toString());
			        }
			    }

			    @Override
			    public void onSuccess(int statusCode, Header[] headers, String resp) {
			        System.out.println("send success:"+resp);
			        if (callback != null) {
			        	callback.onResult("200" + resp);
			        }
			    }
		};
		RequestParams params = new RequestParams();
		// Example: "a,1;b,2" becomes a=1 and b=2. A pair without exactly one comma, such as "c" or
		// "d,1,2", is dropped, and an empty string sends no parameters.
		if (!"".equals(paramStr)) {
			String[] sarray = paramStr.split(";");
			for (int i = 0; i < sarray.length; i++) {
				String[] pair = sarray[i].split(",");
				if (pair.length == 2) {
					params.put(pair[0], pair[1]);
				}
			}
		}
		// 5-second timeout, shorter than the 10 seconds used by the SDK order calls.
		client.setTimeout(5000);
        client.post(url, params, _responseHandler);
	}
	
	public static void doHttpPost(String url, String paramStr) {
		// Fire-and-forget variant: the result is only printed, never delivered.
		doHttpPost(url, paramStr, null);
	}
}
