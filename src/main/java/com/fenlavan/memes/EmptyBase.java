/*
 * Declares an empty abstract class that can only be used as a supertype.
 */
package com.fenlavan.memes;

public abstract class EmptyBase {}
