package standin;

import java.net.BindException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * JUnit listener (surefire's "listener" property) that starts the stand-in server for the test run, in surefire's
 * JVM before Robolectric inserts Conscrypt. It finds its files through the argLine settings: seed.json beside the
 * hosts file (jdk.net.hosts.file), server.p12 beside the trust store (javax.net.ssl.trustStore). When port 443 is
 * already served (another run's stand-in), that server is used.
 */
public class ServerListener extends RunListener {
    private StandInServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        Path seed = Paths.get(System.getProperty("jdk.net.hosts.file")).resolveSibling("seed.json");
        Path keystore = Paths.get(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("server.p12");
        try {
            server = StandInServer.start(seed, keystore, System.getProperty("javax.net.ssl.trustStorePassword"), 80, 443);
        } catch (BindException e) {
            System.out.println("Stand-in server: ports 80/443 already served, using that server.");
        }
    }

    @Override
    public void testRunFinished(Result result) {
        if (server != null) server.stop();
    }
}
