package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import android.os.Binder;

/**
 * Binder handed to clients bound in this process: it gives them the service itself.
 */
public class LocalBinder<T> extends Binder {
    /**
     * The one service instance returned to every client that binds.
     */
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
