/*
 * Holds one process-wide int, starting at 0, read and written through static accessors.
 */
package com.example.calling_app;

public final class SharedValue {
public static int value = 0;

public static final int getValue() {
    return value;
}

public static final void setValue(int value) {
    SharedValue.value = value;
}
}
