/*
 * Lets the user get an image from the gallery picker, the camera or a drawing activity, preview
 * it, and upload it to an Amazon S3 bucket under a key prefix built from intent extras. In
 * download mode it instead loads an image from S3 into the preview. onCreate reads the extras,
 * sets up the listeners and then creates the S3 client, first fetching access through S3Util when
 * no stored key and secret exist. onActivityResult reads camera and drawing images back from
 * TEMPFILENAME and sets fileUri, the Uri that the upload button sends.
 */
package com.bralerix.pat.s3;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amazonaws.services.s3.AmazonS3Client;
import com.bralerix.pat.R;
import com.bralerix.pat.drawArt.drawArtActivity;
import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.util.S3Util;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class S3Activity extends AppCompatActivity implements View.OnClickListener {
    private static final int CHOOSING_IMAGE_REQUEST = 1234;
    /**
     * A fixed path under external storage. onActivityResult reads both the camera result and the
     * drawing activity result from here.
     */
    public static String TEMPFILENAME = Environment.getExternalStorageDirectory()
            + "/c/bralerix/Mypics/" + "temp.jpg";

    private String mPatId, mdocId, mPatName, mBucketPrefix;

    private AmazonS3Client s3Client;

    private Uri fileUri;
    private Patient mPatient = null;
    private ImageView imageView;
    private EditText edtFileName;
    private TextView tvFileName;
    private Bitmap bitmap;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_choose_file) {
            showChoosingFile();
        } else if (id == R.id.btn_upload) {
            // The upload sends the fileUri set by the last successful onActivityResult and the
            // file name as currently typed, so the user can edit the suggested name first.
            S3Util.uploadFile(this, s3Client, S3Util.getS3Bucket(), getFileViewDir(), fileUri, edtFileName.getText().toString());
        } else if (id == R.id.btn_download) {
            getFileListFromS3();
        } else if (id == R.id.btn_camera) {
            S3Util.takeImage(this, TEMPFILENAME);
        } else if (id == R.id.btn_from_art) {
            Intent act = new Intent(this, drawArtActivity.class);
            // onActivityResult matches request code 101 and then reads the image from
            // TEMPFILENAME.
            this.startActivityForResult(act, 101);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s3);

        mPatId = getIntent().getStringExtra("patId");
        mPatName = getIntent().getStringExtra("patName");
        mdocId = getIntent().getStringExtra("docId");
        mBucketPrefix = getIntent().getStringExtra("bucketPrefix");

        getPatient();

        //Requesting storage permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous, and onCreate carries on without waiting for the user's
            // answer.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }

        if (Build.VERSION.SDK_INT > 9) {
            // permitAll turns off StrictMode thread checks for this thread, so disk or network
            // work called from the UI thread is not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        imageView = findViewById(R.id.img_file);
        edtFileName = findViewById(R.id.edt_file_name);
        tvFileName = findViewById(R.id.tv_file_name);

        tvFileName.setText("");

        //Setup event
        findViewById(R.id.btn_choose_file).setOnClickListener(this);
        findViewById(R.id.btn_upload).setOnClickListener(this);
        findViewById(R.id.btn_download).setOnClickListener(this);
        findViewById(R.id.btn_camera).setOnClickListener(this);
        findViewById(R.id.btn_from_art).setOnClickListener(this);

        RadioGroup rgS3 = findViewById(R.id.s3rg);
        // Any change hides the picker preview section. The upload radio button shows the chooser
        // and hides download; the other choice shows download and hides both the chooser and
        // upload. Upload becomes visible again only in onActivityResult after an image loads, so
        // switching back to upload needs a new pick.
        rgS3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                RadioButton rbChkFile = findViewById(R.id.uploadrb);
                findViewById(R.id.ll_filepicker).setVisibility(View.GONE);
                if (rbChkFile.isChecked()) {
                    findViewById(R.id.ll_choose_file).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_download).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.ll_choose_file).setVisibility(View.GONE);
                    findViewById(R.id.btn_download).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_upload).setVisibility(View.GONE);
                }
            }
        });

        // The builder has nothing enabled, so this replaces the VM policy with one that runs no
        // checks.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        String s3Key = LocalStorage.getInstance().getS3EncKey();
        String s3Secret = LocalStorage.getInstance().getS3EncSecret();

        // Without an encryption password the user is logged out, and onCreate returns before any
        // S3 client exists.
        if (LocalStorage.getInstance().getEncryptionPasswd() == null) {
            S3Util.logout(this);
            return;
        }

        // Fetch S3 access first when no stored credentials exist
        if (s3Key == null || s3Secret == null) {
            // The client is created only once the access call answers. On error nothing is created
            // and s3Client stays unset.
            S3Util.getS3Access(new IAsyncResponse() {
                @Override
                public void onResponse(Object response) {
                    CreateS3Object();
                }

                @Override
                public void onError(int error, String message) {
                    return;
                }
            });
        } else {
            CreateS3Object();
        }
    }

    /**
     * Each checked exception from S3Util.getS3Client is printed and swallowed, leaving s3Client as
     * it was, which on the first call means null.
     */
    void CreateS3Object() {
        try {
            s3Client = S3Util.getS3Client(this);
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
    }

    private void showChoosingFile() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Image"), CHOOSING_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picker result is taken from the returned Intent, while codes 101 and 1888 both load
        // the image from TEMPFILENAME. Any other code, or any result other than RESULT_OK, is
        // ignored.
        if ((requestCode == CHOOSING_IMAGE_REQUEST ||
                requestCode == 101 || /* coming from the drawing activity */
                requestCode == 1888 /* coming from Camera */) && resultCode == RESULT_OK) {
            if (requestCode == CHOOSING_IMAGE_REQUEST) {
                if (data == null || data.getData() == null) {
                    return;
                }
                fileUri = data.getData();
            } else {
                fileUri = Uri.fromFile(new File(TEMPFILENAME));
            }
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), fileUri);
                imageView.setImageBitmap(bitmap);
                // The old bitmap is recycled only once the new one has replaced it in imageView.
                if(this.bitmap!=null){
                    this.bitmap.recycle();
                }
                this.bitmap = bitmap;

                String  fileName = S3Util.getFileNameFromURI(S3Activity.this, fileUri);
                edtFileName.setText(fileName);
                // The upload button and the preview section appear only here, after an image has
                // loaded. If getBitmap throws IOException, neither appears and the stack trace is
                // printed.
                findViewById(R.id.btn_upload).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_filepicker).setVisibility(View.VISIBLE);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the S3 key prefix from the extras. With bucketPrefix BYPATIENTS and patId 42 it gives
     * BYPATIENTS/42, while prefix X, docId 7 and patId 42 give X/7/42. bucketPrefix must be
     * present in the launching intent, since equals is called on it.
     */
    String getFileViewDir(){
        if(mBucketPrefix.equals("BYPATIENTS")) {
            return mBucketPrefix + "/" + mPatId;
        } else {
            return mBucketPrefix + "/" +  mdocId + "/" + mPatId;
        }
    }

    void getFileListFromS3() {
        if(mBucketPrefix.equals("BYPATIENTS")){
            // For the per-patient prefix, the handler's response is cast to a Bitmap and shown in
            // the preview; errors are ignored.
            S3Util.getBucketObjetcsHandler(this, s3Client, S3Util.getS3Bucket(), getFileViewDir(), new IAsyncResponse() {
                @Override
                public void onResponse(Object response) {
                    imageView.setImageBitmap((Bitmap)response);
                }

                @Override
                public void onError(int error, String message) {
                    return;
                }
            });
        } else {
            getFileListFromS3ForDoctorApp();
        }
    }

    void getFileListFromS3ForDoctorApp(){

    }

    void getPatient(){
    }
}
