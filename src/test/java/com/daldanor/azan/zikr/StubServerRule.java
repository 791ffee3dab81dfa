package com.daldanor.azan.zikr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the stand-in server (stubs/server) on the port that stubs/remote-config.properties names,
 * for a test class: {@code @ClassRule public static final StubServerRule server = ...}.
 */
public class StubServerRule extends ExternalResource {

    private HttpServer server;

    @Override
    public void before() throws IOException {
        server = StubServer.start(18080);
    }

    @Override
    public void after() {
        server.stop(0);
    }

    /** Steps the paused main looper until the condition holds, at most about 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // delayed messages come due
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
