/*
 * Adapts an Android Cursor to a Java Iterable; each iterator() starts from the cursor's current
 * position, so a second loop does not rewind.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;

import android.database.Cursor;

import java.util.Iterator;

public abstract class CursorIterableKt {
    public static final Iterable asIterable(Cursor cursor) {
        Intrinsics.checkNotNullParameter(cursor, "<this>");

        return new Iterable() {
            @Override
            public Iterator iterator() { return new CursorIterator(cursor); }
        };
    }
}
