/*
 * Tests S3Activity, which previews an image from the gallery, the camera or a drawing, uploads it
 * under the given file name, and lists stored documents so one can be shown. Each test logs in as
 * member P1001, registers MediaStoreProvider and opens the screen with open. Image results are
 * delivered with receiveResult as if the picking activity had returned. Uploads and listings go
 * through S3Util's client and bucket under the key prefix BYPATIENTS/P1001/, so counts there show
 * what was stored.
 */
package com.bralerix.pat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.bralerix.pat.drawArt.drawArtActivity;
import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.util.S3Util;
import com.bralerix.pat.s3.S3Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class S3ActivityTest {

    @Before
    public void setUp() throws Exception {
        Stub.reset();
        // P1001 is the member whose documents sit under the prefix counted below.
        MainActivityTest.loginAs("9000000001", "secret1", "P1001");
        // The device's MediaStore, which a camera intent with a file Uri asks to scan the file.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Answers a scan as MediaStore does, with the Uri the camera is to write to. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Returns the path argument as a file Uri under EXTRA_STREAM; the remaining methods answer
         * with null, 0 or true.
         */
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        public String getType(Uri u) {
            return null;
        }

        public Uri insert(Uri u, ContentValues v) {
            return null;
        }

        public int delete(Uri u, String s, String[] a) {
            return 0;
        }

        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 20 by 20 bitmap compressed as JPEG at quality 90; the width of 20 is what the listing
        // test checks on the shown image.
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static void write(File f) throws Exception {
        // The parent folder may not exist, as with the camera's output path, so it is created
        // before writing.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(jpeg());
        }
    }

    static S3Activity open(Intent i) throws Exception {
        S3Activity s = Robolectric.buildActivity(S3Activity.class, i).setup().get();
        // Tests go on only once LocalStorage.getS3EncSecret is non-null after the screen opens,
        // because uploads and listings come after that.
        Stub.idleUntil(() -> LocalStorage.getInstance().getS3EncSecret() != null);
        return s;
    }

    /** Takes the picture or drawing the screen asked for, then uploads it under this name. */
    static void upload(S3Activity s, Intent asked, int result, Intent data, String name) {
        // Delivering the result again is what loads the preview before the upload.
        shadowOf(s).receiveResult(asked, result, data);
        ((EditText) s.findViewById(R.id.edt_file_name)).setText(name);
        s.findViewById(R.id.btn_upload).performClick();
        // The toast is read right after the click with no idling, so the upload must report before
        // performClick returns.
        assertEquals("Uploaded " + name, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void documentsMenuOpensTheStoreThatUploadsFromGalleryCameraAndDrawing() throws Exception {
        MainActivity m = MainActivityTest.record();
        shadowOf(m).clickMenuItem(R.id.s3);
        S3Activity s = open(shadowOf(m).getNextStartedActivity());
        // The count before any upload; the test ends by expecting exactly three more under the
        // same prefix.
        int stored = S3Util.getS3Client(s).listObjects(S3Util.getS3Bucket(), "BYPATIENTS/P1001/").getObjectSummaries().size();

        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "xray.jpg");
        write(picked);
        s.findViewById(R.id.btn_choose_file).performClick();
        Intent gallery = shadowOf(s).getNextStartedActivityForResult().intent;
        shadowOf(s).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // A gallery pick fills the name field with the picked file's name.
        assertEquals("xray.jpg", ((EditText) s.findViewById(R.id.edt_file_name)).getText().toString());
        // upload delivers the same gallery result once more and stores it as xray.jpg.
        upload(s, gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)), "xray.jpg");

        s.findViewById(R.id.btn_camera).performClick();
        Intent camera = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Nothing writes a photo here, so a JPEG is placed at the EXTRA_OUTPUT path before the
        // result arrives with null data.
        write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        upload(s, camera, Activity.RESULT_OK, null, "camera.jpg");

        s.findViewById(R.id.btn_from_art).performClick();
        Intent draw = shadowOf(s).getNextStartedActivityForResult().intent;
        // The drawing screen is made visible before save is pressed, and its result code is passed
        // on as the drawing's result.
        drawArtActivity art = Robolectric.buildActivity(drawArtActivity.class, draw).setup().visible().get();
        art.findViewById(R.id.btn_save).performClick();
        upload(s, draw, shadowOf(art).getResultCode(), null, "drawing.jpg");

        assertEquals(stored + 3, S3Util.getS3Client(s).listObjects(S3Util.getS3Bucket(), "BYPATIENTS/P1001/").getObjectSummaries().size());
    }

    @Test
    public void cancelledPickKeepsTheChosenImageUntilANewOneReplacesIt() throws Exception {
        S3Activity s = open(new Intent().putExtra("patId", "P1001").putExtra("docId", "ANY")
                .putExtra("bucketPrefix", "BYPATIENTS"));
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "xray.jpg");
        write(picked);
        s.findViewById(R.id.btn_choose_file).performClick();
        Intent gallery = shadowOf(s).getNextStartedActivityForResult().intent;
        shadowOf(s).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ImageView preview = s.findViewById(R.id.img_file);
        Bitmap chosen = ((BitmapDrawable) preview.getDrawable()).getBitmap();

        s.findViewById(R.id.btn_camera).performClick();
        shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled camera result must leave the previous bitmap in the preview, and that bitmap
        // must not be recycled.
        assertSame(chosen, ((BitmapDrawable) preview.getDrawable()).getBitmap());
        assertFalse(chosen.isRecycled());
        // Drawing the whole window would fail on a recycled bitmap, so this checks that the kept
        // image is still usable.
        s.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));

        shadowOf(s).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // A new pick replaces the bitmap and recycles the old one.
        assertNotSame(chosen, ((BitmapDrawable) preview.getDrawable()).getBitmap());
        assertTrue(chosen.isRecycled());
    }

    @Test
    public void storedDocumentsAreListedAndTheChosenOneShown() throws Exception {
        S3Activity s = open(new Intent().putExtra("patId", "P1001").putExtra("docId", "ANY")
                .putExtra("bucketPrefix", "BYPATIENTS"));
        byte[] image = jpeg();
        // The document is put straight into the bucket so the listing has a known entry.
        S3Util.getS3Client(s).putObject(S3Util.getS3Bucket(), "BYPATIENTS/P1001/lab.jpg", new ByteArrayInputStream(image), new ObjectMetadata());

        ((RadioButton) ((RadioGroup) s.findViewById(R.id.s3rg)).getChildAt(1)).setChecked(true);
        // With the second option of s3rg checked, download shows the stored names in a dialog
        // list.
        s.findViewById(R.id.btn_download).performClick();
        AlertDialog documents = ShadowAlertDialog.getLatestAlertDialog();
        // The position is looked up by name because other documents may share the prefix.
        int lab = ((android.widget.ArrayAdapter<String>) documents.getListView().getAdapter()).getPosition("lab.jpg");
        shadowOf(documents).clickOnItem(lab);
        ImageView shown = s.findViewById(R.id.img_file);
        assertTrue(shown.isShown());
        // A width of 20 matches jpeg(), so the image shown is the one stored as lab.jpg.
        assertEquals(20, ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }
}
