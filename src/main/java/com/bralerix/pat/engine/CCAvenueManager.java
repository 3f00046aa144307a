/*
 * Requests a key payload from the server for an order. getRSAKey sends the order and customer
 * details as a JSON body through NetworkManager and delivers the reply's "data" field, parsed by
 * Gson into a CCRSAResponse, to the listener. Like the other managers, it is a singleton created
 * by init and read through getInstance, which returns null before init.
 */
package com.bralerix.pat.engine;

import android.content.Context;

import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.data.PatientAppointment;
import com.bralerix.pat.engine.json.CCRSAResponse;
import com.bralerix.pat.engine.net.IResponseCallback;
import com.bralerix.pat.engine.net.NetworkConstants;
import com.bralerix.pat.engine.net.NetworkManager;
import com.bralerix.pat.engine.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CCAvenueManager {

    static CCAvenueManager mInstance;
    private final Context mContext;
    private List<PatientAppointment> mPatientAppointments;
    List<Patient> mPatients;

    /**
     * Synchronized so that concurrent first calls build one instance; later calls keep the first
     * Context.
     */
    public synchronized static void init(Context context) {
        if (mInstance == null) {
            mInstance = new CCAvenueManager(context);
        }
    }

    public static CCAvenueManager getInstance() {
        return mInstance;
    }

    private CCAvenueManager(Context context) {
        mContext = context;
    }

    public boolean getRSAKey(String orderId, String reference,
                             String name, String phone,
                             Double amount, final IAsyncResponse listener) {
        NetworkManager nm = NetworkManager.getInstance();
        // The descriptor is looked up by the literal key 34 rather than by a named
        // NetworkConstants field.
        NetworkConstants.UrlParams urlParam = NetworkConstants.urlMap.get(34);

        try {
            JSONObject jsonRequest = new JSONObject();
            // The keys are crossed relative to the parameter names: reference is sent as "user"
            // and orderId as "userId".
            jsonRequest.put("user", reference);
            jsonRequest.put("userId", orderId);
            jsonRequest.put("name", name);
            jsonRequest.put("phone", phone);
            // org.json's put removes the key when the value is null, so a null amount leaves
            // "amountReq" out of the body.
            jsonRequest.put("amountReq", amount);
            nm.request(
                    urlParam.url,
                    urlParam.method,
                    null,
                    jsonRequest,
                    urlParam.tag,
                    new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            LogUtils.d("applog", "JSON :" + response.toString());
                            try {
                                int status = response.getInt("status");
                                if (status == 200) {
                                    final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                                    // "data" is read with getString, and that text is what Gson
                                    // parses into the response object.
                                    CCRSAResponse ccRSAResponse = gson.fromJson(response.getString("data"), CCRSAResponse.class);
                                    listener.onResponse(ccRSAResponse);
                                } else {
                                    listener.onError(status, response.getString("message"));
                                }
                            } catch (JSONException e) {
                                // Unlike the other managers, parse failures here are reported with
                                // status 500 rather than -1.
                                listener.onError(500, "Error getting token");
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(int status, String message) {
                            listener.onError(status, message);
                        }
                    }
            );

            // true only means the request was queued. False is returned when building the body
            // throws, and the listener is then never called.
            return true;
        } catch(JSONException e) {
            e.printStackTrace();
        }

        return false;
    }
}
