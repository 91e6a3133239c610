package com.cyrotor;

import android.content.Context;

import dagger.ObjectGraph;

/**
 * Holds the app's Dagger graph; every class that calls inject is listed in BootstrapModule.
 */
public final class Injector {

    private static ObjectGraph objectGraph;

    public static void init(Object rootModule, Context context) {
        objectGraph = ObjectGraph.create(rootModule);
    }

    public static <T> T inject(T target) {
        return objectGraph.inject(target);
    }
}
