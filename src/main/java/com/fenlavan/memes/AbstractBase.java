/*
 * Declares an empty abstract class with no fields or methods, for subclasses to extend.
 */
package com.fenlavan.memes;

public abstract class AbstractBase
{
}
