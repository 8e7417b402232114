package com.RalteVik;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Runs the services the app starts, as the system would: one instance per class, created on its
 * first start, each start delivered to it, while the main looper runs.
 */
final class ServiceRunner {
    private final Application app;
    private final Map<String, ServiceController<? extends Service>> controllers =
            new LinkedHashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private final Set<String> bindable = new HashSet<>();
    private int startId;

    ServiceRunner(Application app) {
        this.app = app;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> serviceClass) {
        return (T) controller(serviceClass.getName()).get();
    }

    private ServiceController<? extends Service> controller(String className) {
        return controllers.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class))
                        .create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** A bindService of the class connects to this runner's instance, as BIND_AUTO_CREATE would. */
    void allowBinding(Class<? extends Service> serviceClass) {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, serviceClass), get(serviceClass).onBind(null));
        bindable.add(serviceClass.getName());
    }

    /**
     * Delivers the starts recorded so far; returns how many there were. As on a device, a service
     * that called stopSelf(), or stopSelf(id) with its last start id, is destroyed, and its next
     * start goes to a new instance.
     */
    int deliver() {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String className = intent.getComponent().getClassName();
            // Robolectric records a bindService among the starts; the app binds with no action
            // and starts with one.
            if (intent.getAction() == null && bindable.contains(className)) {
                continue;
            }
            ServiceController<? extends Service> controller = controllers.get(className);
            if (controller != null
                    && shadowOf(controller.get()).getStopSelfId() == lastStartIds.getOrDefault(className, -1)) {
                controllers.remove(className).destroy();
            }
            controller = controller(className);
            ShadowService shadow = shadowOf(controller.get());
            boolean wasStopped = shadow.isStoppedBySelf();
            int stopSelfId = shadow.getStopSelfId();
            lastStartIds.put(className, ++startId);
            controller.withIntent(intent).startCommand(0, startId);
            if (!wasStopped && shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopSelfId) {
                controllers.remove(className).destroy();
            }
            count++;
        }
        return count;
    }

    void runUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            deliver();
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("Condition not reached in time");
    }

    void destroyAll() {
        for (ServiceController<? extends Service> controller : controllers.values()) {
            controller.destroy();
        }
        controllers.clear();
    }
}
