/*
 * Walks a Cursor forward one row per element and returns the same cursor object each time, so each
 * row's values must be read before the next hasNext or next moves it.
 */
package app.util;

import android.database.Cursor;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class CursorIterator implements Iterator {
    final Cursor cursor;
    private boolean peeked;
    private boolean hasMore;

    CursorIterator(Cursor cursor) { this.cursor = cursor; }

    @Override
    public Cursor next() {
        if (!this.hasNext()) {
            throw new NoSuchElementException();
        } else {
            // Clearing peeked makes the following hasNext move to the next row.
            this.peeked = false;
            return this.cursor;
        }
    }

    // Moves the cursor ahead once and remembers the result until next() consumes it.
    @Override
    public boolean hasNext() {
        if (!this.peeked) {
            this.hasMore = this.cursor.moveToNext();
            this.peeked = true;
        }

        return this.hasMore;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
