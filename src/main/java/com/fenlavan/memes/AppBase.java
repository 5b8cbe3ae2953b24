/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.fenlavan.memes;

public abstract class AppBase
{
}
