package com.garbevia.down;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Android host's part for the services that the code starts: Robolectric only records
 * them. Each service class has one instance, which gets onStartCommand; an IntentService does its
 * work on its own worker thread, and a service that stops itself is destroyed.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<>();
    private final List<Thread> stopping = new ArrayList<>();
    private int startId;

    /** Hands each started intent to its service, without waiting for the work. */
    void deliver() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = running.get(cls);
            if (service == null) {
                service = Robolectric.buildService(cls, intent).create().get();
                running.put(cls, service);
            }
            service.onStartCommand(intent, 0, ++startId);
            // A cancel calls stopSelf() at once; other work stops the service when it is done.
            if (intent.getAction() != null && intent.getAction().endsWith("CANCEL")) {
                destroyIfStopped(service);
            }
        }
    }

    /** Delivers and waits until no service has work left and the main looper is idle. */
    void settle() throws Exception {
        do {
            deliver();
            for (Service service : new ArrayList<>(running.values())) {
                if (service instanceof IntentService) {
                    CountDownLatch done = new CountDownLatch(1);
                    if (new Handler(worker(service)).post(done::countDown)) {
                        done.await(30, TimeUnit.SECONDS);
                    }
                    destroyIfStopped(service);
                }
            }
            for (Thread thread : stopping) {
                thread.join(30000);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    private void destroyIfStopped(Service service) throws Exception {
        if (shadowOf(service).isStoppedBySelf()) {
            if (service instanceof IntentService) {
                stopping.add(worker(service).getThread());
            }
            running.remove(service.getClass());
            service.onDestroy();
        }
    }

    private static Looper worker(Service service) throws Exception {
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        return (Looper) field.get(service);
    }
}
