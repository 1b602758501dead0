package app.promise;

import D9.u_2;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import Cb.Intrinsics;

/**
 * Groups pending promises by key, so one result settles every caller waiting on that key.
 */
public final class PromiseRegistry {

    public static final PromiseRegistry INSTANCE = new PromiseRegistry();

    private static final ConcurrentHashMap<String, CopyOnWriteArrayList<u_2>>
            pendingPromises = new ConcurrentHashMap<>();

    private PromiseRegistry() {
    }

    public final void addPromise(String key, u_2 promise) {
        Intrinsics.f(key, "key");
        Intrinsics.f(promise, "promise");
        CopyOnWriteArrayList<u_2> list =
                pendingPromises.computeIfAbsent(key, PromiseRegistry::createPromiseList);
        list.add(promise);
    }

    public final void resolveAll(String key, Object result) {
        Intrinsics.f(key, "key");
        CopyOnWriteArrayList<u_2> list = pendingPromises.get(key);
        if (list != null) {
            for (u_2 promise : list) {
                // resolveSafely catches runtime exceptions, so one failing promise does not stop
                // the rest.
                PromiseSettleKt.resolveSafely(promise, result);
            }
        }
        // Later adds for this key start a fresh list.
        pendingPromises.remove(key);
    }

    public final void rejectAll(String key, String code, String message, Exception exception) {
        Intrinsics.f(key, "key");
        Intrinsics.f(code, "code");
        CopyOnWriteArrayList<u_2> list = pendingPromises.get(key);
        if (list != null) {
            for (u_2 promise : list) {
                PromiseSettleKt.rejectSafely(promise, code, message, exception);
            }
        }
        pendingPromises.remove(key);
    }

    private static final CopyOnWriteArrayList<u_2> createPromiseList(String it) {
        Intrinsics.f(it, "it");
        return new CopyOnWriteArrayList<>();
    }

}
