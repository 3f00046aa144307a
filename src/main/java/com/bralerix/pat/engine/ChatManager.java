/*
 * Wraps the chat endpoints: listing a patient's chats, fetching one chat, deleting a message in a
 * chat and creating a chat session. Each method builds a URL from a NetworkConstants.urlMap
 * descriptor plus query parameters, adding a Gson-serialized JSON body only when creating a
 * session, and passes it to NetworkManager.request. The callbacks accept a body whose "status" is
 * 200 and map its "data" into DoctorPatientChat objects with Gson. Otherwise they report the
 * server "message", or -1 on a JSON failure, to the listener. The singleton must be set up through
 * init before getInstance returns it.
 */
package com.bralerix.pat.engine;

import android.content.Context;

import com.bralerix.pat.engine.data.DoctorPatientChat;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.json.ChatSessionCreateRequest;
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

public class ChatManager {

    private static final String TAG = "ChatManager";
    /**
     * Null until init runs. init keeps the first instance and its Context.
     */
    static ChatManager mInstance;
    private final Context mContext;

    /**
     * Synchronized so that concurrent first calls build only one ChatManager.
     */
    public synchronized static void init(Context context) {
        if(mInstance == null) {
            mInstance = new ChatManager(context);
        }
    }

    public static ChatManager getInstance() {
        return mInstance;
    }

    private ChatManager(Context context) {
        mContext = context;
    }

    /**
     * Returns List<DoctorPatientChat> in the listener
     */
    public boolean getChatList(String patientId, final IAsyncResponse listener) {

        // The boolean result is always true; the outcome arrives only through the listener.
        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParam = NetworkConstants.urlMap.get(NetworkConstants.GET_CHAT_LIST_URL);

        // The patientId argument is sent as the phone query parameter, and no other parameter is
        // added.
        String url_params = "?phone=" + patientId;
        nm.request(
                urlParam.url + url_params,
                urlParam.method,
                null,
                null,
                urlParam.tag,
                new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        LogUtils.d("applog", "JSON :" + response.toString());
                        try {
                            int status = response.getInt("status");
                            if (status == 200) {
                                JSONArray data = response.getJSONArray("data");
                                final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                                // TypeToken carries the List<DoctorPatientChat> element type so
                                // Gson builds typed objects. A "data" value that is not an array
                                // throws JSONException and is reported as -1.
                                List<DoctorPatientChat> patientChatList = gson.fromJson(data.toString(), new TypeToken<List<DoctorPatientChat>>() {
                                }.getType());
                                listener.onResponse(patientChatList);
                            } else {
                                listener.onError(status, response.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onError(-1, "failure while parsing json");
                        }
                    }

                    @Override
                    public void onError(int status, String message) {
                        listener.onError(status, message);
                    }
                }
        );

        return true;
    }

    /**
     * Returns DoctorPatientChat in the listener
     */
    public boolean getChat(String phone, String chatId, final IAsyncResponse listener) {

        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParam = NetworkConstants.urlMap.get(NetworkConstants.GET_CHAT_URL);

        // userType is fixed to "patient"; phone and chatId are appended as given.
        String url_params = "?phone=" + phone +
                            "&chatId=" + chatId +
                            "&userType=" + "patient";
        nm.request(
                urlParam.url + url_params,
                urlParam.method,
                null, null,
                urlParam.tag,
                new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        LogUtils.d("applog", "JSON :" + response.toString());
                        try {
                            int status = response.getInt("status");
                            if (status == 200) {
                                // A single chat object is expected under "data". A missing or
                                // non-object value fails into the catch and is reported as -1.
                                JSONObject data = response.getJSONObject("data");
                                final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                                DoctorPatientChat patientChat = gson.fromJson(data.toString(), DoctorPatientChat.class);
                                listener.onResponse(patientChat);
                            } else {
                                listener.onError(status, response.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onError(-1, "failure while parsing json");
                        }
                    }

                    @Override
                    public void onError(int status, String message) {
                        listener.onError(status, message);
                    }

                }
        );

        return true;
    }

    /**
     * Returns DoctorPatientChat in the listener
     */
    public boolean deleteChat(String phone, String chatId, String msgId, final IAsyncResponse listener) {

        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParam = NetworkConstants.urlMap.get(NetworkConstants.DELETE_CHAT_URL);

        // phone, msgId and chatId all travel as query parameters, and nothing is sent in a body.
        String url_params = "?phone=" + phone +
                            "&msgId=" + msgId +
                            "&chatId=" + chatId;
        nm.request(
                urlParam.url + url_params,
                urlParam.method,
                null,
                null,
                urlParam.tag,
                new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        LogUtils.d("applog", "JSON :" + response.toString());
                        try {
                            int status = response.getInt("status");
                            if (status == 200) {
                                JSONObject data = response.getJSONObject("data");
                                final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                                DoctorPatientChat patientChat = gson.fromJson(data.toString(), DoctorPatientChat.class);
                                // Only this method checks the listener for null, so deleteChat may
                                // be called with a null listener. The other methods here would
                                // throw a NullPointerException on a null listener.
                                if(listener != null) {
                                    listener.onResponse(patientChat);
                                }
                            } else {
                                if(listener != null) {
                                    listener.onError(status, response.getString("message"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if(listener != null) {
                                listener.onError(-1, "failure while parsing json");
                            }
                        }
                    }

                    @Override
                    public void onError(int status, String message) {
                        if(listener != null) {
                            listener.onError(status, message);
                        }
                    }
                }
        );

        return true;
    }

    /**
     * Returns DoctorPatientChat in the listener
     */
    public void creatChatSession(ChatSessionCreateRequest request, final IAsyncResponse listener) {
        // Creates a chat session and returns nothing. If the body cannot be built, the error is
        // only logged and the listener is not called.
        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParam = NetworkConstants.urlMap.get(NetworkConstants.CREATE_CHAT_SESSION);
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        try {
            // The phone query parameter is the stored user id from LocalStorage, not a field of
            // request.
            String srcid = LocalStorage.getInstance().getUserId();

            String url_params = "?phone=" + srcid;

            JSONObject jsonRequest = new JSONObject(gson.toJson(request));
            nm.request(
                    urlParam.url + url_params,
                    urlParam.method,
                    null,
                    jsonRequest,
                    urlParam.tag,
                    new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // These callbacks log under "applog2" rather than the "applog" tag
                            // used by the other methods.
                            LogUtils.d("applog2", "JSON :" + response.toString());
                            try {
                                int status = response.getInt("status");
                                if (status == 200) {
                                    JSONObject data = response.getJSONObject("data");
                                    final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                                    DoctorPatientChat patientChat = gson.fromJson(data.toString(), DoctorPatientChat.class);
                                    listener.onResponse(patientChat);
                                } else {
                                    listener.onError(status, response.getString("message"));
                                }
                            } catch (JSONException e) {
                                LogUtils.d("applog2", "JSON error :" + e.toString());
                                e.printStackTrace();
                                // Parse failures report status -1 with the message "Error:
                                // registering slot".
                                listener.onError(-1, "Error: registering slot");
                            }
                        }

                        @Override
                        public void onError(int status, String message) {
                            // Transport errors are logged, then passed on unchanged.
                            LogUtils.d("applog2", "server error :" + message);
                            listener.onError(status, message);
                        }
                    }
            );
        } catch(JSONException e) {
            LogUtils.d("applog22", "JSON error :" + e.toString());
            e.printStackTrace();
        }
    }

}
