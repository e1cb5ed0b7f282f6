/*
 * A Binder that holds only a weak reference to the service object, so a client holding the binder
 * can reach the service without the binder keeping it from being collected.
 */
package com.zenrino.onlinemusdic2018;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service instance itself. The reference is weak, so get() may return
 * null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
