/*
 * Holds one public integer constant, assigned once in a static initializer.
 */
package app.res;

abstract public class MiscResIds {
    public static final int miscId;

    static {
        miscId = 2130969637;
    }
}
