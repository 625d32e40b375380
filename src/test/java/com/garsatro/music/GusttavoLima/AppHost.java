/*
 * Stands in for the Android host under Robolectric. run() takes the services the app starts off
 * Robolectric's started-service queue. Each IntentService gets a fresh instance that handles its
 * intent on the test thread, while other services share one controller per class, kept in
 * services. open() brings an activity to its visible state and then runs whatever it started.
 * runUntil() repeats run() while background threads post their answers to the paused main looper.
 * stop() must be called at the end to destroy screens, services and the HTTP server.
 */
package com.garsatro.music.GusttavoLima;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Test helper doing the host's part under Robolectric: it runs the services that the app starts
 * (an IntentService's onHandleIntent on this thread, any other service on one kept instance), and
 * hands the audio cache service's binder to bindService.
 */
final class AppHost
{
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    /**
     * Holds one controller per service class, created on first use; stop() destroys every
     * controller stored here.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The start id passed to each startCommand. It counts 1, 2, and so on across all plain
     * services.
     */
    private int startId;
    private HttpServer server;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    AppHost()
    {
        // Created through service(), so it is the same instance that startCommand reaches and that
        // stop() destroys.
        cache = (AudioCacheService) service(AudioCacheService.class).get();
        // Makes bindService for AudioCacheService connect to this instance's binder, so bound
        // clients and started commands reach the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    }

    /**
     * Serve bytes at a path of an in-JVM HTTP server on 127.0.0.1; a missing path answers 404.
     * @return The URL of the path.
     */
    String serve(String path, String contentType, byte[] body)
    {
        try {
            if (server == null) {
                // Port 0 lets the system pick a free port. The server is created and started once
                // and is shared by every path.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.start();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Each call adds one context; registering the same path twice makes HttpServer throw
        // IllegalArgumentException.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The response length is fixed to the body size. For an empty body, 0 makes HttpServer
            // use chunked encoding.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // The actual port is read back, so the URL works whichever port the system picked.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Open a screen and let what it starts answer.
     */
    <T extends Activity> T open(Class<T> type)
    {
        ActivityController<T> screen = Robolectric.buildActivity(type).setup();
        screens.add(screen);
        run();
        run();
        return screen.get();
    }

    /**
     * Close the screens and services, so that none of their receivers outlives the test.
     */
    void stop()
    {
        for (ActivityController<? extends Activity> screen : screens) {
            // Runs the teardown callbacks in lifecycle order for every screen that open() created.
            screen.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        if (server != null) {
            // stop(0) closes the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * The one running instance of a plain service, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T started(Class<T> type)
    {
        return (T) service(type).get();
    }

    private ServiceController<? extends Service> service(Class<? extends Service> type)
    {
        // create() runs only the first time a class is seen; later starts reuse that controller.
        return services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    /**
     * Deliver what waits on the main thread and run the services started, until none is left.
     */
    @SuppressWarnings("unchecked")
    void run()
    {
        // Idles first so that work posted to the main thread can start services before the queue
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type;
            try {
                // Loads the class named in the intent's component to decide how to run it.
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if ((type == AudioCacheService.class) && (intent.getAction() == null)) {
                // Robolectric records bindService's intent as started too
                continue;
            }
            if (IntentService.class.isAssignableFrom(type)) {
                // A fresh IntentService for each intent: it is created, handles the intent on this
                // thread, and is destroyed.
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                // withIntent sets the controller's intent before onStartCommand runs with flags 0
                // and the next start id.
                service(type).withIntent(intent).startCommand(0, ++startId);
            }
            // Idles after each service so its broadcasts are delivered and any services it starts
            // join the queue this loop reads.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Run as above until a condition holds; background threads answer through the main thread.
     */
    void runUntil(BooleanSupplier condition)
    {
        // Allows ten seconds in all. The deadline is checked only while the condition is still
        // false.
        long deadline = System.currentTimeMillis() + 10000;
        run();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                // The sleep gives background threads time to post to the main looper, whose posts
                // run only when run() idles it.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
    }
}
