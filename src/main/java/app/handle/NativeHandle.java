/*
 * Wraps a native pointer value so subclasses release it once through close, while subclass methods
 * can call checkNotDestroyed to refuse work after release.
 */
package app.handle;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class NativeHandle implements AutoCloseable {
    private final long nativeHandle;
    private final AtomicBoolean destroyed;

    public NativeHandle(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        this.destroyed = new AtomicBoolean(false);
    }

    protected final void checkNotDestroyed() {
        if (this.destroyed.get()) {
            throw new IllegalStateException("The handle has been destroyed.");
        }
    }

    // Releases the handle only on the first call.
    @Override
    public final void close() {
        // compareAndSet lets exactly one caller, even across threads, flip the flag and run
        // onRelease.
        if (this.destroyed.compareAndSet(false, true)) {
            this.onRelease();
        }
    }

    public final long getNativeHandle() {
        return this.nativeHandle;
    }

    protected abstract void onRelease();
}
