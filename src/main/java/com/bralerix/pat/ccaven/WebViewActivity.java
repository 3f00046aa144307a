/*
 * onCreate sets up the WebView's page listener, then asks CCAvenueManager to place an order under
 * a fresh order id and shows a progress dialog until the answer comes. The answer's key and URLs
 * go to openPaymentPage, which loads the payment page with the encrypted amount. mOrderId and
 * mAmount are set in onCreate and read again in openPaymentPage, so the page carries the same
 * order id and amount as the request. The activity closes when a finished page has order_status.
 */
package com.bralerix.pat.ccaven;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralerix.pat.R;
import com.bralerix.pat.engine.CCAvenueManager;
import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.json.CCRSAResponse;
import com.bralerix.pat.engine.util.ErrorUtils;
import com.bralerix.pat.engine.util.Utils;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Pays the "amount" extra through the payment page: an order is placed with getRSAKey, the amount
 * is encrypted with the order's RSA key and the page is opened with it. The payment ends on a page
 * whose URL carries order_status; only "Success" returns RESULT_OK.
 */
public class WebViewActivity extends AppCompatActivity {
    private WebView mWebView;
    private Double mAmount;
    private String mOrderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Pages without order_status, such as the payment page itself, are ignored so that
                // the user can keep paying.
                String status = Uri.parse(url).getQueryParameter("order_status");
                if (status == null) {
                    return;
                }
                // The match is exact and case-sensitive. Any other status, for example "Failure",
                // shows a toast and finishes without setting a result, so the caller gets
                // RESULT_CANCELED.
                if (status.equals("Success")) {
                    setResult(RESULT_OK);
                } else {
                    Toast.makeText(WebViewActivity.this, "Payment not completed: " + status, Toast.LENGTH_LONG).show();
                }
                finish();
            }
        });

        // Read as a Serializable, so the caller must put a Double under "amount".
        mAmount = (Double) getIntent().getSerializableExtra("amount");
        String userId = LocalStorage.getInstance().getUserId();
        // For user "u1" at 1000 ms this gives "u1-1000"; the timestamp makes the ids of later
        // attempts by the same user differ.
        mOrderId = userId + "-" + System.currentTimeMillis();
        CCAvenueManager.getInstance().getRSAKey(mOrderId, userId,
                LocalStorage.getInstance().getPatient().getName(), userId, mAmount, new IAsyncResponse() {
                    @Override
                    public void onResponse(Object response) {
                        Utils.dismissProgressDialog();
                        openPaymentPage((CCRSAResponse) response);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Utils.dismissProgressDialog();
                        ErrorUtils.handleError(WebViewActivity.this, errorCode, message, "Payment could not be started");
                    }
                });
        Utils.showProgressDialog(this, "Loading...", "Starting payment...");
    }

    void openPaymentPage(CCRSAResponse rsa) {
        try {
            // The key arrives as Base64 of an X.509 public key. PKCS#1 padding limits the
            // plaintext to the key size minus 11 bytes, for example 245 bytes with a 2048-bit key,
            // and the short amount string stays well under that.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(rsa.getRsaKey(), Base64.DEFAULT))));
            String encVal = Base64.encodeToString(
                    cipher.doFinal(("amount=" + mAmount + "&currency=INR").getBytes()), Base64.NO_WRAP);
            // appendQueryParameter percent-encodes each value, so the '+', '/' and '=' of the
            // Base64 text survive in the URL.
            mWebView.loadUrl(Uri.parse(rsa.getTransUrl()).buildUpon()
                    .appendQueryParameter("order_id", mOrderId)
                    .appendQueryParameter("enc_val", encVal)
                    .appendQueryParameter("redirect_url", rsa.getRedirectUrl())
                    .build().toString());
        } catch (GeneralSecurityException e) {
            // Any key or cipher failure is reported with code -1 and no server message, and the
            // activity stays open with nothing loaded.
            ErrorUtils.handleError(this, -1, null, "Payment could not be started");
        }
    }
}
