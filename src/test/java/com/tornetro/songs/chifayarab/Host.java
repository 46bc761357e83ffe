package com.tornetro.songs.chifayarab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What Android does for the app and Robolectric leaves to the test: it starts the services that
 * the app asks for, and runs the main thread until something has happened. One per test.
 */
final class Host {
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    /** Delivers each service start the app has asked for, creating a service once. */
    void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service(intent).onStartCommand(intent, 0, ++startId);
        }
    }

    /** The running service that the intent names, created (as the system does) when absent. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<T>) Class.forName(name), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, service);
        }
        return (T) service;
    }

    /** Runs the main thread and the services it starts until done answers true (at most 10 s). */
    void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
