/*
 * Adapts Volley's success and error listeners to an IResponseCallback for one request, and records
 * an analytics event for successes and ordinary errors. The constructor builds both listeners and
 * wraps them in a CustomJsonRequest with a single-attempt retry policy and the given tag.
 * NetworkManager then queues the request it gets from getRequest. A 401 or 403 reply is treated as
 * an expired session instead of an error: the stored token is cleared, a local SESSION_EXPIRY
 * broadcast is sent and the callback is not called.
 */
package com.bralerix.pat.engine.net;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bralerix.pat.MyApplication;
import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.util.LogUtils;

import org.json.JSONObject;

public class NetworkRequest {

    CustomJsonRequest mRequest;
    IResponseCallback mCallback;

    /**
     * With zero retries and a backoff multiplier of 1, the request is sent once and fails if no
     * reply arrives within 100000 ms, which is 100 seconds.
     */
    private final static int REQ_TIMEOUT_MS = 100000;
    private final static int REQ_MAX_RETRIES = 0;
    private final static int REQ_BACKOFF_MULT = 1;
    private static final String GA_NET_TAG = "PNET";
    private static final String TAG = "NetworkRequest";

    public NetworkRequest(final Context context, int method, String url, JSONObject requestBody, final String tag, IResponseCallback callback) {

        mCallback = callback;

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mCallback.onSuccess(response);
                // The event label is 0 on success, the HTTP status for an error reply, and -1 when
                // no reply arrived.
                MyApplication.getInstance().trackEvent(GA_NET_TAG, tag, "0");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // networkResponse is null when no HTTP reply came back, for example on a timeout
                // or with no connection. Those errors reach the callback with code -1.
                if(error.networkResponse != null){
                    LogUtils.d(TAG, "Received http status " + error.networkResponse.statusCode );
                    if(error.networkResponse.statusCode == 403 || error.networkResponse.statusCode == 401) {
                        LogUtils.d(TAG, "Received 403/401 status code.");
                        // Neither onError nor tracking runs on this path, so the caller's callback
                        // never fires for this request. Only a receiver of SESSION_EXPIRY learns
                        // of the failure.
                        LocalStorage.getInstance().setToken("");
                        sendResultBroadcast(context);
                    } else {
                        mCallback.onError(error.networkResponse.statusCode, error.toString());
                        MyApplication.getInstance().trackEvent(GA_NET_TAG, tag, "" + error.networkResponse.statusCode);
                    }
                } else {
                    mCallback.onError(-1, error.toString());
                    MyApplication.getInstance().trackEvent(GA_NET_TAG, tag, "-1");
                }
            }
        };

        mRequest = new CustomJsonRequest(method, url, requestBody, successListener, errorListener);
        mRequest.setRetryPolicy(new DefaultRetryPolicy(REQ_TIMEOUT_MS, REQ_MAX_RETRIES, REQ_BACKOFF_MULT));
        mRequest.setTag(tag);
    }

    public CustomJsonRequest getRequest() {
        return mRequest;
    }

    void sendResultBroadcast(Context context) {

        // Sent through LocalBroadcastManager, so only receivers registered inside this app process
        // for the SESSION_EXPIRY action get it.
        Intent intent = new Intent("SESSION_EXPIRY");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }


}
