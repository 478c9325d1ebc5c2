package com.symerix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.symerix.paypal.PayPalActivity;
import com.symerix.volley.VolleySingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test support: starts the stub server (stubs/server) once per test JVM, lets the app's main
 * looper run until a condition holds while its network calls go to that server, and follows the
 * screens the app starts.
 */
public final class TestHost {

    /**
     * The stub server's process, kept in the JVM's properties: each Robolectric sandbox loads this
     * class anew, and all of them share the one server.
     */
    private static final String SERVER = "stub.server.process";
    /** The loopback address the stub server listens on; the hosts file given to this JVM names it. */
    private static final String BIND = System.getProperty("stub.bind", "127.0.0.1");

    private TestHost() {
    }

    /**
     * Before each test: the device gets an id, as a device has one (Robolectric's settings have
     * none), the stub server runs, and the payment stand-ins answer unpaid, as they do by default.
     */
    public static synchronized void startServer() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "host-device-1");
        // The request queue outlives a test: replies still on their way belong to the last test's screens.
        VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().cancelAll(request -> true);
        Process server = (Process) System.getProperties().get(SERVER);
        if (!(server != null && server.isAlive() || listening(443))) launch();
        paymentsPaid(false);
    }

    /**
     * Test code alone switches the payment stand-ins to paid: the PayPal step's field, and the stub
     * server's card gateway and bank page through the server's standard input, which only this host holds.
     */
    public static synchronized void paymentsPaid(boolean paid) throws Exception {
        PayPalActivity.paid = paid;
        Process server = (Process) System.getProperties().get(SERVER);
        if (server == null) return;
        tell(server, (paid ? "paid " : "unpaid ") + System.nanoTime(), "payments ");
    }

    /** The stub server answers the next call to the path (e.g. "/v1/wscustomer/addresses") with 503, as a server that is down would. */
    public static synchronized void failNext(String path) throws Exception {
        tell((Process) System.getProperties().get(SERVER), "fail " + path + " " + System.nanoTime(), "failing ");
    }

    /** Writes the line to the stub server's standard input and waits until its log shows it after the echo. */
    private static void tell(Process server, String line, String echo) throws Exception {
        server.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        server.getOutputStream().flush();
        File log = new File(System.getProperty("stub.dir", "target/stub-server"), "stub-server.log");
        long end = System.currentTimeMillis() + 10000;
        while (!read(log).contains(echo + line + "\n")) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("stub server did not take: " + line);
            Thread.sleep(10);
        }
    }

    private static void launch() throws Exception {
        File dir = new File(System.getProperty("stub.dir", "target/stub-server"));
        File log = new File(dir, "stub-server.log");
        String java = System.getProperty("java.home") + "/bin/java";
        final Process started = new ProcessBuilder(java, "-cp", dir.getPath(), "server.StubServer", "bind=" + BIND,
                "keystore=" + new File(dir, "stub-server.p12"), "storepass=stubpass", "data=stubs/server/data")
                .redirectErrorStream(true).redirectOutput(log).start();
        System.getProperties().put(SERVER, started);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                started.destroy();
            }
        }));
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            String out = read(log);
            if (out.contains("stub server ready")) return;
            if (!started.isAlive()) throw new IllegalStateException("stub server did not start: " + out);
            Thread.sleep(100);
        }
        throw new IllegalStateException("stub server did not start in time: " + read(log));
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(BIND, port), 200);
            return true;
        } catch (IOException notListening) {
            return false;
        }
    }

    private static String read(File f) throws IOException {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Runs the main looper, as the app's host would, until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in 10 s");
    }

    /** Waits until the activity starts another screen and returns that intent. */
    public static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Opens the screen that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs the customer in through the app's own log-in screen, as a user would. */
    public static void logIn(String email, String password) throws Exception {
        final Activity login = Robolectric.buildActivity(com.symerix.login.LoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.et_signin_email)).setText(email);
        ((android.widget.EditText) login.findViewById(R.id.et_signin_pass)).setText(password);
        login.findViewById(R.id.b_sign_in).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
    }

    /** Logs in the seeded customer who has everything filled in. */
    public static void logIn() throws Exception {
        logIn("ana@mail.example", "secret1");
    }

    /** Draws the activity's window into a PNG file. */
    public static void savePng(Activity activity, File file) throws IOException {
        View v = activity.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
