package com.garbevia.down;

import android.os.Binder;

/**
 * Binder for a service in this process: a bound client gets the service back from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
