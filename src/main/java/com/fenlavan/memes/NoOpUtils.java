/*
 * Provides one static method whose body is empty, so calling it has no effect.
 */
package com.fenlavan.memes;

public abstract class NoOpUtils {
    public static void doNothing() {}
}
