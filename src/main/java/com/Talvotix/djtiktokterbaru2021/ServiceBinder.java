/*
 * Gives a client bound to a service direct access to the service object itself.
 */
package com.Talvotix.djtiktokterbaru2021;

import android.os.Binder;

/**
 * The binder a bound client receives; it hands out the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
