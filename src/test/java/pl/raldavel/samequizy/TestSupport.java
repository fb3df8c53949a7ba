package pl.raldavel.samequizy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.koushikdutta.ion.Ion;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Shared test helpers: waiting for the stand-in server's answers while idling the main looper (SERVER-NOTES §3). */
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
}
