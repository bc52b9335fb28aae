package com.Telnezo.songs.safouanee;

import android.app.Service;
import android.os.Binder;

/**
 * The Binder a service returns from onBind: a client in the same process takes the service itself
 * from it.
 */
public class ServiceBinder<T extends Service> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
