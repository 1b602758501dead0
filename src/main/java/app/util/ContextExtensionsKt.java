package app.util;

import Cb.Intrinsics;

import L9.i_2;

import android.content.Context;

import java.lang.ref.WeakReference;

public abstract class ContextExtensionsKt {
    /**
     * Throws i_2 instead of returning null once the referenced Context has been cleared.
     */
    public static final Context requireContext(WeakReference $this$requireContext) {
        Intrinsics.f($this$requireContext, "<this>");
        Context context = (Context)$this$requireContext.get();
        if (context == null) {
            throw new i_2();
        } else {
            return context;
        }
    }
}
