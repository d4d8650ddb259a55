package com.TelriRia.Baniissa;

import android.os.Binder;

/**
 * Hands a caller bound in this process the service itself.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
