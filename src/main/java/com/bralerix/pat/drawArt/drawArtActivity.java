/*
 * A DrawView added to the layout collects touch strokes into a path. save renders the view into a
 * bitmap of its own size, writes it as a JPEG to S3Activity.TEMPFILENAME and finishes with
 * RESULT_OK. If the write fails, the activity stays open and shows a toast.
 */
package com.bralerix.pat.drawArt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralerix.pat.R;
import com.bralerix.pat.s3.S3Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A finger drawing on a white sheet. Save writes it as a JPEG to S3Activity.TEMPFILENAME and
 * returns RESULT_OK, so that S3Activity reads it back from there.
 */
public class drawArtActivity extends AppCompatActivity {
    private DrawView mDrawView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_art);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDrawView = new DrawView(this);
        ((ViewGroup) findViewById(R.id.draw_area)).addView(mDrawView);

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    void save() {
        // The bitmap matches the view's current size, so save works only after layout; draw
        // replays onDraw onto it, white background included.
        Bitmap bitmap = Bitmap.createBitmap(mDrawView.getWidth(), mDrawView.getHeight(), Bitmap.Config.ARGB_8888);
        mDrawView.draw(new Canvas(bitmap));
        File file = new File(S3Activity.TEMPFILENAME);
        // Creates any missing folders; the result is not checked, so a failure shows up as the
        // IOException below.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality is 90 of 100; try-with-resources closes the stream on failure as well.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Toast.makeText(this, "Could not save the drawing", Toast.LENGTH_LONG).show();
            return;
        }
        // Reached only when no IOException was thrown.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Every stroke is added to one path, drawn in black over white.
     */
    static class DrawView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();

        DrawView(Context context) {
            super(context);
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(8);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(mPath, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A touch down starts a new subpath at the finger without drawing; every other action,
            // including move and up, extends the current subpath with a straight segment.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mPath.moveTo(event.getX(), event.getY());
            } else {
                mPath.lineTo(event.getX(), event.getY());
            }
            // invalidate schedules onDraw, which repaints the whole path; returning true keeps the
            // rest of the gesture coming to this view.
            invalidate();
            return true;
        }
    }
}
