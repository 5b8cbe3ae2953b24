/*
 * Empty abstract base class whose only member is a public no-argument constructor.
 */
package com.fenlavan.memes;

public abstract class BaseDialogHolder {
    public BaseDialogHolder() {
    }
}
