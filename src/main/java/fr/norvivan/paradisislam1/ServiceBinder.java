/*
 * Holds the service weakly, so the binder does not keep it alive; get() returns null once it is
 * collected.
 */
package fr.norvivan.paradisislam1;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that a bound service returns: it hands its service to the client. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
