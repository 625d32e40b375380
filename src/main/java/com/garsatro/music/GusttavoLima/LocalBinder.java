/*
 * Wraps a service object in a Binder so that a client in the same process can call getService()
 * after binding and use the service object directly.
 */
package com.garsatro.music.GusttavoLima;

import android.os.Binder;

/**
 * Binder handed to clients in the same process, giving them the service itself.
 * @param <T> Type of the service.
 */
public class LocalBinder<T> extends Binder
{
    private final T service;

    /**
     * Create a binder for a service.
     * @param service The service returned by getService().
     */
    public LocalBinder(T service) {
        this.service = service;
    }

    /**
     * Get the bound service.
     * @return The service.
     */
    public T getService() {
        return service;
    }
}
