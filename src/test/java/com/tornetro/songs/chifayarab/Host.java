package com.tornetro.songs.chifayarab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What Android does for the app and Robolectric leaves to the test: it starts the services that
 * the app asks for, and runs the main thread until something has happened. One per test.
 */
final class Host {
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> bindings = new ArrayList<>();
    private int startId;

    /** Lets the app bind the service: its binds get the binder of the one running instance. */
    void bind(Class<? extends Service> cls) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        bindings.add(intent);
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindService(intent.getComponent(), service(intent).onBind(intent));
    }

    /** Destroys the services, as when the app's process ends. */
    void destroyAll() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    /** Delivers each service start the app has asked for, creating a service once. */
    void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!isBinding(intent)) {
                service(intent).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** Robolectric lists a bind among the started services; it starts nothing. */
    private boolean isBinding(Intent intent) {
        for (Intent binding : bindings) {
            if (binding.filterEquals(intent)) return true;
        }
        return false;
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
