/*
 * Reads optional and required fields from a React Native ReadableMap; the public methods delegate
 * to private helpers, which treat an absent key and an explicit null the same way.
 */
package app.react;

import kotlin.math.MathKt;

import com.facebook.react.bridge.ReadableMap;

public abstract class ReadableMapExtensionsKt {
    private static final int readIntOrDefault(ReadableMap readableMap, String key, int defaultValue) {
        if (readableMap.hasKey(key) && !readableMap.isNull(key)) {
            // The number is read as a double and rounded to the nearest int, so 2.5 becomes 3 and
            // 2.4 becomes 2; a NaN value throws IllegalArgumentException.
            return MathKt.roundToInt(readableMap.getDouble(key));
        }
        return defaultValue;
    }

    private static final String readStringOrNull(ReadableMap readableMap, String key) {
        if (readableMap.hasKey(key) && !readableMap.isNull(key)) {
            return readableMap.getString(key);
        }
        return null;
    }

    private static final String readRequiredString(ReadableMap readableMap, String key) {
        if (!readableMap.hasKey(key) || readableMap.isNull(key)) {
            throw new IllegalArgumentException("Missing required field: " + key);
        }
        String value = readableMap.getString(key);
        // Even after the key checks, getString can still return null, so this gives a separate
        // error from a missing field.
        if (value == null) {
            throw new IllegalArgumentException("Invalid string field: " + key);
        }
        return value;
    }

    public static final int getIntOrDefault(ReadableMap readableMap, String key, int defaultValue) {
        return readIntOrDefault(readableMap, key, defaultValue);
    }

    public static final String getStringOrNull(ReadableMap readableMap, String key) {
        return readStringOrNull(readableMap, key);
    }

    public static final String getRequiredString(ReadableMap readableMap, String key) {
        return readRequiredString(readableMap, key);
    }
}
