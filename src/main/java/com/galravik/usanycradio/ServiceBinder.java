package com.galravik.usanycradio;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Binder handed to the clients of a local service: it holds the service itself
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
