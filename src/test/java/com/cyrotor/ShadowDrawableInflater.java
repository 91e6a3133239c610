package com.cyrotor;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * appcompat 23.2.1 hands the framework's drawable inflater the JVM's class loader, which can't
 * see the sandbox's framework drawables; this swaps in the sandbox's loader.
 */
@Implements(value = DrawableInflater.class, isInAndroidSdk = false)
public class ShadowDrawableInflater {

    @RealObject
    private DrawableInflater realInflater;

    @Implementation
    protected Drawable inflateFromClass(String className) {
        ReflectionHelpers.setField(realInflater, "mClassLoader", ShadowDrawableInflater.class.getClassLoader());
        return reflector(InflaterReflector.class, realInflater).inflateFromClass(className);
    }

    @ForType(DrawableInflater.class)
    interface InflaterReflector {
        @Direct
        Drawable inflateFromClass(String className);
    }
}
