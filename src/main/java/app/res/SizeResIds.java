/*
 * Holds three public integer constants, each assigned once in the class's static initializer.
 */
package app.res;

abstract public class SizeResIds {
    public static final int sizeSmall;
    public static final int sizeMedium;
    public static final int sizeLarge;

    static {
        sizeSmall = 2131165474;
        sizeMedium = 2131165475;
        sizeLarge = 2131165476;
    }
}
