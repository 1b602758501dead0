package app.promise;

import expo.modules.kotlin.Promise;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.internal.Intrinsics;

/**
 * Groups pending promises by key, so one result settles every caller waiting on that key.
 */
public final class PromiseRegistry {

    public static final PromiseRegistry INSTANCE = new PromiseRegistry();

    private static final ConcurrentHashMap<String, CopyOnWriteArrayList<Promise>>
            pendingPromises = new ConcurrentHashMap<>();

    private PromiseRegistry() {
    }

    public final void addPromise(String key, Promise promise) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(promise, "promise");
        CopyOnWriteArrayList<Promise> list =
                pendingPromises.computeIfAbsent(key, PromiseRegistry::createPromiseList);
        list.add(promise);
    }

    public final void resolveAll(String key, Object result) {
        Intrinsics.checkNotNullParameter(key, "key");
        CopyOnWriteArrayList<Promise> list = pendingPromises.get(key);
        if (list != null) {
            for (Promise promise : list) {
                // resolveSafely catches runtime exceptions, so one failing promise does not stop
                // the rest.
                PromiseSettleKt.resolveSafely(promise, result);
            }
        }
        // Later adds for this key start a fresh list.
        pendingPromises.remove(key);
    }

    public final void rejectAll(String key, String code, String message, Exception exception) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(code, "code");
        CopyOnWriteArrayList<Promise> list = pendingPromises.get(key);
        if (list != null) {
            for (Promise promise : list) {
                PromiseSettleKt.rejectSafely(promise, code, message, exception);
            }
        }
        pendingPromises.remove(key);
    }

    private static final CopyOnWriteArrayList<Promise> createPromiseList(String it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return new CopyOnWriteArrayList<>();
    }

}
