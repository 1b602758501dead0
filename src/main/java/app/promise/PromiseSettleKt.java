/*
 * Settles an Expo promise while catching any RuntimeException that resolve or reject throws,
 * logging it instead of passing it on, so one failing promise does not stop a loop that settles
 * many.
 */
package app.promise;

import expo.modules.kotlin.Promise;

import kotlin.jvm.internal.Intrinsics;

public abstract class PromiseSettleKt {
    public static final void resolveSafely(Promise promise, Object any) {
        Intrinsics.checkNotNullParameter(promise, "<this>");
        try {
            promise.resolve(any);
        } catch (RuntimeException exception) {
            // Only the exception message is logged; its type and stack trace are dropped.
            Logger.INSTANCE.log("Already consumed " + exception.getMessage());
        }
    }

    public static final void rejectSafely(Promise promise, String code, String rejectMsg, Throwable throwable) {
        Intrinsics.checkNotNullParameter(promise, "<this>");
        Intrinsics.checkNotNullParameter(code, "code");
        try {
            promise.reject(code, rejectMsg, throwable);
        } catch (RuntimeException exception) {
            Logger.INSTANCE.log("Already consumed " + exception.getMessage());
        }
    }
}
