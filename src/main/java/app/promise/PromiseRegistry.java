/*
 * Groups pending Expo promises by a string key so that every caller waiting on the same key is
 * settled together. addPromise appends to the key's list, and resolveAll or rejectAll removes the
 * whole list and settles each promise in it through PromiseSettleKt. One static map backs the
 * INSTANCE singleton, so all callers share the same pending set.
 */
package app.promise;

import expo.modules.kotlin.Promise;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class PromiseRegistry {

    public static final PromiseRegistry INSTANCE = new PromiseRegistry();

    /**
     * A key is present only while at least one promise waits on it, because compute always adds
     * one and settling removes the key whole.
     */
    private static final ConcurrentHashMap<String, CopyOnWriteArrayList<Promise>>
            pendingPromises = new ConcurrentHashMap<>();

    private PromiseRegistry() {
    }

    public final void addPromise(String key, Promise promise) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(promise, "promise");
        // compute adds under the key's lock, so a settle that takes the list cannot miss it.
        pendingPromises.compute(key, (k, list) -> {
            // A missing key gets a new empty list before the promise is appended, so the first add
            // for a key creates its entry.
            CopyOnWriteArrayList<Promise> promises = list != null ? list : createPromiseList(k);
            promises.add(promise);
            return promises;
        });
    }

    public final void resolveAll(String key, Object result) {
        Intrinsics.checkNotNullParameter(key, "key");
        // The list is taken off first, so adds for this key from now on start a fresh list.
        CopyOnWriteArrayList<Promise> list = pendingPromises.remove(key);
        if (list != null) {
            for (Promise promise : list) {
                PromiseSettleKt.resolveSafely(promise, result);
            }
        }
    }

    public final void rejectAll(String key, String code, String message, Exception exception) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(code, "code");
        // As in resolveAll, a key with nothing pending does nothing; message and exception may be
        // null, since only key and code are checked.
        CopyOnWriteArrayList<Promise> list = pendingPromises.remove(key);
        if (list != null) {
            for (Promise promise : list) {
                PromiseSettleKt.rejectSafely(promise, code, message, exception);
            }
        }
    }

    private static final CopyOnWriteArrayList<Promise> createPromiseList(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return new CopyOnWriteArrayList<>();
    }

}
