package net.mivorio.dev459376.app636516;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that hands a bound client the service itself. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
