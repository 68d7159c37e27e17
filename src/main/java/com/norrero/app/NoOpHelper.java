/*
 * Provides a static method that takes no arguments and does nothing.
 */
package com.norrero.app;

public abstract class NoOpHelper {
    public static void noOp() { }
}
