package com.bralerix.pat.engine.net;

import org.json.JSONObject;

public interface IResponseCallback {
    /**
     * Invoked on success case. Response payload is being passed as JSON Object
     *
     * @param response
     */
    void onSuccess(JSONObject response);

    /**
     * Invoked on failure case. errorCode information is being sent
     *
     * @param errorCode
     * @param errorMessage
     */
    void onError(int errorCode, String errorMessage);
}
