package com.bralerix.pat;

import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;

import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.db.PatientDb;

import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helper: runs the stub program (stub.StubServer) once per test JVM, as a child process. */
public final class Stub {
    private static final String PORT = System.getProperty("stub.http.port", "18080");
    public static final String HTTP = "http://127.0.0.1:" + PORT;

    private Stub() {
    }

    /** Starts the stub program once per JVM (each Robolectric sandbox has its own copy of this class). */
    public static synchronized void start() throws Exception {
        if (System.getProperties().put("stub.started", "true") != null) {
            return;
        }
        try (Socket probe = new Socket("127.0.0.1", Integer.parseInt(PORT))) {
            throw new IllegalStateException("port " + PORT + " is taken: run with other -Dstub.*.port values");
        } catch (IOException free) {
            // start it
        }
        String cp = new String(Files.readAllBytes(Paths.get("target/stub.classpath")), StandardCharsets.UTF_8).trim()
                + File.pathSeparator + "target/test-classes" + File.pathSeparator + "target/classes";
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process p = new ProcessBuilder(java, "-cp", cp, "-Dstub.http.port=" + PORT,
                "-Dstub.chat.port=" + System.getProperty("stub.chat.port", "18081"),
                "-Dstub.s3.port=" + System.getProperty("stub.s3.port", "18082"), "stub.StubServer")
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroyForcibly));
        CountDownLatch ready = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("[stub] " + line);
                    if (line.contains("STUB READY")) {
                        ready.countDown();
                    }
                }
            } catch (Exception ignored) {
                // the stub has ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        if (!ready.await(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException("stub program did not print STUB READY");
        }
    }

    /**
     * Empties the app's stored settings and database, as on a fresh install, then starts the stub
     * if needed and reloads its seed data.
     */
    public static void reset() throws Exception {
        LocalStorage.getInstance().clearAll();
        PatientDb.getInstance().clearAllPaitents();
        start();
        call("POST", "/stub/reset");
    }

    /** The OTP of the last SMS the stub "sent" to this phone. */
    public static String sms(String phone) throws Exception {
        Matcher m = Pattern.compile("\"otp\"\\s*:\\s*\"([^\"]*)\"").matcher(call("GET", "/stub/sms?phone=" + phone));
        return m.find() ? m.group(1) : null;
    }

    /** Idles until no progress dialog shows, that is until the screen's request has been answered. */
    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Idles the main looper (where Volley answers) until the condition holds, for about 20 s at most. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // counted, not timed: Robolectric's clock stands still
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 1000) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String call(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(HTTP + path).openConnection();
        c.setRequestMethod(method);
        if ("POST".equals(method)) {
            c.setDoOutput(true);
            c.getOutputStream().close();
        }
        int code = c.getResponseCode();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (code >= 400) {
                throw new IllegalStateException(method + " " + path + ": " + code + " " + body);
            }
            return body;
        }
    }
}
