/*
 * Wraps Volley's JSON object request so that each request except the login call sends the stored
 * access token, a fixed patient app type and the build's version code as headers. NetworkRequest
 * builds these requests and NetworkManager queues them.
 */
package com.bralerix.pat.engine.net;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bralerix.pat.BuildConfig;
import com.bralerix.pat.engine.LocalStorage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CustomJsonRequest extends JsonObjectRequest {
    public CustomJsonRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The login request goes out without the session headers
        if (!getUrl().equals(NetworkConstants.urlMap.get(NetworkConstants.LOGIN_DOCTOR_URL).url)) {
            // A new map is built on every call. The token is read each time Volley asks for
            // headers, not when the request is created.
            HashMap<String, String> headers = new HashMap<>();
            headers.put("x-access-token", LocalStorage.getInstance().getToken());
            headers.put("x-app-type", "patient");
            headers.put("x-app-version-code", String.valueOf(BuildConfig.VERSION_CODE));
            return headers;
        } else {
            return super.getHeaders();
        }
    }
}
