/*
 * Exposes one native run call, taking string arguments, from convertkit.
 */
package com.landavia.winycam;

public final class Conversion {
    static {
        System.loadLibrary("convertkit");
    }
    public native static int run(String args[]);
}
