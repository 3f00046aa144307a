/*
 * Fetches a patient's lab-test references from the server and hands them, parsed, to the caller's
 * callback. A single instance is made by init and returned by getInstance, which gives null until
 * init has run. getPatLabTests builds a query URL from the shared URL table, passes it to
 * NetworkManager, and its callback unwraps the JSON envelope. A "status" of 200 has its "data"
 * array mapped by Gson to PatientLabTestRef objects; any other status goes to onError with the
 * server's message.
 */
package com.bralerix.pat.engine;

import android.content.Context;
import android.net.Uri;

import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.data.PatientLabTestRef;
import com.bralerix.pat.engine.net.IResponseCallback;
import com.bralerix.pat.engine.net.NetworkConstants;
import com.bralerix.pat.engine.net.NetworkManager;
import com.bralerix.pat.engine.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabManager {
    private static final String TAG = "DrugManager";

    static LabManager mInstance;
    private final Context mContext;

    /**
     * Synchronized so two first calls cannot create two instances; later calls keep the first
     * context and ignore theirs.
     */
    public static synchronized void init(Context cx) {
        if (mInstance == null) {
            mInstance = new LabManager(cx);
        }
    }

    public static LabManager getInstance() {
        return mInstance;
    }

    private LabManager(Context cx) {
        mContext = cx;
    }

    /**
     * Returns true unconditionally once the request is handed over; the outcome reaches the caller
     * only through callback's onResponse or onError.
     */
    public boolean getPatLabTests(String phone, String patId, final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        // Endpoint, HTTP method and request tag come from the shared URL table entry; a
        // missing entry makes params null and this call throws.
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.GET_PAT_LAB_TESTS_URL);
        // Phone and patient id are URL-encoded, so characters such as '&' or '+' keep their meaning.
        String url = params.url + "?"
                + "phone=" + Uri.encode(phone)
                + "&patId=" + Uri.encode(patId);

        networkManager.request(url , params.method, null, null, params.tag , new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("raghuvt", "JSON :" + response.toString());
                try {
                    int status = response.getInt("status");
                    // This is the status inside the JSON body, not the transport code; a body of
                    // status 404 with a message becomes onError(404, message).
                    if (status == 200) {
                        JSONArray dataArray = response.getJSONArray("data");
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        // Date fields in each element must match this pattern, milliseconds and a
                        // literal Z included, for Gson to fill them.
                        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        Gson gson = gsonBuilder.create();
                        List<PatientLabTestRef> labTestRefs = gson.fromJson(dataArray.toString(),
                                new TypeToken<List<PatientLabTestRef>>(){}.getType());

                        callback.onResponse(labTestRefs);
                    } else {
                        callback.onError(status, response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(-1, "failure while parsing json");

                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // Transport-level failures pass their code and message through unchanged.
                callback.onError(errorCode, errorMsg);
            }
        });
        return true;
    }

}
