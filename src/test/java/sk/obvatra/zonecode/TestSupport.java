package sk.obvatra.zonecode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import sk.obvatra.zonecode.server.BackendServer;

/** Test helpers: the stand-in server on the address of config.xml (server_url), waiting for Volley, screenshots. */
public class TestSupport {

    public interface Condition {
        boolean holds();
    }

    static BackendServer server;
    static com.android.volley.RequestQueue queue;

    /**
     * Starts the stand-in server with fresh state, and clears the app's session, the caches that
     * its statics keep and the requests left from an earlier test.
     */
    public static BackendServer startServer() throws Exception {
        if (server != null)
            server.stop();
        // Each test's application makes its own queue; the one of an earlier test is dropped.
        if (queue != null && queue != AppShared.mRequestQueue) {
            cancelRequests(queue);
            queue.stop();
        }
        queue = AppShared.mRequestQueue;
        String url = RuntimeEnvironment.getApplication().getString(R.string.server_url);
        server = new BackendServer(Integer.parseInt(url.replaceAll(".*:(\\d+)/.*", "$1")), new File("stubs/server/seed.json"));
        server.start();
        AppShared.logOut(RuntimeEnvironment.getApplication());
        return server;
    }

    /** Drops every queued request, so that no answer of a screen that is gone runs on. */
    public static void cancelRequests(com.android.volley.RequestQueue queue) {
        queue.cancelAll(new com.android.volley.RequestQueue.RequestFilter() {
            public boolean apply(com.android.volley.Request<?> request) { return true; }
        });
    }

    /** Stores a session as a login would, for tests that start behind the login screen. */
    public static JSONObject logIn(String email, String password) throws Exception {
        JSONObject user = server.getStore().login(new JSONObject().put("Login", email).put("Password", password));
        AppShared.token.saveTokenToMemory(user);
        AppShared.token.setUserPass(email, password);
        return user;
    }

    /** Logs in as {@link #logIn} does and gives the server's id of that user. */
    public static int logInUserId(String email, String password) throws Exception {
        return server.getStore().auth(logIn(email, password).getJSONObject("SID").getString("Token"));
    }

    /** The activity that the given one started, once it has started one. */
    public static android.content.Intent nextStarted(final Activity activity) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() { return shadowOf(activity).peekNextStartedActivity() != null; }
        }, 5000);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds; Volley answers arrive on it. */
    public static boolean waitFor(Condition condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds())
                return true;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.holds();
    }

    public static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
