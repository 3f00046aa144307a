/*
 * Runs a first launch with real graphics and saves a picture of the splash screen with its terms
 * dialog. It then agrees to the terms and checks the route to registration. The dialog lives in
 * its own window, so the test draws both views onto one bitmap by hand.
 */
package com.bralerix.pat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.bralerix.pat.engine.LocalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README "Start"): the stub program, MyApplication and SplashActivity on a first launch;
 * the screen shown goes to target/start.png. Then the terms are agreed to.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void start() throws Exception {
        Stub.reset();

        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        View screen = splash.getWindow().getDecorView();
        View dialog = terms.getWindow().getDecorView();
        // The bitmap takes the size of the activity's decor view, which the config qualifiers set
        // to 360x640 dp at xhdpi.
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(png);
        screen.draw(canvas);
        // Centres the dialog on the screen: for example, a 720 px screen and a 600 px dialog give
        // an x offset of (720 - 600) / 2 = 60.
        canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
        dialog.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start: the screen shown is in target/start.png");

        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One second of clock time lets the splash delay run out so that the next screen starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        // Agreeing clears the new-terms flag.
        assertFalse(LocalStorage.getInstance().isNewTermsAndCondtion());
    }
}
