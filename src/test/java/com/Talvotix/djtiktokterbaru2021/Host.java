/*
 * Tests use three helpers built on Robolectric's main looper and its record of started services.
 * idle runs queued main-thread work; run builds and starts one service from its intent;
 * runServices alternates the two until no recorded start is left. waitUntil polls a condition
 * between idles while other threads finish.
 */
package com.Talvotix.djtiktokterbaru2021;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/**
 * The host's part for the services the app starts: Robolectric records each start, this runs the
 * named service with the recorded intent, as the system would.
 */
final class Host {
    private Host() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs every recorded service start, and those they lead to, until none is left.
     */
    static void runServices() throws Exception {
        idle();
        // Idles after each run so broadcasts and new service starts posted by that service are
        // processed before the next recorded start is fetched.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle()) {
            run(intent);
        }
    }

    /**
     * Starts the service; an IntentService is waited for until its worker has handled the intent
     * and stopped it.
     */
    @SuppressWarnings("unchecked")
    static void run(Intent intent) throws Exception {
        // The intent must be explicit; its component's class name picks the service to build.
        Class<Service> serviceClass = (Class<Service>) Class.forName(intent.getComponent().getClassName());
        // Starts with flags 0 and start id 1.
        ServiceController<Service> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        // An IntentService handles the intent on a worker thread, so the helper waits for it to
        // stop itself before destroying it; other services are left running.
        if (controller.get() instanceof IntentService) {
            waitUntil(() -> shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
        }
    }

    /**
     * Idles the main looper until the condition holds, for at most ten seconds. The condition is
     * asked once each round.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Uses wall-clock time because the awaited work runs on real threads, not on the paused
        // looper.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition met in time", System.currentTimeMillis() < deadline);
            // The short sleep lets background threads progress; the idle then runs anything they
            // posted to the main thread.
            Thread.sleep(5);
            idle();
        }
    }
}
