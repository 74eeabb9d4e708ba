/*
 * Wraps a service object in a Binder, so a client bound in the same process gets that very object
 * back from getService.
 */
package com.mitalin.ayat.al_kursi;

import android.os.Binder;

/**
 * The binder a bound service hands out; a client in this process gets the service itself back.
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
