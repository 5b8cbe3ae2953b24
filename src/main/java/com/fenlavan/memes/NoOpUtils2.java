/*
 * Holds one static method that does nothing when called.
 */
package com.fenlavan.memes;

public abstract class NoOpUtils2 {
    public static void noOp() {
    }
}
