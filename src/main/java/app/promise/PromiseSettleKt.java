package app.promise;

import expo.modules.kotlin.Promise;

import kotlin.jvm.internal.Intrinsics;

/**
 * Settles a promise, but logs instead of throwing when the promise throws a RuntimeException, for
 * example one already settled.
 */
public abstract class PromiseSettleKt {
    public static final void resolveSafely(Promise $this$resolveSafely, Object any) {
        Intrinsics.checkNotNullParameter($this$resolveSafely, "<this>");
        try {
            $this$resolveSafely.resolve(any);
        } catch (RuntimeException exception) {
            Logger.INSTANCE.log("Already consumed " + exception.getMessage());
        }
    }

    public static final void rejectSafely(Promise $this$rejectSafely, String code, String rejectMsg, Throwable throwable) {
        Intrinsics.checkNotNullParameter($this$rejectSafely, "<this>");
        Intrinsics.checkNotNullParameter(code, "code");
        try {
            $this$rejectSafely.reject(code, rejectMsg, throwable);
        } catch (RuntimeException exception) {
            Logger.INSTANCE.log("Already consumed " + exception.getMessage());
        }
    }
}
