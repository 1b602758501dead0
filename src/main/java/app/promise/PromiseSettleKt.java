package app.promise;

import D9.u_2;

import Cb.Intrinsics;

/**
 * Settles a promise, but logs instead of throwing when the promise throws a RuntimeException, for
 * example one already settled.
 */
public abstract class PromiseSettleKt {
    public static final void resolveSafely(u_2 $this$resolveSafely, Object any) {
        Intrinsics.f($this$resolveSafely, "<this>");
        try {
            $this$resolveSafely.resolve(any);
        } catch (RuntimeException exception) {
            Logger.INSTANCE.log("Already consumed " + exception.getMessage());
        }
    }

    public static final void rejectSafely(u_2 $this$rejectSafely, String code, String rejectMsg, Throwable throwable) {
        Intrinsics.f($this$rejectSafely, "<this>");
        Intrinsics.f(code, "code");
        try {
            $this$rejectSafely.reject(code, rejectMsg, throwable);
        } catch (RuntimeException exception) {
            Logger.INSTANCE.log("Already consumed " + exception.getMessage());
        }
    }
}
