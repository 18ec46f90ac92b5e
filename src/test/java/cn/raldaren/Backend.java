package cn.raldaren;

import android.content.Context;
import android.os.Looper;

import cn.raldaren.dao.ResponseHandler;
import cn.raldaren.stubserver.BackendServer;
import cn.raldaren.util.PreferenceUtils;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the backend stand-in on the port IHealthClient's default host names, started once
 * for the whole run, and a wait that lets loopj's callbacks come back through the main Looper.
 */
public final class Backend {

    /** Token of the first seeded user. */
    public static final String TOKEN = "token-zhangsan";

    private static BackendServer server;

    private Backend() {
    }

    /** Starts the server once, fresh state for each test class, and logs the seeded user in. */
    public static synchronized void start(Context context) {
        if (server != null) {
            server.stop();
        }
        server = BackendServer.start(18080);
        PreferenceUtils.modifyStringValueInPreferences(context, "token", TOKEN);
    }

    /** Idles the main Looper until the condition holds, failing after ten seconds. */
    public static void await(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("timed out");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Records the one callback a service call makes. */
    public static class Result extends ResponseHandler {
        public Object succeeded;
        public Object failed;

        @Override
        public void onRequestSucceeded(Object result) {
            succeeded = result;
        }

        @Override
        public void onRequestFailed(Object error) {
            failed = error;
        }

        public boolean done() {
            return succeeded != null || failed != null;
        }

        private void awaitDone() {
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return done();
                }
            });
        }

        /** Waits for the callback and returns the success value, failing on a failure. */
        public String data() {
            awaitDone();
            if (failed != null) {
                throw new AssertionError("failed: " + failed);
            }
            return String.valueOf(succeeded);
        }

        /** Waits for the callback and returns the failure value, failing on a success. */
        public Object error() {
            awaitDone();
            if (succeeded != null) {
                throw new AssertionError("succeeded: " + succeeded);
            }
            return failed;
        }
    }
}
