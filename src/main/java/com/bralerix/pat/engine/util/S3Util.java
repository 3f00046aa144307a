/*
 * Fetches encrypted S3 credentials from the server, decrypts them into an S3 client, and moves
 * patient documents to and from a folder of one bucket; it also holds camera capture, file naming
 * and logout helpers. getS3Access must succeed first, since it stores the encrypted key and secret
 * that getS3Client later reads back and runs through decrypt with the stored encryption password.
 * The client that getS3Client returns is then passed into uploadFile and getBucketObjetcsHandler.
 * Both run their S3 calls on the calling thread and report failures through ErrorUtils or the
 * callback.
 */
package com.bralerix.pat.engine.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.bralerix.pat.AlertListDialog;
import com.bralerix.pat.RegistrationActivity;
import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.net.IResponseCallback;
import com.bralerix.pat.engine.net.NetworkConstants;
import com.bralerix.pat.engine.net.NetworkManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The patient's documents on Amazon S3. The S3 key and secret come from the server encrypted with
 * the account's encryption password and are stored that way; each is "salt:iv:data" in base64,
 * AES/CBC/PKCS5Padding with a 128-bit key from PBKDF2WithHmacSHA1 (1000 iterations). The system
 * property pat.s3_endpoint, when set, points the client at another S3 endpoint (path-style).
 */
public class S3Util {
    private static final String TAG = "S3Util";

    /**
     * Every call returns the same name, so documents are told apart only by the folder or prefix
     * argument of the other methods.
     */
    public static String getS3Bucket() {
        return "pat-documents";
    }

