package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper that does the Android host's part under Robolectric: each service intent that the
 * app started is delivered to its service (one live instance a class, as on a device), the
 * IntentService worker threads and AsyncTasks are waited for, and the main looper is idled so that
 * local broadcasts arrive. Repeats until nothing more is started.
 */
final class Host {

    /**
     * Keyed by class name. Keeping one instance per class lets state held by a service carry
     * across deliveries.
     */
    private static final Map<String, Service> live = new HashMap<String, Service>();
    /**
     * Grows with every delivery to any service. reset leaves it as it is.
     */
    private static int startId;

    private Host() {
    }

    /** Makes the given service the live instance of its class, as a bound service is. */
    static <T extends Service> T register(T service) {
        live.put(service.getClass().getName(), service);
        return service;
    }

    /**
     * Starts an activity as the launcher does, with AudioCacheService bound to it, and runs the
     * services it starts.
     */
    static <T extends Activity> T launch(Class<T> activityClass) {
        Application application = RuntimeEnvironment.getApplication();
        AudioCacheService cache = register(Robolectric.buildService(AudioCacheService.class).create().get());
        // Any bindService for AudioCacheService gets this instance's binder, so the activity and
        // Host share one object.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioCacheService.class), cache.onBind(null));
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        // Robolectric records the bindService intent among the started ones; binding starts nothing
        Intent bound = new Intent(application, AudioCacheService.class);
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            // filterEquals ignores extras, so any plain start of the bound class is skipped here
            // too.
            if (!intent.filterEquals(bound)) {
                deliver(intent);
            }
        }
        runServices();
        return activity;
    }

    /** Forgets the live instances of an earlier test. */
    static void reset() {
        live.clear();
    }

    /**
     * Delivers every started intent and idles, repeating while idling started more. Then it
     * destroys the IntentServices that stopped themselves.
     */
    static void runServices() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        boolean busy = true;
        while (busy) {
            Intent intent;
            while ((intent = application.getNextStartedService()) != null) {
                deliver(intent);
            }
            idle();
            // Work done while idling may start further services.
            busy = application.peekNextStartedService() != null;
        }
        Iterator<Service> services = live.values().iterator();
        while (services.hasNext()) {
            Service service = services.next();
            // Dropping a stopped IntentService makes the next start build a fresh instance, as the
            // platform would.
            if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()) {
                service.onDestroy();
                services.remove();
            }
        }
    }

    /** Waits for the worker threads and AsyncTasks, then idles the main looper. */
    static void idle() {
        // Three rounds, because each stage can queue work for another. Longer chains than that are
        // not waited for.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            waitForAsyncTasks();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void waitForAsyncTasks() {
        final CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after every
        // task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        try {
            // After 10 seconds this goes on without any error, even if the tasks are still
            // running.
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void deliver(Intent intent) {
        // Needs an explicit component, since a null component fails here.
        String name = intent.getComponent().getClassName();
        Service service = live.get(name);
        if (service == null) {
            try {
                // The first intent builds the instance, which later intents then reuse.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            live.put(name, service);
        }
        service.onStartCommand(intent, 0, ++startId);
    }
}
