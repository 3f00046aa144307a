/*
 * Callback contract with a result path and an error path that carries a status code.
 */
package com.bralerix.pat.engine.data;

public interface IAsyncResponse {
    public void onResponse(Object response);
    public void onError(int statusCode,String message);
}
