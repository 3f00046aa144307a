/*
 * Fetches the doctor list with an incremental sync. getDoctors sends the phone and the last stored
 * sync time as query parameters, parses the whole reply into a DoctorResponse, saves its sync time
 * in LocalStorage and hands the response to the listener. Non-200 statuses forward the server
 * message, and JSON failures report -1.
 */
package com.bralerix.pat.engine;

import android.content.Context;
import android.net.Uri;

import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.json.DoctorResponse;
import com.bralerix.pat.engine.net.IResponseCallback;
import com.bralerix.pat.engine.net.NetworkConstants;
import com.bralerix.pat.engine.net.NetworkManager;
import com.bralerix.pat.engine.util.LogUtils;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorsManager {

    /**
     * Null until init runs. init keeps the first Context it receives.
     */
    static DoctorsManager mInstance;
    private final Context mContext;

    public synchronized static void init(Context context) {
        if(mInstance == null) {
            mInstance = new DoctorsManager(context);
        }
    }

    public static DoctorsManager getInstance() {
        return mInstance;
    }

    private DoctorsManager(Context context) {
        mContext = context;
    }

    public void getDoctors(String phone, String pid, final IAsyncResponse listener) {

        NetworkManager nm = NetworkManager.getInstance();

        NetworkConstants.UrlParams urlParam = NetworkConstants.urlMap.get(NetworkConstants.GET_DOCTOR_LIST_URL);
        String url_params;
        String docsSyncTime = LocalStorage.getInstance().getDocsSyncTime();
        // Uri.encode escapes characters such as '+', '&' or spaces, so a phone or sync-time value
        // cannot break the query string.
        url_params = "?phone=" + Uri.encode(phone);
        // lastSyncTime is sent only when a non-empty value is stored, so the first fetch omits it.
        if(docsSyncTime != null && !docsSyncTime.isEmpty()) {
            url_params += "&lastSyncTime=" + Uri.encode(docsSyncTime);
        }

        nm.request(
                urlParam.url + url_params,
                urlParam.method,
                null,
                null,
                urlParam.tag,
                new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // A default Gson is used here, with no custom date format, unlike the
                        // other managers.
                        Gson gson = new Gson();
                        LogUtils.d("applog", "JSON :" + response.toString());
                        try {
                            int status = response.getInt("status");
                            if(status == 200) {
                                DoctorResponse doctorResponse = gson.fromJson(response.toString(), DoctorResponse.class);
                                String syncTime = doctorResponse.getSyncTime();
                                // The new sync time is stored before the listener runs, so the
                                // next getDoctors call sends it. If getSyncTime returns null, that
                                // null is what is passed to setDocsSyncTime.
                                LocalStorage.getInstance().setDocsSyncTime(syncTime);
                                listener.onResponse(doctorResponse);
                            } else {
                                listener.onError(status, response.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onError(-1, "Parse error");
                        }
                    }

                    @Override
                    public void onError(int status, String message) {
                        listener.onError(status, message);
                    }
                }
        );
    }
}
