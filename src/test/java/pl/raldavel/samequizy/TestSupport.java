package pl.raldavel.samequizy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.koushikdutta.ion.Ion;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Shared test helpers: waiting for the stand-in server's answers while idling the main looper. */
final class TestSupport {

    private TestSupport() {
    }

    /** A token of its own for tester (user 1): a logout in another test may revoke any token it shares. */
    static String freshToken() throws Exception {
        return freshToken("tester", "haslo123");
    }

    /** A token of its own for the given seeded account. */
    static String freshToken(String username, String password) throws Exception {
        return Ion.with(RuntimeEnvironment.getApplication())
                .load("POST", "https://portal.example/wp-json/simple-jwt-authentication/v1/token")
                .setBodyParameter("username", username).setBodyParameter("password", password)
                .asJsonObject().get(20, TimeUnit.SECONDS).get("token").getAsString();
    }

    /** Idles the main looper until the latch is counted down (e.g. in an Ion callback). */
    static void awaitOnMain(CountDownLatch latch, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (latch.getCount() > 0) {
            shadowOf(Looper.getMainLooper()).idle();
            if (latch.await(10, TimeUnit.MILLISECONDS)) break;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for callback");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (e.g. a view filled from a server answer). */
    static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for condition");
            Thread.sleep(10);
        }
    }

    /**
     * The activities a test opens (a rule in each test class that opens activities or asks the server). When the test
     * ends, the finished ones are closed, the server answers still under way are let in while the others are open, then
     * those are closed, the last opened first, so no window, EventBus subscriber or late answer of this test is left to
     * run in a later test's set-up.
     */
    static final class Opened extends ExternalResource {
        private final List<ActivityController<?>> controllers = new ArrayList<>();

        <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
            ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
            controllers.add(c);
            return c;
        }

        <T extends Activity> T launch(Class<T> type, Intent intent) {
            return start(type, intent).get();
        }

        @Override
        protected void after() {
            close(true); // Android destroys a finished activity at once: it lays out and loads no more
            try {
                waitFor(() -> pendingRequests() == 0, 30000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            close(false);
        }

        private void close(boolean finishedOnly) {
            for (int i = controllers.size() - 1; i >= 0; i--) {
                if (!finishedOnly || controllers.get(i).get().isFinishing()) controllers.get(i).close();
            }
        }

        /** The app's server requests whose answer has not reached it yet, whichever context sent them. */
        private static int pendingRequests() {
            Ion ion = Ion.getDefault(RuntimeEnvironment.getApplication());
            List<Object> groups;
            try {
                Field inFlight = Ion.class.getDeclaredField("inFlight"); // Ion counts per context, lists none
                inFlight.setAccessible(true);
                synchronized (ion) {
                    groups = new ArrayList<>(((Map<?, ?>) inFlight.get(ion)).keySet());
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            int pending = 0;
            for (Object group : groups) pending += ion.getPendingRequestCount(group);
            return pending;
        }
    }
}
