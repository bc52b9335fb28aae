package com.Telnezo.songs.safouanee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part for the services that the app starts, since Robolectric only records
 * startService: one live instance a service class, started intents delivered to it, an
 * IntentService's worker run to its end and the service destroyed once it stops itself, and
 * bindService answered with the live instance's binder.
 */
final class ServiceHost {
    private static Application application;
    private static final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();

    private ServiceHost() {
    }

    /** The live instance of the service, created (and made bindable) on first use. */
    static <T extends Service> T service(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            application = app;
            live.clear();
        }
        ServiceController<? extends Service> controller = live.get(serviceClass);
        if (controller == null) {
            Intent intent = new Intent(app, serviceClass);
            controller = Robolectric.buildService(serviceClass, intent).create();
            live.put(serviceClass, controller);
            IBinder binder = controller.get().onBind(intent);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindService(
                        new ComponentName(app, serviceClass), binder);
            }
        }
        return serviceClass.cast(controller.get());
    }

    /** Delivers every started intent, and those the services start in turn, until none is left. */
    static void runStartedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Robolectric records each bindService among the starts too; the app's binds carry
            // neither action nor extras, and the host starts nothing for a bind.
            if (intent.getAction() == null && intent.getExtras() == null) {
                continue;
            }
            start(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Delivers one start intent to its live service, as the host does. */
    static void start(Intent intent) {
        try {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(serviceClass);
            service.onStartCommand(intent, 0, 1);
            if (service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
            if (shadowOf(service).isStoppedBySelf()) {
                live.remove(serviceClass).destroy();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
