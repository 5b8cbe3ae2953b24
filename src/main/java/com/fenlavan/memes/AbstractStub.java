/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.fenlavan.memes;

public abstract class AbstractStub {
}
