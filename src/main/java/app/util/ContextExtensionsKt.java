package app.util;

import kotlin.jvm.internal.Intrinsics;

import expo.modules.kotlin.exception.Exceptions;

import android.content.Context;

import java.lang.ref.WeakReference;

public abstract class ContextExtensionsKt {
    /**
     * Throws Exceptions.ReactContextLost instead of returning null once the referenced Context has been cleared.
     */
    public static final Context requireContext(WeakReference reference) {
        Intrinsics.checkNotNullParameter(reference, "<this>");
        Context context = (Context)reference.get();
        if (context == null) {
            throw new Exceptions.ReactContextLost();
        } else {
            return context;
        }
    }
}
