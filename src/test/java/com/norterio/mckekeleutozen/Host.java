package com.norterio.mckekeleutozen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part that Robolectric leaves out: it starts each recorded service with a service
 * controller (one instance per class, as Android keeps it), hands bound connections the real
 * service's binder and lets the loopers run.
 */
public final class Host {

    private static final String PKG = "com.norterio.mckekeleutozen";

    /** The intents the app binds its services with. */
    private static final Intent[] BINDS = {
        new Intent(PKG + ".audio.action.START").setClassName(PKG, PKG + ".AudioService"),
        new Intent(PKG + ".AudioCache.action.START").setClassName(PKG, PKG + ".AudioCacheService"),
    };

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    private static int startId;
    private static stubs.StubServer server;

    private Host() {
    }

    /** Call before an activity starts: creates the services the app binds and hands out their binders. */
    public static void prepare() {
        for (String name : services.keySet().toArray(new String[0])) destroy(name);
        for (Intent bind : BINDS) {
            ServiceController<? extends Service> service = service(bind);
            if (service != null) {
                app().setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
            }
        }
    }

    /**
     * Starts the stand-in server at the port that the app's resource data names (127.0.0.1:18765),
     * serving stubs/www with live.wav as its live stream. Once per JVM.
     */
    public static void serve() {
        if (server != null) return;
        try {
            server = stubs.StubServer.start(18765, new java.io.File("stubs/www")).stream("/live.wav");
        } catch (java.net.BindException servedByAnotherSandbox) {
            // a test class loaded in another Robolectric sandbox of this JVM started it
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a service class, or null. */
    public static <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }

    /** Lets the loopers run, starting recorded services, until nothing is left to do now. */
    public static void run() {
        do {
            ShadowLooper.idleMainLooper();
            for (ServiceController<? extends Service> service : services.values()) {
                Looper looper = workerLooper(service.get());
                if (looper != null) shadowOf(looper).idle();
            }
        } while (dispatch() || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Lets the loopers run and time pass until done holds; false after 10 s. */
    public static boolean runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            dispatch();
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Starts and stops the services the app asked for; true if there were any. */
    private static boolean dispatch() {
        boolean any = false;
        Intent intent;
        while ((intent = app().getNextStartedService()) != null) {
            any = true;
            ServiceController<? extends Service> service = service(intent);
            if (service != null) {
                lastStartIds.put(intent.getComponent().getClassName(), ++startId);
                service.withIntent(intent).startCommand(0, startId);
            }
        }
        while ((intent = app().getNextStoppedService()) != null) {
            any = true;
            destroy(intent.getComponent().getClassName());
        }
        for (String name : services.keySet().toArray(new String[0])) {
            Service service = services.get(name).get();
            boolean bound = false;
            for (Intent bind : BINDS) bound |= bind.getComponent().getClassName().equals(name);
            if (!bound && shadowOf(service).isStoppedBySelf()
                && (shadowOf(service).getStopSelfId() <= 0 || Integer.valueOf(shadowOf(service).getStopSelfId()).equals(lastStartIds.get(name)))) {
                any = true; // the controller runs the main looper, which may start more services
                destroy(name);
            }
        }
        return any;
    }

    private static void destroy(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) service.destroy();
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service != null && service.get().getApplication() != RuntimeEnvironment.getApplication()) {
            service = null; // left by an earlier test: its files and receivers are that test's
        }
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException notInTheBuild) {
                return null;
            }
            services.put(name, service);
        }
        return service;
    }

    private static Looper workerLooper(Service service) {
        if (!(service instanceof IntentService)) return null;
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static ShadowApplication app() {
        return shadowOf((Application) RuntimeEnvironment.getApplication());
    }
}