    /**
     * Fetches the encrypted S3 key and secret and stores them in LocalStorage.
     */
    public static void getS3Access(final IAsyncResponse callback) {
        // The url, HTTP method and request tag all come from the GETS3ACCESS entry of urlMap.
        NetworkConstants.UrlParams up = NetworkConstants.urlMap.get(NetworkConstants.GETS3ACCESS);
        String phone = LocalStorage.getInstance().getUserId();
        NetworkManager.getInstance().request(up.url + "?phone=" + phone, up.method, null, null, up.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    int status = json.getInt("status");
                    // A reply can reach onSuccess and still carry a non-200 status in its body.
                    // Only status 200 stores the credentials; any other status is passed on with
                    // the server's message.
                    if (status == 200) {
                        JSONObject data = json.getJSONObject("data");
                        // Both values are stored still encrypted; they are decrypted only when
                        // getS3Client builds a client.
                        LocalStorage.getInstance().setS3EncKey(data.getString("key"));
                        LocalStorage.getInstance().setS3EncSecret(data.getString("secret"));
                        // No value is needed by the caller, only the signal that the credentials
                        // are now stored.
                        callback.onResponse(null);
                    } else {
                        callback.onError(status, json.getString("message"));
                    }
                } catch (JSONException e) {
                    // Any missing field lands here, including a non-200 reply that has no
                    // "message" key. The code -1 is the one ErrorUtils.handleError replaces with
                    // its fallback text.
                    callback.onError(-1, "Parse error");
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    /**
     * Builds a new client on every call from the two stored values. If the encryption password
     * differs from the one the values were encrypted with, decrypt usually fails with
     * BadPaddingException.
     */
    public static AmazonS3Client getS3Client(Context context) throws NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, IOException,
            InvalidKeyException, InvalidKeySpecException {
        String passwd = LocalStorage.getInstance().getEncryptionPasswd();
        AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(
                decrypt(LocalStorage.getInstance().getS3EncKey(), passwd),
                decrypt(LocalStorage.getInstance().getS3EncSecret(), passwd)));
        // Read from a JVM system property, not from app settings. When the property is unset, the
        // client keeps the SDK's default endpoint.
        String endpoint = System.getProperty("pat.s3_endpoint");
        if (endpoint != null) {
            s3.setEndpoint(endpoint);
            // With path-style access, requests go to the endpoint host with the bucket as the
            // first path segment instead of as a subdomain.
            s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return s3;
    }

    static String decrypt(String encrypted, String passwd) throws NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, IOException,
            InvalidKeyException, InvalidKeySpecException {
        // The parts are taken by position: parts[0] is the salt, parts[1] the IV and parts[2] the
        // ciphertext. Base64 has no ':' in its alphabet, so the split cannot cut inside a part.
        String[] parts = encrypted.split(":");
        byte[] salt = Base64.decode(parts[0], Base64.DEFAULT);
        byte[] iv = Base64.decode(parts[1], Base64.DEFAULT);
        // A 128-bit length yields 16 bytes, an AES-128 key. The same password and salt always
        // derive the same key.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(passwd.toCharArray(), salt, 1000, 128)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // CBC needs the same IV that encrypted the data. For AES the IV must be 16 bytes; any
        // other length fails here with InvalidAlgorithmParameterException.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // doFinal removes the PKCS5 padding. Naming the charset as a String is what brings
        // IOException (UnsupportedEncodingException) into the throws list.
        return new String(cipher.doFinal(Base64.decode(parts[2], Base64.DEFAULT)), "UTF-8");
    }

    /**
     * Uploads the file as folder/fileName.
     */
    public static void uploadFile(Activity activity, AmazonS3Client s3, String bucket, String folder, Uri fileUri, String fileName) {
        // try-with-resources closes the stream whether or not the upload succeeds.
        try (InputStream in = activity.getContentResolver().openInputStream(fileUri)) {
            // The key joins folder and name with a slash, e.g. folder "P1001" and "scan.jpg" give
            // "P1001/scan.jpg". The empty ObjectMetadata sets neither content length nor type.
            s3.putObject(bucket, folder + "/" + fileName, in, new ObjectMetadata());
            Toast.makeText(activity, "Uploaded " + fileName, Toast.LENGTH_LONG).show();
        } catch (IOException | AmazonClientException e) {
            LogUtils.e(TAG, "Upload failed: " + e.getMessage());
            ErrorUtils.handleError(activity, -1, null, "Upload failed");
        }
    }

    /**
     * Lists the documents in the folder; the one the user chooses is given back as a Bitmap.
     */
    public static void getBucketObjetcsHandler(final Activity activity, final AmazonS3Client s3, final String bucket,
                                               final String prefix, final IAsyncResponse callback) {
        try {
            ArrayAdapter<String> names = new ArrayAdapter<>(activity, android.R.layout.select_dialog_item);
            for (S3ObjectSummary summary : s3.listObjects(bucket, prefix + "/").getObjectSummaries()) {
                // Cuts the prefix and its slash so the dialog shows bare names, e.g. prefix
                // "P1001" and key "P1001/scan.jpg" give "scan.jpg".
                names.add(summary.getKey().substring(prefix.length() + 1));
            }
            AlertListDialog.show(activity, "Documents", names, new AlertListDialog.OnItemSelectListener() {
                @Override
                public void onItemSelected(String item) {
                    try {
                        // The chosen name gets the prefix back to rebuild the full key, and the
                        // object is fetched only when the user picks it.
                        // BitmapFactory.decodeStream returns null for content it cannot decode,
                        // and that null is passed on as the response.
                        callback.onResponse(BitmapFactory.decodeStream(
                                s3.getObject(bucket, prefix + "/" + item).getObjectContent()));
                    } catch (AmazonClientException e) {
                        // A failure while fetching goes to the callback with code -1 and the SDK's
                        // message, while a listing failure below is shown to the user directly.
                        callback.onError(-1, e.getMessage());
                    }
                }
            });
        } catch (AmazonClientException e) {
            LogUtils.e(TAG, "List failed: " + e.getMessage());
            ErrorUtils.handleError(activity, -1, null, "Could not list the documents");
        }
    }

    /**
     * Starts the camera with the picture going to path; the result comes back with request 1888.
     */
    public static void takeImage(Activity activity, String path) {
        File file = new File(path);
        // Creates the folder the camera will write into, in case it does not exist yet.
        file.getParentFile().mkdirs();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT set, the camera app writes the full picture to this file instead of
        // returning a small thumbnail in the result Intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, 1888);
    }

    public static String getFileNameFromURI(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * Clears the stored token, closes this screen and opens RegistrationActivity. With CLEAR_TOP
     * and SINGLE_TOP, an instance already in the task is reused and the screens above it are
     * finished, instead of a new one being stacked.
     */
    public static void logout(Activity activity) {
        LocalStorage.getInstance().setToken("");
        activity.finish();
        Intent i = new Intent(activity, RegistrationActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(i);
    }
}
