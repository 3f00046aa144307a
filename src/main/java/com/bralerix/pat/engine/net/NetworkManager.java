/*
 * Owns the app's single Volley request queue and sends JSON requests through it. HTTPS connections
 * trust the certificates loaded from a raw BKS resource. init must run once with a Context before
 * getInstance returns anything but null. The constructor builds a HurlStack whose createConnection
 * puts a fresh socket factory and hostname verifier on each HTTPS connection. request wraps its
 * arguments in a NetworkRequest and adds that request's CustomJsonRequest to the queue, and Volley
 * later reports the outcome through the given IResponseCallback.
 */
package com.bralerix.pat.engine.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.bralerix.pat.R;
import com.bralerix.pat.engine.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class NetworkManager {

    private final Context mContext;
    /**
     * A package-visible singleton that stays null until init runs, because getInstance never
     * creates it.
     */
    static NetworkManager mInstance;
    private RequestQueue mRequestQueue;
    private HurlStack hurlStack;

    /**
     * Initialize the NetworkManager singleton instance
     *
     * @param context
     */
    public static synchronized void init(Context context) {
        // Synchronized so that concurrent first calls create only one instance. Later calls do
        // nothing, so the Context from the first call is the one kept.
        if (mInstance == null) mInstance = new NetworkManager(context);
    }


    /**
     * Returns false when there is no active network, and otherwise the active network's connected
     * flag. It checks the local link, not whether the server answers.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
    /**
     * Obtain singleton instance
     *
     * @return
     */
    public static NetworkManager getInstance() {
        return mInstance;
    }

    private NetworkManager(Context context) {
        mContext = context;
        try {
            // createConnection runs for each connection, so the trust store resource is reopened
            // and a new SSL context is built every time. Plain http connections are returned
            // unchanged.
            hurlStack = new HurlStack() {
                @Override
                protected HttpURLConnection createConnection(URL url) throws IOException {
                    HttpURLConnection httpsURLConnection = super.createConnection(url);
                    try {
                        if (httpsURLConnection instanceof HttpsURLConnection) {
                            HttpsURLConnection connection = (HttpsURLConnection) httpsURLConnection;
                            SSLSocketFactory sslws = getSSLSocketFactory();
                            HostnameVerifier verifier = getHostnameVerifier();
                            connection.setSSLSocketFactory(sslws);
                            connection.setHostnameVerifier(verifier);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return httpsURLConnection;
                }
            };
            // If building the stack or the queue throws, the error is only logged and
            // mRequestQueue stays null.
            mRequestQueue = Volley.newRequestQueue(context, hurlStack);
            LogUtils.d("netdev", "Volley request queue created");
        } catch (Exception e) {
            LogUtils.e("netdev", "Error opening cert file " + e);
            e.printStackTrace();
        }
    }

    /**
     * Add a new request here
     *
     * @param url
     * @param method
     * @param expiryTime
     * @param requestBody
     * @param tag
     * @param responseCallback
     */
    public void request(String url, int method, String expiryTime, JSONObject requestBody, String tag, IResponseCallback responseCallback) {
        // Only spaces are escaped, so a query value A B becomes A%20B. All other characters are
        // sent exactly as given.
        String urlEncoded = url.replaceAll(" ", "%20");
        NetworkRequest networkRequestHandler = new NetworkRequest(mContext, method, urlEncoded, requestBody, tag, responseCallback);
        addRequest(networkRequestHandler);
    }

    /**
     * This API is used to internally add a request
     *
     * @param networkRequestHandler
     */
    private void addRequest(NetworkRequest networkRequestHandler) {
        // Depends on init having created the queue. Volley runs the request off the calling thread
        // and delivers the result to the listeners built in NetworkRequest.
        mRequestQueue.add(networkRequestHandler.getRequest());
    }

    private HostnameVerifier getHostnameVerifier() {
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {

            @Override
            public boolean verify(String hostname, SSLSession session) {
                HostnameVerifier hv = org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
                return hv.verify("api.example", session);
            }
        };
        return hostnameVerifier;
    }

    private SSLSocketFactory getSSLSocketFactory()
            throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {
        int certFileName;

        // API 17 (JELLY_BEAN_MR1) and later load the cacert resource, and older releases load
        // cacert_v1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            certFileName = R.raw.cacert;
            LogUtils.d("certdev"," bks file name new version");
        } else {
            certFileName = R.raw.cacert_v1;
            LogUtils.d("certdev"," bks file name old  version");
        }
        InputStream in = mContext.getApplicationContext().getResources().openRawResource(certFileName);
        KeyStore trustStore = KeyStore.getInstance("BKS");
        // The finally block closes the stream whether or not loading succeeds, and any error from
        // close is ignored.
        try {
            trustStore.load(in, "certipa".toCharArray());
        } catch (Exception e) {
            LogUtils.e("certdev","Error loading trustStore " + e);
            e.printStackTrace();
        }finally{
            try{
                in.close();
            }catch(Exception ex){

            }
        }
        // The trust managers accept server chains that lead to a certificate in this store. No key
        // managers are passed, so no client certificate is offered, and the null SecureRandom
        // selects the default source.
        TrustManagerFactory tf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tf.init(trustStore);

        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tf.getTrustManagers(), null);

        return ctx.getSocketFactory();

    }
}
