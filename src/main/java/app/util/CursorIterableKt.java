package app.util;

import Cb.Intrinsics;

import android.database.Cursor;

import java.util.Iterator;

public abstract class CursorIterableKt {
    public static final Iterable asIterable(Cursor cursor) {
        Intrinsics.f(cursor, "<this>");

        // Every iterator shares the same cursor, so a second pass continues from the cursor's
        // current position instead of restarting.
        return new Iterable() {
            @Override
            public Iterator iterator() { return new CursorIterator(cursor); }
        };
    }
}
