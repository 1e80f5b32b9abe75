package com.braratro.portallite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.android.volley.RequestQueue;
import com.braratro.portallite.network.RequestManager;
import com.braratro.portallite.network.RequestPoolManager;
import com.braratro.portallite.services.LocationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: the device (id, location providers, network), the stub server,
 * running the services the app starts, and waiting for network answers on the paused main looper.
 */
final class TestHost {

    private static final Path SERVER_LOG = Paths.get("target", "stub-server.log");

    /** The services of the process; LocationService is bound by the screens and started by the alarm. */
    static final java.util.Map<String, ServiceController<?>> services = new java.util.HashMap<>();

    private TestHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the stub server outside Robolectric's sandbox unless one already listens, and looks
     * its host names up once. The JVM reads stubs/hosts through an interruptible file channel, and
     * RequestApi restarts its queue (interrupting the dispatcher that already took the request)
     * after each add; answering from the resolver's cache (kept by -Dsun.net.inetaddr.ttl=-1)
     * keeps those lookups working, as a device's resolver does.
     */
    static void startServer() {
        try {
            ClassLoader.getSystemClassLoader().loadClass("stubserver.StubServer")
                    .getMethod("startIfNeeded").invoke(null);
            for (String host : new String[]{"mob.fieldapp.example", "mob.portal.example", "api.fieldapp.example", "api.example"}) {
                InetAddress.getAllByName(host);
            }
        } catch (ReflectiveOperationException | UnknownHostException e) {
            throw new IllegalStateException("Stub server did not start", e);
        }
    }

    /**
     * Forgets the process-wide singletons, which would otherwise keep the previous test's
     * Application, as a new process would, and drops the previous test's requests in flight.
     */
    static void newProcess() {
        try {
            java.lang.reflect.Field queue = RequestManager.class.getDeclaredField("mRequestQueue");
            queue.setAccessible(true);
            RequestQueue old = (RequestQueue) queue.get(null);
            if (old != null) {
                old.cancelAll(request -> true);
                old.stop();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        clear("com.braratro.portallite.data.AppPreferences", "preferences");
        clear("com.braratro.portallite.data.AccountHelper", "mInstance");
        clear("com.braratro.portallite.data.CodeHelper", "mInstance");
        clear("com.braratro.portallite.data.ServerQueryHelper", "mInstance");
        clear("com.braratro.portallite.data.BlockDatesHelper", "mInstance");
        clear("com.braratro.portallite.network.requests.RequestApi", "sInstance");
        clear("com.braratro.portallite.network.RequestManager", "mRequestQueue");
        clear("android.support.v4.content.LocalBroadcastManager", "mInstance");
        AccountSummaryActivity.recordStartFlag = 0;
        AccountSummaryActivity.maxrecordreached = 0;
        CustomerAccountNR.record = null;
    }

    /**
     * Lets the test's IntentServices finish the intents in hand (at most 30 seconds) while the
     * main looper delivers their answers, so they don't work on in the next test. Then waits, without
     * running the main looper, until RequestPoolManager's workers have stored the answers in hand, so
     * no answer reaches the next test's main looper. Each test class calls it after each test.
     */
    static void settle() {
        long end = System.nanoTime() + 30_000_000_000L;
        try {
            java.lang.reflect.Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            for (ServiceController<?> service : services.values()) {
                if (service.get() instanceof IntentService) {
                    Looper worker = (Looper) looper.get(service.get());
                    while (!shadowOf(worker).isIdle() && System.nanoTime() < end) {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                        Thread.sleep(20);
                    }
                }
            }
            java.lang.reflect.Field pool = RequestPoolManager.class.getDeclaredField("sInstance");
            pool.setAccessible(true);
            if (pool.get(null) != null) {
                java.lang.reflect.Field executor = RequestPoolManager.class.getDeclaredField("executor");
                executor.setAccessible(true);
                ThreadPoolExecutor workers = (ThreadPoolExecutor) executor.get(pool.get(null));
                while ((workers.getActiveCount() > 0 || !workers.getQueue().isEmpty()) && System.nanoTime() < end) {
                    Thread.sleep(20);
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(String className, String field) {
        try {
            java.lang.reflect.Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A device with this id, both location providers on and Wi-Fi connected, whose LocationService
     * the screens bind.
     */
    static void device(String deviceId) {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        locationProviders(true);
        network(ConnectivityManager.TYPE_WIFI);
        services.clear();
        ServiceController<LocationService> locationService = Robolectric.buildService(LocationService.class).create();
        services.put(LocationService.class.getName(), locationService);
        shadowOf(app()).setComponentNameAndServiceForBindService(component(LocationService.class),
                locationService.get().onBind(null));
    }

    /**
     * Puts the framework's wall clock (Robolectric's starts in 1970 and moves only with the looper)
     * a minute ahead of the JVM's, which the app's Calendar reads. On a device both are one clock,
     * so a DatePicker, created after the app read the time, never holds an earlier time of day than
     * the minimum date the app gives it.
     */
    static void deviceClock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 60_000);
    }

    static void locationProviders(boolean enabled) {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
    }

    /** A fix from the provider, one second after the last, as LocationManager delivers it. */
    static void fix(String provider, double latitude, double longitude, float accuracy) {
        SystemClock.sleep(1000);
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Connects the given network type; -1 leaves the device offline. */
    static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    /**
     * Runs the main looper until the condition holds, for at most 30 seconds, moving the device's
     * clock on as real time passes.
     */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.nanoTime() + 30_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts each service the app has asked to start, as the system would: one instance per
     * service, which handles its intents in turn.
     */
    static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Robolectric records the screens' bindService intents among the started ones.
            boolean bind = LocationService.class.getName().equals(intent.getComponent().getClassName())
                    && intent.getExtras() == null;
            if (!bind) {
                startService(intent);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static ServiceController<?> startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, controller);
        }
        return controller.withIntent(intent).startCommand(0, 1);
    }

    /** The records the stub server stored of this kind whose JSON contains the text. */
    static List<String> stored(String kind, String text) {
        List<String> records = new ArrayList<>();
        try {
            if (Files.exists(SERVER_LOG)) {
                for (String line : Files.readAllLines(SERVER_LOG, StandardCharsets.UTF_8)) {
                    if (line.startsWith("STORED " + kind + " ") && line.contains(text)) {
                        records.add(line.substring(("STORED " + kind + " ").length()));
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return records;
    }

    static ComponentName component(Class<?> activity) {
        return new ComponentName(app(), activity);
    }
}
